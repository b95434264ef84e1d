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

/**
 * Thrown for a 3xx reply, such as 304 Not Modified when the resource is unchanged since the ETag
 * given in If-None-Match. It carries the status code and the reply, whose headers hold the ETag.
 */
open class RedirectionException(
    message: String,
    val statusCode: Int,
    val response: ApiInfrastructureResponse<*>?
) : UnsupportedOperationException(message)
