/*
 * Models a finished call as one of five subclasses that match the ResponseType values, so callers
 * can branch on the sealed type or on responseType. Only Success carries a typed body. The error
 * classes keep the body untyped next to the message, and every class keeps the status code and
 * headers.
 */
package eve.esi.infrastructure

/**
 * A reply to a call, classed by its status: a success carries the parsed body, an error the raw
 * error body.
 */
sealed class ApiInfrastructureResponse<T>(val responseType: ResponseType)

class Success<T>(
    val data: T,
    val statusCode: Int,
    val headers: Map<String, List<String>>
) : ApiInfrastructureResponse<T>(ResponseType.Success)

/**
 * Carries the status text in place of a body.
 */
class Informational<T>(
    val statusText: String,
    val statusCode: Int,
    val headers: Map<String, List<String>>
) : ApiInfrastructureResponse<T>(ResponseType.Informational)

class Redirection<T>(
    val statusCode: Int,
    val headers: Map<String, List<String>>
) : ApiInfrastructureResponse<T>(ResponseType.Redirection)

class ClientError<T>(
    val message: String?,
    val body: Any?,
    val statusCode: Int,
    val headers: Map<String, List<String>>
) : ApiInfrastructureResponse<T>(ResponseType.ClientError)

class ServerError<T>(
    val message: String?,
    val body: Any?,
    val statusCode: Int,
    val headers: Map<String, List<String>>
) : ApiInfrastructureResponse<T>(ResponseType.ServerError)
