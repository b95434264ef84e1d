/*
 * Gives generated API classes what every call needs: one HTTP client, a hook for authentication,
 * and helpers that turn form values and file names into request text. The client is built the
 * first time any instance is constructed and is reused by all later instances.
 */
package eve.esi.infrastructure

import java.io.File
import java.net.URLConnection
import okhttp3.OkHttpClient

/**
 * Base of the API clients. It holds the base URL that request paths are resolved against and the
 * OkHttp client that sends the requests, which all instances share.
 */
open class ApiClient(val baseUrl: String) {
    companion object {
        /**
         * The system property that holds the base URL used by clients built without one.
         */
        const val baseUrlKey = "eve.esi.baseUrl"

        /**
         * Kotlin's lazy is synchronized by default, so concurrent first constructions still
         * produce a single client.
         */
        private val defaultClient: OkHttpClient by lazy { OkHttpClient() }
    }

    protected val client: OkHttpClient = defaultClient

    /**
     * Adds the authentication of this client to a request's query or headers. The calendar calls
     * carry their access token in their own `token` query parameter, so nothing is added here.
     */
    protected fun <T> updateAuthParams(requestConfig: RequestConfig<T>) {
    }

    /**
     * Returns the text form of a form or multipart value: empty for null, otherwise its string form.
     */
    protected fun parameterToString(value: Any?): String = value?.toString() ?: ""

    /**
     * Returns the media type that the file's name suggests, or `application/octet-stream`.
     */
    protected fun guessContentTypeFromFile(file: File): String =
        URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
}
