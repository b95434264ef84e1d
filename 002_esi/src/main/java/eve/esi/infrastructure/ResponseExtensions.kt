package eve.esi.infrastructure

import okhttp3.Response

/**
 * Whether the status code is 1xx.
 */
val Response.isInformational: Boolean get() = code in 100..199

/**
 * Whether the status code is 4xx.
 */
val Response.isClientError: Boolean get() = code in 400..499
