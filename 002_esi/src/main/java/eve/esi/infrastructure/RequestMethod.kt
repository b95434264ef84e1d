/*
 * Each RequestConfig names one of these constants as its method.
 */
package eve.esi.infrastructure

/**
 * The HTTP methods a request can use.
 */
enum class RequestMethod {
    DELETE, GET, HEAD, PATCH, PUT, POST, OPTIONS
}
