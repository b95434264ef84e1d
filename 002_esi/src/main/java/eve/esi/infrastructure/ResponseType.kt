/*
 * Each ApiInfrastructureResponse subclass is tagged with one of these values.
 */
package eve.esi.infrastructure

/**
 * The class of an HTTP reply, by its status code.
 */
enum class ResponseType {
    Success, Informational, Redirection, ClientError, ServerError
}
