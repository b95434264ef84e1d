package eve.esi.infrastructure

/**
 * What a call sends: its method, its path below the base URL, its query parameters, headers and
 * body.
 */
data class RequestConfig<T>(
    val method: RequestMethod,
    val path: String,
    val query: MutableMap<String, List<String>>,
    val headers: MutableMap<String, String>,
    val body: T?
)
