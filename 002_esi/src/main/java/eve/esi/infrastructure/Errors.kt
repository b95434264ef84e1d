package eve.esi.infrastructure

/**
 * Thrown for a 4xx reply. It carries the status code and the reply, whose body holds the error.
 */
open class ClientException(
    message: String,
    val statusCode: Int,
    val response: ApiInfrastructureResponse<*>?
) : RuntimeException(message)

/**
 * Thrown for a reply that is neither a success, a redirection, informational nor a 4xx. It carries
 * the status code and the reply, whose body holds the error.
 */
open class ServerException(
    message: String,
    val statusCode: Int,
    val response: ApiInfrastructureResponse<*>?
) : RuntimeException(message)
