/*
 * Calls four calendar endpoints over HTTP: it lists a character's events, fetches one event, lists
 * that event's attendees, and sets the character's reply to an event. Each public call first gets
 * method, path, query and headers from its matching RequestConfig builder. It then resolves that
 * config against the inherited base URL, builds an OkHttp request and runs it synchronously on the
 * inherited client. The reply is sorted into Success, Redirection, Informational, ClientError or
 * ServerError before the decoded model is returned or an exception is thrown. Only JSON is
 * decoded, and Content-Type and Accept default to application/json when the config leaves them
 * unset.
 */
package eve.esi.apis

import com.squareup.moshi.adapter
import eve.esi.infrastructure.ApiClient
import eve.esi.infrastructure.ApiInfrastructureResponse
import eve.esi.infrastructure.ClientError
import eve.esi.infrastructure.ClientException
import eve.esi.infrastructure.Informational
import eve.esi.infrastructure.Redirection
import eve.esi.infrastructure.RedirectionException
import eve.esi.infrastructure.RequestConfig
import eve.esi.infrastructure.RequestMethod
import eve.esi.infrastructure.ResponseType
import eve.esi.infrastructure.Serializer
import eve.esi.infrastructure.ServerError
import eve.esi.infrastructure.ServerException
import eve.esi.infrastructure.Success
import eve.esi.infrastructure.isClientError
import eve.esi.infrastructure.isInformational
import eve.esi.models.GetCharactersCharacterIdCalendar200Ok
import eve.esi.models.GetCharactersCharacterIdCalendarEventIdAttendees200Ok
import eve.esi.models.GetCharactersCharacterIdCalendarEventIdOk
import eve.esi.models.PutCharactersCharacterIdCalendarEventIdResponse
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.nio.file.Files
import java.util.Locale
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.EMPTY_REQUEST

/**
 * Each endpoint comes as a pair: a public call that sends the request and decodes the reply, and a
 * public RequestConfig builder that the call invokes first and that a caller can also use alone to
 * get a config without sending anything. Through JvmOverloads, Java callers get a no-argument
 * constructor that falls back to defaultBasePath. The chosen base path is passed unchanged to the
 * ApiClient constructor.
 */
class CalendarApi @JvmOverloads constructor(basePath: String = defaultBasePath) : ApiClient(basePath) {
    companion object {
        /**
         * JvmStatic exposes the getter as a static method on the class for Java callers. The lazy
         * delegate computes the value once, on first access, and later reads reuse that first
         * result.
         */
        @JvmStatic
        val defaultBasePath: String by lazy {
            // The system property named by ApiClient.baseUrlKey wins when it is set, and the
            // built-in host is used otherwise. Because the delegate is lazy, a property set after
            // the first read no longer changes this value. A different host can still be passed
            // straight to the constructor.
            System.getProperties().getProperty(ApiClient.baseUrlKey, "https://esi.evetech.net")
        }
    }

    /**
     * Get calendar event summaries for a character.
     *
     * Endpoint: /characters/{character_id}/calendar/
     *
     * @param characterId An EVE character ID
     * @param datasource The server name you would like data from (optional)
     * @param fromEvent The event ID to retrieve events from (optional)
     * @param ifNoneMatch ETag from a previous request (optional)
     * @param token Access token (optional)
     * @return List<GetCharactersCharacterIdCalendar200Ok>
     */
    @OptIn(ExperimentalStdlibApi::class)
    @Suppress("UNCHECKED_CAST")
    @Throws(UnsupportedOperationException::class, ClientException::class, ServerException::class)
    fun getCharactersCharacterIdCalendar(characterId: Int, datasource: String?, fromEvent: Int?, ifNoneMatch: String?, token: String?): List<GetCharactersCharacterIdCalendar200Ok> {
        // Path, query and headers all come from the builder below. The rest of this method only
        // turns that config into a request and classifies the reply, so a change to which
        // parameters are sent belongs in the builder, not here.
        val localVariableRequest = getCharactersCharacterIdCalendarRequestConfig(characterId = characterId, datasource = datasource, fromEvent = fromEvent, ifNoneMatch = ifNoneMatch, token = token)

        // toHttpUrlOrNull returns null for text that is not an absolute http or https URL. That
        // null becomes an IllegalStateException before any request is built or sent.
        val url = baseUrl.toHttpUrlOrNull() ?: throw IllegalStateException("baseUrl is invalid.")

        // This runs before the URL and headers are read out of the config, so anything it writes
        // into the config's query or headers is part of the request that goes out.
        updateAuthParams(localVariableRequest)
        val urlBuilder = url.newBuilder()
        // The leading slash is trimmed so the path is appended as segments after any segments the
        // base URL already has, and the trailing slash survives as an empty last segment. With
        // characterId 90000001, the segments v1, characters, 90000001 and calendar are added,
        // followed by a trailing slash.
        val urlPathBuilder = urlBuilder.addPathSegments(localVariableRequest.path.trimStart('/'))
        // Each key can carry several values, and each value becomes its own key=value pair, in the
        // map's insertion order. addQueryParameter percent-encodes both sides. With datasource set
        // and fromEvent 42, the query reads datasource=…&from_event=42, and token follows only
        // when one is given.
        for ((key, values) in localVariableRequest.query) {
            for (value in values) {
                urlPathBuilder.addQueryParameter(key, value)
            }
        }

        val localVariableUrl = urlPathBuilder.build()

        // Both defaults are written into the config's own header map, so they are sent even on
        // this bodiless GET. An existing value counts only if it is non-empty, and a Content-Type
        // that carries parameters such as a charset is kept whole in the header.
        if (localVariableRequest.headers["Content-Type"].isNullOrEmpty()) {
            localVariableRequest.headers["Content-Type"] = "application/json"
        }
        if (localVariableRequest.headers["Accept"].isNullOrEmpty()) {
            localVariableRequest.headers["Accept"] = "application/json"
        }

        val headers = localVariableRequest.headers
        val contentTypeHeader = headers["Content-Type"] ?: ""
        if (contentTypeHeader == "") {
            throw IllegalStateException("Missing Content-Type header. This is required.")
        }
        val accept = headers["Accept"] ?: ""
        if (accept == "") {
            throw IllegalStateException("Missing Accept header. This is required.")
        }
        // Only the bare media type is compared in the body cases below. Text after the first
        // semicolon is dropped and the rest is lowercased, so application/json; charset=UTF-8
        // becomes application/json.
        val contentType = headers["Content-Type"]!!.substringBefore(";").lowercase(Locale.getDefault())
        val localVariableContent: Any? = localVariableRequest.body
        // The branch is picked from the config's method, and the builder for this endpoint sets
        // GET, which sends no body. For methods that do carry one, the body case is then chosen by
        // testing the body and media type in order.
        val localVariableRequestBuilder: Request.Builder = when (localVariableRequest.method) {
            // The body cases are tried in order. A File is sent as-is under the header's media
            // type. Multipart and url-encoded types require the body to be a Map, and the cast
            // throws ClassCastException otherwise. JSON sends EMPTY_REQUEST for a null body, and
            // every other type throws UnsupportedOperationException before anything is sent.
            RequestMethod.DELETE -> Request.Builder().url(localVariableUrl).delete(when {
                localVariableContent is File -> localVariableContent.asRequestBody(contentType.toMediaTypeOrNull())
                contentType == "multipart/form-data" -> MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        val value = entry.value
                        // Each map entry becomes one form part named after its key. A File value
                        // also gets a filename taken from File.name and a media type guessed from
                        // the file. Any other value is turned to text by parameterToString and
                        // sent with no media type of its own.
                        if (value is File) {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"; filename=\"${value.name}\"")
                            val fileMediaType = guessContentTypeFromFile(value).toMediaTypeOrNull()
                            addPart(partHeaders, value.asRequestBody(fileMediaType))
                        } else {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"")
                            addPart(partHeaders, parameterToString(value).toRequestBody(null))
                        }
                    }
                }.build()
                // A url-encoded form gets one field per map entry, in the map's iteration order.
                // Values are turned to text by parameterToString, and FormBody handles the
                // percent-encoding.
                contentType == "application/x-www-form-urlencoded" -> FormBody.Builder().apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        add(entry.key, parameterToString(entry.value))
                    }
                }.build()
                contentType == "application/json" -> when {
                    // A null body goes out as OkHttp's shared zero-length EMPTY_REQUEST, not as
                    // the JSON text null.
                    localVariableRequest.body == null -> EMPTY_REQUEST
                    else -> Serializer.moshi.adapter(Unit::class.java).toJson(localVariableRequest.body).toRequestBody(contentType.toMediaTypeOrNull())
                }
                // XML is listed separately only to give a clearer message. Like the catch-all
                // below it, this case throws before any network call is made.
                contentType == "application/xml" -> throw UnsupportedOperationException("xml not currently supported.")
                else -> throw UnsupportedOperationException("requestBody currently only supports JSON body and File body.")
            })
            // GET and HEAD carry no body, so on these two branches the config's body is ignored.
            // OPTIONS passes a null body straight to method().
            RequestMethod.GET -> Request.Builder().url(localVariableUrl)
            RequestMethod.HEAD -> Request.Builder().url(localVariableUrl).head()
            RequestMethod.PATCH -> Request.Builder().url(localVariableUrl).patch(when {
                localVariableContent is File -> localVariableContent.asRequestBody(contentType.toMediaTypeOrNull())
                contentType == "multipart/form-data" -> MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        val value = entry.value
                        if (value is File) {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"; filename=\"${value.name}\"")
                            val fileMediaType = guessContentTypeFromFile(value).toMediaTypeOrNull()
                            addPart(partHeaders, value.asRequestBody(fileMediaType))
                        } else {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"")
                            addPart(partHeaders, parameterToString(value).toRequestBody(null))
                        }
                    }
                }.build()
                contentType == "application/x-www-form-urlencoded" -> FormBody.Builder().apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        add(entry.key, parameterToString(entry.value))
                    }
                }.build()
                contentType == "application/json" -> when {
                    localVariableRequest.body == null -> EMPTY_REQUEST
                    else -> Serializer.moshi.adapter(Unit::class.java).toJson(localVariableRequest.body).toRequestBody(contentType.toMediaTypeOrNull())
                }
                contentType == "application/xml" -> throw UnsupportedOperationException("xml not currently supported.")
                else -> throw UnsupportedOperationException("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.PUT -> Request.Builder().url(localVariableUrl).put(when {
                localVariableContent is File -> localVariableContent.asRequestBody(contentType.toMediaTypeOrNull())
                contentType == "multipart/form-data" -> MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        val value = entry.value
                        if (value is File) {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"; filename=\"${value.name}\"")
                            val fileMediaType = guessContentTypeFromFile(value).toMediaTypeOrNull()
                            addPart(partHeaders, value.asRequestBody(fileMediaType))
                        } else {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"")
                            addPart(partHeaders, parameterToString(value).toRequestBody(null))
                        }
                    }
                }.build()
                contentType == "application/x-www-form-urlencoded" -> FormBody.Builder().apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        add(entry.key, parameterToString(entry.value))
                    }
                }.build()
                contentType == "application/json" -> when {
                    localVariableRequest.body == null -> EMPTY_REQUEST
                    else -> Serializer.moshi.adapter(Unit::class.java).toJson(localVariableRequest.body).toRequestBody(contentType.toMediaTypeOrNull())
                }
                contentType == "application/xml" -> throw UnsupportedOperationException("xml not currently supported.")
                else -> throw UnsupportedOperationException("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.POST -> Request.Builder().url(localVariableUrl).post(when {
                localVariableContent is File -> localVariableContent.asRequestBody(contentType.toMediaTypeOrNull())
                contentType == "multipart/form-data" -> MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        val value = entry.value
                        if (value is File) {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"; filename=\"${value.name}\"")
                            val fileMediaType = guessContentTypeFromFile(value).toMediaTypeOrNull()
                            addPart(partHeaders, value.asRequestBody(fileMediaType))
                        } else {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"")
                            addPart(partHeaders, parameterToString(value).toRequestBody(null))
                        }
                    }
                }.build()
                contentType == "application/x-www-form-urlencoded" -> FormBody.Builder().apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        add(entry.key, parameterToString(entry.value))
                    }
                }.build()
                contentType == "application/json" -> when {
                    localVariableRequest.body == null -> EMPTY_REQUEST
                    else -> Serializer.moshi.adapter(Unit::class.java).toJson(localVariableRequest.body).toRequestBody(contentType.toMediaTypeOrNull())
                }
                contentType == "application/xml" -> throw UnsupportedOperationException("xml not currently supported.")
                else -> throw UnsupportedOperationException("requestBody currently only supports JSON body and File body.")
            })
            // OPTIONS is set through the generic method() call because Request.Builder has no
            // dedicated OPTIONS setter.
            RequestMethod.OPTIONS -> Request.Builder().url(localVariableUrl).method("OPTIONS", null)
        }.apply {
            // Every config header is copied onto the request, including the two defaults and any
            // If-None-Match. addHeader appends rather than replaces, so each name is sent once
            // only because the source map holds one value per name.
            headers.forEach {
                addHeader(it.key, it.value)
            }
        }

        // execute() blocks the calling thread until the reply headers arrive, and it throws
        // IOException on a connection failure or timeout. The body is read later by string(),
        // which loads all of it into memory.
        val localVarResponse = client.newCall(localVariableRequestBuilder.build()).execute()
        // This is normalised the same way as the request type: parameters are dropped and the rest
        // is lowercased. It is null when the reply has no Content-Type header, which sends a
        // non-empty success body to the UnsupportedOperationException case.
        val responseContentType = localVarResponse.header("Content-Type")?.substringBefore(";")?.lowercase(Locale.getDefault())

        // The checks run in order and the first match wins. Every 3xx is a redirection, including
        // a 304 reply to an If-None-Match request, which OkHttp's isRedirect leaves out.
        // isSuccessful covers 200 to 299.
        val localVariableApiResponse: ApiInfrastructureResponse<List<GetCharactersCharacterIdCalendar200Ok>?> = when {
            localVarResponse.code in 300..399 -> Redirection(
                localVarResponse.code,
                localVarResponse.headers.toMultimap()
            )
            localVarResponse.isInformational -> Informational(
                localVarResponse.message,
                localVarResponse.code,
                localVarResponse.headers.toMultimap()
            )
            // Success data is null in two cases: the reply has no body object, or its text is
            // empty. Any other body must arrive with a JSON Content-Type to be parsed. A non-JSON
            // type throws UnsupportedOperationException even though the status was successful.
            localVarResponse.isSuccessful -> Success(
                when (val localVarBody = localVarResponse.body) {
                    null -> null
                    else -> {
                        // string() consumes the body, so it can be read only once. The text is
                        // kept in bodyContent for the checks and the parse below.
                        val bodyContent = localVarBody.string()
                        when {
                            // The empty-text check comes first, so a 2xx reply with a zero-length
                            // body never reaches the JSON parser.
                            bodyContent.isEmpty() -> null
                            List::class.java == File::class.java -> {
                                val tmpFile = Files.createTempFile("tmp.eve.esi", null).toFile()
                                tmpFile.deleteOnExit()
                                val out = BufferedWriter(FileWriter(tmpFile))
                                out.write(bodyContent)
                                out.close()
                                tmpFile as List<GetCharactersCharacterIdCalendar200Ok>
                            }
                            responseContentType == "application/json" -> {
                                // The reified adapter call builds an adapter for the full generic
                                // list type, so each element of the JSON array is decoded into the
                                // list's element model. Malformed JSON, or JSON that does not fit
                                // the model, makes Moshi throw instead of returning partial data.
                                Serializer.moshi.adapter<List<GetCharactersCharacterIdCalendar200Ok>?>().fromJson(bodyContent)
                            }
                            else -> throw UnsupportedOperationException("responseBody currently only supports JSON body.")
                        }
                    }
                },
                localVarResponse.code,
                localVarResponse.headers.toMultimap()
            )
            // The status codes left at this point go either to isClientError or to the ServerError
            // default. In both cases the reply body is read as text and kept with the reason
            // phrase, code and headers, so the exception thrown below can carry it.
            localVarResponse.isClientError -> ClientError(
                localVarResponse.message,
                localVarResponse.body?.string(),
                localVarResponse.code,
                localVarResponse.headers.toMultimap()
            )
            else -> ServerError(
                localVarResponse.message,
                localVarResponse.body?.string(),
                localVarResponse.code,
                localVarResponse.headers.toMultimap()
            )
        }

        // The classified reply becomes either the decoded value or an exception. Informational
        // replies can never reach the caller as data.
        return when (localVariableApiResponse.responseType) {
            // When the success data is null, as with an empty or missing body, this cast to the
            // non-null list type throws. It does not yield an empty list.
            ResponseType.Success -> (localVariableApiResponse as Success<*>).data as List<GetCharactersCharacterIdCalendar200Ok>
            ResponseType.Informational -> throw UnsupportedOperationException("Client does not support Informational responses.")
            ResponseType.Redirection -> {
                val localVarRedirection = localVariableApiResponse as Redirection<*>
                // The exception text takes the status code from the wrapper and the reason phrase
                // from the raw OkHttp response. The wrapper goes along with the exception so
                // callers can read the reply headers.
                throw RedirectionException("Redirection : ${localVarRedirection.statusCode} ${localVarResponse.message}", localVarRedirection.statusCode, localVariableApiResponse)
            }
            ResponseType.ClientError -> {
                val localVarError = localVariableApiResponse as ClientError<*>
                // message.orEmpty() keeps a null message from printing as the word null. The
                // ClientError wrapper, holding the error body text, travels with the exception.
                throw ClientException("Client error : ${localVarError.statusCode} ${localVarError.message.orEmpty()}", localVarError.statusCode, localVariableApiResponse)
            }
            ResponseType.ServerError -> {
                val localVarError = localVariableApiResponse as ServerError<*>
                throw ServerException("Server error : ${localVarError.statusCode} ${localVarError.message.orEmpty()}", localVarError.statusCode, localVariableApiResponse)
            }
        }
    }

    /**
     * To create a configurable HTTP request for endpoint: "/characters/{character_id}/calendar/"
     */
    fun getCharactersCharacterIdCalendarRequestConfig(characterId: Int, datasource: String?, fromEvent: Int?, ifNoneMatch: String?, token: String?): RequestConfig<Unit> {
        // The body is the null literal, so this config never carries a body. The Unit type
        // argument only marks that the endpoint takes none.
        val localVariableBody = null
        val localVariableQuery: MutableMap<String, List<String>> = mutableMapOf<String, List<String>>().apply {
            // Each optional parameter is added only when it is non-null, so passing null leaves
            // its key out of the URL entirely instead of sending an empty value. toString on the
            // Int gives its decimal form, so fromEvent 42 becomes from_event=42.
            datasource?.apply { put("datasource", listOf(datasource.toString())) }
            fromEvent?.apply { put("from_event", listOf(fromEvent.toString())) }
            token?.apply { put("token", listOf(token.toString())) }
        }
        val localVariableHeaders: MutableMap<String, String> = mutableMapOf<String, String>().apply {
            // The ETag is sent as the If-None-Match header, not as a query parameter. When the
            // server answers 304, the call above classifies that as a redirection and throws
            // RedirectionException instead of returning data.
            ifNoneMatch?.apply { put("If-None-Match", ifNoneMatch.toString()) }
        }

        // The placeholder text is built from pieces and replaced with the decimal ID. For example,
        // characterId 90000001 yields /v1/characters/90000001/calendar/. replace changes every
        // occurrence, and this template holds exactly one.
        return RequestConfig(
            method = RequestMethod.GET,
            path = "/v1/characters/{character_id}/calendar/".replace("{"+"character_id"+"}", characterId.toString()),
            query = localVariableQuery,
            headers = localVariableHeaders,
            body = localVariableBody
        )
    }

    /**
     * Get the details of an event in a character's calendar.
     *
     * Endpoint: /characters/{character_id}/calendar/{event_id}/
     *
     * @param characterId An EVE character ID
     * @param eventId The id of the event requested
     * @param datasource The server name you would like data from (optional)
     * @param ifNoneMatch ETag from a previous request (optional)
     * @param token Access token (optional)
     * @return GetCharactersCharacterIdCalendarEventIdOk
     */
    @OptIn(ExperimentalStdlibApi::class)
    @Suppress("UNCHECKED_CAST")
    @Throws(UnsupportedOperationException::class, ClientException::class, ServerException::class)
    fun getCharactersCharacterIdCalendarEventId(characterId: Int, eventId: Int, datasource: String?, ifNoneMatch: String?, token: String?): GetCharactersCharacterIdCalendarEventIdOk {
        // Unlike the list call, this config has two IDs in the path and no from_event parameter.
        // Everything after this line builds and classifies the request the same way, but it
        // decodes a single model.
        val localVariableRequest = getCharactersCharacterIdCalendarEventIdRequestConfig(characterId = characterId, eventId = eventId, datasource = datasource, ifNoneMatch = ifNoneMatch, token = token)

        val url = baseUrl.toHttpUrlOrNull() ?: throw IllegalStateException("baseUrl is invalid.")

        // As in the list call, anything added to the config here is picked up, because the URL and
        // headers are read only after this point.
        updateAuthParams(localVariableRequest)
        val urlBuilder = url.newBuilder()
        // With characterId 5 and eventId 77, the appended segments are v3, characters, 5,
        // calendar, 77 and an empty last one, which gives the URL its trailing slash.
        val urlPathBuilder = urlBuilder.addPathSegments(localVariableRequest.path.trimStart('/'))
        for ((key, values) in localVariableRequest.query) {
            for (value in values) {
                urlPathBuilder.addQueryParameter(key, value)
            }
        }

        val localVariableUrl = urlPathBuilder.build()

        // The builder for this endpoint puts only If-None-Match into the header map, so
        // Content-Type and Accept normally come from these two defaults. An entry left empty would
        // be overwritten in the same way.
        if (localVariableRequest.headers["Content-Type"].isNullOrEmpty()) {
            localVariableRequest.headers["Content-Type"] = "application/json"
        }
        if (localVariableRequest.headers["Accept"].isNullOrEmpty()) {
            localVariableRequest.headers["Accept"] = "application/json"
        }

        val headers = localVariableRequest.headers
        val contentTypeHeader = headers["Content-Type"] ?: ""
        if (contentTypeHeader == "") {
            throw IllegalStateException("Missing Content-Type header. This is required.")
        }
        val accept = headers["Accept"] ?: ""
        if (accept == "") {
            throw IllegalStateException("Missing Accept header. This is required.")
        }
        // The header must contain a value by this point, because the defaults above filled any
        // gap. The !! therefore only turns the map's nullable lookup into a plain String.
        val contentType = headers["Content-Type"]!!.substringBefore(";").lowercase(Locale.getDefault())
        val localVariableContent: Any? = localVariableRequest.body
        // The builder requests GET, so the request is built from the URL and headers alone, and
        // the content checks in the other branches are not used by this call.
        val localVariableRequestBuilder: Request.Builder = when (localVariableRequest.method) {
            RequestMethod.DELETE -> Request.Builder().url(localVariableUrl).delete(when {
                // asRequestBody streams the file when the request is written, not when this line
                // runs. Its media type comes from the Content-Type header, not from the file name.
                localVariableContent is File -> localVariableContent.asRequestBody(contentType.toMediaTypeOrNull())
                contentType == "multipart/form-data" -> MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        val value = entry.value
                        if (value is File) {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"; filename=\"${value.name}\"")
                            // guessContentTypeFromFile is inherited from ApiClient.
                            // toMediaTypeOrNull turns text it cannot parse into null, and in that
                            // case the part is sent without a Content-Type of its own.
                            val fileMediaType = guessContentTypeFromFile(value).toMediaTypeOrNull()
                            addPart(partHeaders, value.asRequestBody(fileMediaType))
                        } else {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"")
                            addPart(partHeaders, parameterToString(value).toRequestBody(null))
                        }
                    }
                }.build()
                contentType == "application/x-www-form-urlencoded" -> FormBody.Builder().apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        add(entry.key, parameterToString(entry.value))
                    }
                }.build()
                contentType == "application/json" -> when {
                    localVariableRequest.body == null -> EMPTY_REQUEST
                    else -> Serializer.moshi.adapter(Unit::class.java).toJson(localVariableRequest.body).toRequestBody(contentType.toMediaTypeOrNull())
                }
                contentType == "application/xml" -> throw UnsupportedOperationException("xml not currently supported.")
                else -> throw UnsupportedOperationException("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.GET -> Request.Builder().url(localVariableUrl)
            // head() sets the method to HEAD on a builder that already holds the URL. A HEAD reply
            // has no body to decode.
            RequestMethod.HEAD -> Request.Builder().url(localVariableUrl).head()
            RequestMethod.PATCH -> Request.Builder().url(localVariableUrl).patch(when {
                localVariableContent is File -> localVariableContent.asRequestBody(contentType.toMediaTypeOrNull())
                contentType == "multipart/form-data" -> MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        val value = entry.value
                        if (value is File) {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"; filename=\"${value.name}\"")
                            val fileMediaType = guessContentTypeFromFile(value).toMediaTypeOrNull()
                            addPart(partHeaders, value.asRequestBody(fileMediaType))
                        } else {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"")
                            addPart(partHeaders, parameterToString(value).toRequestBody(null))
                        }
                    }
                }.build()
                contentType == "application/x-www-form-urlencoded" -> FormBody.Builder().apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        add(entry.key, parameterToString(entry.value))
                    }
                }.build()
                contentType == "application/json" -> when {
                    localVariableRequest.body == null -> EMPTY_REQUEST
                    else -> Serializer.moshi.adapter(Unit::class.java).toJson(localVariableRequest.body).toRequestBody(contentType.toMediaTypeOrNull())
                }
                contentType == "application/xml" -> throw UnsupportedOperationException("xml not currently supported.")
                else -> throw UnsupportedOperationException("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.PUT -> Request.Builder().url(localVariableUrl).put(when {
                localVariableContent is File -> localVariableContent.asRequestBody(contentType.toMediaTypeOrNull())
                contentType == "multipart/form-data" -> MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        val value = entry.value
                        if (value is File) {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"; filename=\"${value.name}\"")
                            val fileMediaType = guessContentTypeFromFile(value).toMediaTypeOrNull()
                            addPart(partHeaders, value.asRequestBody(fileMediaType))
                        } else {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"")
                            addPart(partHeaders, parameterToString(value).toRequestBody(null))
                        }
                    }
                }.build()
                contentType == "application/x-www-form-urlencoded" -> FormBody.Builder().apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        add(entry.key, parameterToString(entry.value))
                    }
                }.build()
                contentType == "application/json" -> when {
                    localVariableRequest.body == null -> EMPTY_REQUEST
                    else -> Serializer.moshi.adapter(Unit::class.java).toJson(localVariableRequest.body).toRequestBody(contentType.toMediaTypeOrNull())
                }
                contentType == "application/xml" -> throw UnsupportedOperationException("xml not currently supported.")
                else -> throw UnsupportedOperationException("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.POST -> Request.Builder().url(localVariableUrl).post(when {
                localVariableContent is File -> localVariableContent.asRequestBody(contentType.toMediaTypeOrNull())
                contentType == "multipart/form-data" -> MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        val value = entry.value
                        if (value is File) {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"; filename=\"${value.name}\"")
                            val fileMediaType = guessContentTypeFromFile(value).toMediaTypeOrNull()
                            addPart(partHeaders, value.asRequestBody(fileMediaType))
                        } else {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"")
                            addPart(partHeaders, parameterToString(value).toRequestBody(null))
                        }
                    }
                }.build()
                contentType == "application/x-www-form-urlencoded" -> FormBody.Builder().apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        add(entry.key, parameterToString(entry.value))
                    }
                }.build()
                contentType == "application/json" -> when {
                    localVariableRequest.body == null -> EMPTY_REQUEST
                    else -> Serializer.moshi.adapter(Unit::class.java).toJson(localVariableRequest.body).toRequestBody(contentType.toMediaTypeOrNull())
                }
                contentType == "application/xml" -> throw UnsupportedOperationException("xml not currently supported.")
                else -> throw UnsupportedOperationException("requestBody currently only supports JSON body and File body.")
            })
            // The body passed here is null, so OPTIONS goes out without content.
            RequestMethod.OPTIONS -> Request.Builder().url(localVariableUrl).method("OPTIONS", null)
        }.apply {
            headers.forEach {
                addHeader(it.key, it.value)
            }
        }

        // The raw response is never handed to the caller. Only its status, reason phrase, headers
        // and body text survive, inside the wrapper or the returned model.
        val localVarResponse = client.newCall(localVariableRequestBuilder.build()).execute()
        val responseContentType = localVarResponse.header("Content-Type")?.substringBefore(";")?.lowercase(Locale.getDefault())

        // The reply is classified in the same order as in the list call, so a 304 reply to
        // If-None-Match is a redirection.
        val localVariableApiResponse: ApiInfrastructureResponse<GetCharactersCharacterIdCalendarEventIdOk?> = when {
            localVarResponse.code in 300..399 -> Redirection(
                localVarResponse.code,
                localVarResponse.headers.toMultimap()
            )
            localVarResponse.isInformational -> Informational(
                localVarResponse.message,
                localVarResponse.code,
                localVarResponse.headers.toMultimap()
            )
            // An event reply is a single JSON object, decoded into one model instead of a list. As
            // before, a 2xx reply with no body or empty text yields null data.
            localVarResponse.isSuccessful -> Success(
                when (val localVarBody = localVarResponse.body) {
                    null -> null
                    else -> {
                        // Reading the text consumes the body, so this is the only read of it on
                        // the success path.
                        val bodyContent = localVarBody.string()
                        when {
                            bodyContent.isEmpty() -> null
                            GetCharactersCharacterIdCalendarEventIdOk::class.java == File::class.java -> {
                                val tmpFile = Files.createTempFile("tmp.eve.esi", null).toFile()
                                tmpFile.deleteOnExit()
                                val out = BufferedWriter(FileWriter(tmpFile))
                                out.write(bodyContent)
                                out.close()
                                tmpFile as GetCharactersCharacterIdCalendarEventIdOk
                            }
                            responseContentType == "application/json" -> {
                                // The adapter is built for the nullable model type, so a JSON
                                // literal null would also decode to null data.
                                Serializer.moshi.adapter<GetCharactersCharacterIdCalendarEventIdOk?>().fromJson(bodyContent)
                            }
                            else -> throw UnsupportedOperationException("responseBody currently only supports JSON body.")
                        }
                    }
                },
                localVarResponse.code,
                localVarResponse.headers.toMultimap()
            )
            // The error body is read eagerly here, while the response is still open, so the text
            // is kept in the wrapper after this method throws.
            localVarResponse.isClientError -> ClientError(
                localVarResponse.message,
                localVarResponse.body?.string(),
                localVarResponse.code,
                localVarResponse.headers.toMultimap()
            )
            else -> ServerError(
                localVarResponse.message,
                localVarResponse.body?.string(),
                localVarResponse.code,
                localVarResponse.headers.toMultimap()
            )
        }

        return when (localVariableApiResponse.responseType) {
            // The same null-data rule applies here: an empty success body makes this cast to the
            // non-null model throw.
            ResponseType.Success -> (localVariableApiResponse as Success<*>).data as GetCharactersCharacterIdCalendarEventIdOk
            ResponseType.Informational -> throw UnsupportedOperationException("Client does not support Informational responses.")
            ResponseType.Redirection -> {
                val localVarRedirection = localVariableApiResponse as Redirection<*>
                // The event lookup throws RedirectionException on redirects just as the list call
                // does, so a caller that caches by ETag treats a 304 here as an exception rather
                // than as a return value.
                throw RedirectionException("Redirection : ${localVarRedirection.statusCode} ${localVarResponse.message}", localVarRedirection.statusCode, localVariableApiResponse)
            }
            ResponseType.ClientError -> {
                val localVarError = localVariableApiResponse as ClientError<*>
                throw ClientException("Client error : ${localVarError.statusCode} ${localVarError.message.orEmpty()}", localVarError.statusCode, localVariableApiResponse)
            }
            ResponseType.ServerError -> {
                val localVarError = localVariableApiResponse as ServerError<*>
                throw ServerException("Server error : ${localVarError.statusCode} ${localVarError.message.orEmpty()}", localVarError.statusCode, localVariableApiResponse)
            }
        }
    }

    /**
     * To create a configurable HTTP request for endpoint: "/characters/{character_id}/calendar/{event_id}/"
     */
    fun getCharactersCharacterIdCalendarEventIdRequestConfig(characterId: Int, eventId: Int, datasource: String?, ifNoneMatch: String?, token: String?): RequestConfig<Unit> {
        // No body is attached, so the config's type argument stays Unit.
        val localVariableBody = null
        val localVariableQuery: MutableMap<String, List<String>> = mutableMapOf<String, List<String>>().apply {
            // Only datasource and token go into the query for an event lookup. A null value for
            // either one simply leaves its key out.
            datasource?.apply { put("datasource", listOf(datasource.toString())) }
            token?.apply { put("token", listOf(token.toString())) }
        }
        val localVariableHeaders: MutableMap<String, String> = mutableMapOf<String, String>().apply {
            // The If-None-Match header is present only when an ETag is given. Otherwise the header
            // map starts empty and holds only the defaults added later in the call.
            ifNoneMatch?.apply { put("If-None-Match", ifNoneMatch.toString()) }
        }

        // Both placeholders are replaced in turn, so characterId 5 and eventId 77 give
        // /v3/characters/5/calendar/77/. The PUT builder further down uses the same path and
        // differs in method and body.
        return RequestConfig(
            method = RequestMethod.GET,
            path = "/v3/characters/{character_id}/calendar/{event_id}/".replace("{"+"character_id"+"}", characterId.toString()).replace("{"+"event_id"+"}", eventId.toString()),
            query = localVariableQuery,
            headers = localVariableHeaders,
            body = localVariableBody
        )
    }

    /**
     * Get all invited attendees for an event in a character's calendar.
     *
     * Endpoint: /characters/{character_id}/calendar/{event_id}/attendees/
     *
     * @param characterId An EVE character ID
     * @param eventId The id of the event requested
     * @param datasource The server name you would like data from (optional)
     * @param ifNoneMatch ETag from a previous request (optional)
     * @param token Access token (optional)
     * @return List<GetCharactersCharacterIdCalendarEventIdAttendees200Ok>
     */
    @OptIn(ExperimentalStdlibApi::class)
    @Suppress("UNCHECKED_CAST")
    @Throws(UnsupportedOperationException::class, ClientException::class, ServerException::class)
    fun getCharactersCharacterIdCalendarEventIdAttendees(characterId: Int, eventId: Int, datasource: String?, ifNoneMatch: String?, token: String?): List<GetCharactersCharacterIdCalendarEventIdAttendees200Ok> {
        // The attendee lookup takes the same arguments as the event lookup and differs only in its
        // path and its list result type.
        val localVariableRequest = getCharactersCharacterIdCalendarEventIdAttendeesRequestConfig(characterId = characterId, eventId = eventId, datasource = datasource, ifNoneMatch = ifNoneMatch, token = token)

        val url = baseUrl.toHttpUrlOrNull() ?: throw IllegalStateException("baseUrl is invalid.")

        updateAuthParams(localVariableRequest)
        val urlBuilder = url.newBuilder()
        // For example, characterId 5 and eventId 77 give the segments v1, characters, 5, calendar,
        // 77 and attendees, followed by a trailing slash.
        val urlPathBuilder = urlBuilder.addPathSegments(localVariableRequest.path.trimStart('/'))
        // The config's query holds at most datasource and token here, each with a single value, so
        // each key appears at most once in the URL.
        for ((key, values) in localVariableRequest.query) {
            for (value in values) {
                urlPathBuilder.addQueryParameter(key, value)
            }
        }

        val localVariableUrl = urlPathBuilder.build()

        if (localVariableRequest.headers["Content-Type"].isNullOrEmpty()) {
            localVariableRequest.headers["Content-Type"] = "application/json"
        }
        if (localVariableRequest.headers["Accept"].isNullOrEmpty()) {
            localVariableRequest.headers["Accept"] = "application/json"
        }

        val headers = localVariableRequest.headers
        val contentTypeHeader = headers["Content-Type"] ?: ""
        if (contentTypeHeader == "") {
            throw IllegalStateException("Missing Content-Type header. This is required.")
        }
        val accept = headers["Accept"] ?: ""
        if (accept == "") {
            throw IllegalStateException("Missing Accept header. This is required.")
        }
        // contentType is used only by the body cases below, which a GET does not reach. The
        // Content-Type header itself is still sent in full with the rest of the headers.
        val contentType = headers["Content-Type"]!!.substringBefore(";").lowercase(Locale.getDefault())
        val localVariableContent: Any? = localVariableRequest.body
        // The method comes from the config built above, which sets GET, so the bodiless GET branch
        // supplies the builder that receives the headers.
        val localVariableRequestBuilder: Request.Builder = when (localVariableRequest.method) {
            RequestMethod.DELETE -> Request.Builder().url(localVariableUrl).delete(when {
                localVariableContent is File -> localVariableContent.asRequestBody(contentType.toMediaTypeOrNull())
                contentType == "multipart/form-data" -> MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        val value = entry.value
                        if (value is File) {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"; filename=\"${value.name}\"")
                            val fileMediaType = guessContentTypeFromFile(value).toMediaTypeOrNull()
                            addPart(partHeaders, value.asRequestBody(fileMediaType))
                        } else {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"")
                            addPart(partHeaders, parameterToString(value).toRequestBody(null))
                        }
                    }
                }.build()
                // FormBody encodes names and values itself, so map entries are added in their raw
                // form.
                contentType == "application/x-www-form-urlencoded" -> FormBody.Builder().apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        add(entry.key, parameterToString(entry.value))
                    }
                }.build()
                contentType == "application/json" -> when {
                    localVariableRequest.body == null -> EMPTY_REQUEST
                    else -> Serializer.moshi.adapter(Unit::class.java).toJson(localVariableRequest.body).toRequestBody(contentType.toMediaTypeOrNull())
                }
                contentType == "application/xml" -> throw UnsupportedOperationException("xml not currently supported.")
                else -> throw UnsupportedOperationException("requestBody currently only supports JSON body and File body.")
            })
            // A bare builder holding only the URL defaults to GET in OkHttp, so no explicit method
            // call is needed on this branch.
            RequestMethod.GET -> Request.Builder().url(localVariableUrl)
            RequestMethod.HEAD -> Request.Builder().url(localVariableUrl).head()
            RequestMethod.PATCH -> Request.Builder().url(localVariableUrl).patch(when {
                localVariableContent is File -> localVariableContent.asRequestBody(contentType.toMediaTypeOrNull())
                contentType == "multipart/form-data" -> MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        val value = entry.value
                        if (value is File) {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"; filename=\"${value.name}\"")
                            val fileMediaType = guessContentTypeFromFile(value).toMediaTypeOrNull()
                            addPart(partHeaders, value.asRequestBody(fileMediaType))
                        } else {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"")
                            addPart(partHeaders, parameterToString(value).toRequestBody(null))
                        }
                    }
                }.build()
                contentType == "application/x-www-form-urlencoded" -> FormBody.Builder().apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        add(entry.key, parameterToString(entry.value))
                    }
                }.build()
                contentType == "application/json" -> when {
                    localVariableRequest.body == null -> EMPTY_REQUEST
                    else -> Serializer.moshi.adapter(Unit::class.java).toJson(localVariableRequest.body).toRequestBody(contentType.toMediaTypeOrNull())
                }
                contentType == "application/xml" -> throw UnsupportedOperationException("xml not currently supported.")
                else -> throw UnsupportedOperationException("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.PUT -> Request.Builder().url(localVariableUrl).put(when {
                localVariableContent is File -> localVariableContent.asRequestBody(contentType.toMediaTypeOrNull())
                contentType == "multipart/form-data" -> MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        val value = entry.value
                        if (value is File) {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"; filename=\"${value.name}\"")
                            val fileMediaType = guessContentTypeFromFile(value).toMediaTypeOrNull()
                            addPart(partHeaders, value.asRequestBody(fileMediaType))
                        } else {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"")
                            addPart(partHeaders, parameterToString(value).toRequestBody(null))
                        }
                    }
                }.build()
                contentType == "application/x-www-form-urlencoded" -> FormBody.Builder().apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        add(entry.key, parameterToString(entry.value))
                    }
                }.build()
                contentType == "application/json" -> when {
                    localVariableRequest.body == null -> EMPTY_REQUEST
                    else -> Serializer.moshi.adapter(Unit::class.java).toJson(localVariableRequest.body).toRequestBody(contentType.toMediaTypeOrNull())
                }
                contentType == "application/xml" -> throw UnsupportedOperationException("xml not currently supported.")
                else -> throw UnsupportedOperationException("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.POST -> Request.Builder().url(localVariableUrl).post(when {
                localVariableContent is File -> localVariableContent.asRequestBody(contentType.toMediaTypeOrNull())
                contentType == "multipart/form-data" -> MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        val value = entry.value
                        if (value is File) {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"; filename=\"${value.name}\"")
                            val fileMediaType = guessContentTypeFromFile(value).toMediaTypeOrNull()
                            addPart(partHeaders, value.asRequestBody(fileMediaType))
                        } else {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"")
                            addPart(partHeaders, parameterToString(value).toRequestBody(null))
                        }
                    }
                }.build()
                contentType == "application/x-www-form-urlencoded" -> FormBody.Builder().apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        add(entry.key, parameterToString(entry.value))
                    }
                }.build()
                contentType == "application/json" -> when {
                    localVariableRequest.body == null -> EMPTY_REQUEST
                    else -> Serializer.moshi.adapter(Unit::class.java).toJson(localVariableRequest.body).toRequestBody(contentType.toMediaTypeOrNull())
                }
                contentType == "application/xml" -> throw UnsupportedOperationException("xml not currently supported.")
                else -> throw UnsupportedOperationException("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.OPTIONS -> Request.Builder().url(localVariableUrl).method("OPTIONS", null)
        }.apply {
            headers.forEach {
                addHeader(it.key, it.value)
            }
        }

        // execute() returns for any HTTP status. Only transport failures throw at this point, and
        // HTTP error codes are handled by the classification that follows.
        val localVarResponse = client.newCall(localVariableRequestBuilder.build()).execute()
        // A reply with a Content-Type of application/json;charset=utf-8 normalises to
        // application/json and passes the JSON check below.
        val responseContentType = localVarResponse.header("Content-Type")?.substringBefore(";")?.lowercase(Locale.getDefault())

        // The reply is classified in the same order as in the list call, so a 304 reply to
        // If-None-Match is a redirection.
        val localVariableApiResponse: ApiInfrastructureResponse<List<GetCharactersCharacterIdCalendarEventIdAttendees200Ok>?> = when {
            localVarResponse.code in 300..399 -> Redirection(
                localVarResponse.code,
                localVarResponse.headers.toMultimap()
            )
            localVarResponse.isInformational -> Informational(
                localVarResponse.message,
                localVarResponse.code,
                localVarResponse.headers.toMultimap()
            )
            // A 2xx attendee reply with an empty body becomes null data, not an empty list, while
            // a JSON [] body parses to an empty list.
            localVarResponse.isSuccessful -> Success(
                when (val localVarBody = localVarResponse.body) {
                    null -> null
                    else -> {
                        val bodyContent = localVarBody.string()
                        when {
                            // The emptiness check compares the text length with zero, so a body
                            // made only of whitespace is not treated as empty and goes on to the
                            // JSON parser.
                            bodyContent.isEmpty() -> null
                            List::class.java == File::class.java -> {
                                val tmpFile = Files.createTempFile("tmp.eve.esi", null).toFile()
                                tmpFile.deleteOnExit()
                                val out = BufferedWriter(FileWriter(tmpFile))
                                out.write(bodyContent)
                                out.close()
                                tmpFile as List<GetCharactersCharacterIdCalendarEventIdAttendees200Ok>
                            }
                            responseContentType == "application/json" -> {
                                // Each element of the JSON array is decoded into one attendee
                                // model, in the order the server sent them.
                                Serializer.moshi.adapter<List<GetCharactersCharacterIdCalendarEventIdAttendees200Ok>?>().fromJson(bodyContent)
                            }
                            else -> throw UnsupportedOperationException("responseBody currently only supports JSON body.")
                        }
                    }
                },
                localVarResponse.code,
                localVarResponse.headers.toMultimap()
            )
            // The reason phrase, error body, code and headers are all kept, so the ClientException
            // thrown below gives callers the same data a success would have had.
            localVarResponse.isClientError -> ClientError(
                localVarResponse.message,
                localVarResponse.body?.string(),
                localVarResponse.code,
                localVarResponse.headers.toMultimap()
            )
            else -> ServerError(
                localVarResponse.message,
                localVarResponse.body?.string(),
                localVarResponse.code,
                localVarResponse.headers.toMultimap()
            )
        }

        return when (localVariableApiResponse.responseType) {
            // Callers receive the parsed list. An empty JSON array returns an empty list, while a
            // missing or empty body makes this cast throw.
            ResponseType.Success -> (localVariableApiResponse as Success<*>).data as List<GetCharactersCharacterIdCalendarEventIdAttendees200Ok>
            ResponseType.Informational -> throw UnsupportedOperationException("Client does not support Informational responses.")
            ResponseType.Redirection -> {
                val localVarRedirection = localVariableApiResponse as Redirection<*>
                // The redirect text pairs the wrapper's status code with the reason phrase OkHttp
                // read from the status line.
                throw RedirectionException("Redirection : ${localVarRedirection.statusCode} ${localVarResponse.message}", localVarRedirection.statusCode, localVariableApiResponse)
            }
            ResponseType.ClientError -> {
                val localVarError = localVariableApiResponse as ClientError<*>
                throw ClientException("Client error : ${localVarError.statusCode} ${localVarError.message.orEmpty()}", localVarError.statusCode, localVariableApiResponse)
            }
            ResponseType.ServerError -> {
                val localVarError = localVariableApiResponse as ServerError<*>
                throw ServerException("Server error : ${localVarError.statusCode} ${localVarError.message.orEmpty()}", localVarError.statusCode, localVariableApiResponse)
            }
        }
    }

    /**
     * To create a configurable HTTP request for endpoint: "/characters/{character_id}/calendar/{event_id}/attendees/"
     */
    fun getCharactersCharacterIdCalendarEventIdAttendeesRequestConfig(characterId: Int, eventId: Int, datasource: String?, ifNoneMatch: String?, token: String?): RequestConfig<Unit> {
        // As with the other lookups, no body is attached, and the config's type argument stays
        // Unit.
        val localVariableBody = null
        val localVariableQuery: MutableMap<String, List<String>> = mutableMapOf<String, List<String>>().apply {
            // Only datasource and token are sent in the query, and each is omitted when it is
            // null.
            datasource?.apply { put("datasource", listOf(datasource.toString())) }
            token?.apply { put("token", listOf(token.toString())) }
        }
        val localVariableHeaders: MutableMap<String, String> = mutableMapOf<String, String>().apply {
            ifNoneMatch?.apply { put("If-None-Match", ifNoneMatch.toString()) }
        }

        // characterId 5 and eventId 77 give /v1/characters/5/calendar/77/attendees/. Both
        // placeholders occur once in the template.
        return RequestConfig(
            method = RequestMethod.GET,
            path = "/v1/characters/{character_id}/calendar/{event_id}/attendees/".replace("{"+"character_id"+"}", characterId.toString()).replace("{"+"event_id"+"}", eventId.toString()),
            query = localVariableQuery,
            headers = localVariableHeaders,
            body = localVariableBody
        )
    }

    /**
     * Set your response status to an event in a character's calendar.
     *
     * Endpoint: /characters/{character_id}/calendar/{event_id}/
     *
     * @param characterId An EVE character ID
     * @param eventId The id of the event requested
     * @param response The response value to set
     * @param datasource The server name you would like data from (optional)
     * @param token Access token (optional)
     */
    @OptIn(ExperimentalStdlibApi::class)
    @Suppress("UNCHECKED_CAST")
    @Throws(UnsupportedOperationException::class, ClientException::class, ServerException::class)
    fun putCharactersCharacterIdCalendarEventId(characterId: Int, eventId: Int, response: PutCharactersCharacterIdCalendarEventIdResponse, datasource: String?, token: String?): Unit {
        // The reply value travels as the config body. token and datasource still go in the query,
        // and this call has no If-None-Match parameter.
        val localVariableRequest = putCharactersCharacterIdCalendarEventIdRequestConfig(characterId = characterId, eventId = eventId, response = response, datasource = datasource, token = token)

        // The base URL is checked before updateAuthParams runs, so an unusable base URL fails
        // without touching the config.
        val url = baseUrl.toHttpUrlOrNull() ?: throw IllegalStateException("baseUrl is invalid.")

        // This is the only call here with a body, and at this point the body is already in the
        // config that this method receives.
        updateAuthParams(localVariableRequest)
        val urlBuilder = url.newBuilder()
        val urlPathBuilder = urlBuilder.addPathSegments(localVariableRequest.path.trimStart('/'))
        for ((key, values) in localVariableRequest.query) {
            for (value in values) {
                urlPathBuilder.addQueryParameter(key, value)
            }
        }

        val localVariableUrl = urlPathBuilder.build()

        if (localVariableRequest.headers["Content-Type"].isNullOrEmpty()) {
            // The PUT builder sets no headers, so this default is what routes the reply object
            // into the JSON case of the PUT branch.
            localVariableRequest.headers["Content-Type"] = "application/json"
        }
        if (localVariableRequest.headers["Accept"].isNullOrEmpty()) {
            localVariableRequest.headers["Accept"] = "application/json"
        }

        val headers = localVariableRequest.headers
        val contentTypeHeader = headers["Content-Type"] ?: ""
        if (contentTypeHeader == "") {
            throw IllegalStateException("Missing Content-Type header. This is required.")
        }
        val accept = headers["Accept"] ?: ""
        if (accept == "") {
            throw IllegalStateException("Missing Accept header. This is required.")
        }
        // With the default header, this is application/json, which selects the JSON case in the
        // PUT branch below.
        val contentType = headers["Content-Type"]!!.substringBefore(";").lowercase(Locale.getDefault())
        val localVariableContent: Any? = localVariableRequest.body
        // This builder sets PUT, so the PUT branch is the one that runs, and its body case is
        // chosen from the Content-Type.
        val localVariableRequestBuilder: Request.Builder = when (localVariableRequest.method) {
            RequestMethod.DELETE -> Request.Builder().url(localVariableUrl).delete(when {
                localVariableContent is File -> localVariableContent.asRequestBody(contentType.toMediaTypeOrNull())
                contentType == "multipart/form-data" -> MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        val value = entry.value
                        if (value is File) {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"; filename=\"${value.name}\"")
                            val fileMediaType = guessContentTypeFromFile(value).toMediaTypeOrNull()
                            addPart(partHeaders, value.asRequestBody(fileMediaType))
                        } else {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"")
                            addPart(partHeaders, parameterToString(value).toRequestBody(null))
                        }
                    }
                }.build()
                contentType == "application/x-www-form-urlencoded" -> FormBody.Builder().apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        add(entry.key, parameterToString(entry.value))
                    }
                }.build()
                contentType == "application/json" -> when {
                    localVariableRequest.body == null -> EMPTY_REQUEST
                    else -> Serializer.moshi.adapter(PutCharactersCharacterIdCalendarEventIdResponse::class.java).toJson(localVariableRequest.body).toRequestBody(contentType.toMediaTypeOrNull())
                }
                contentType == "application/xml" -> throw UnsupportedOperationException("xml not currently supported.")
                else -> throw UnsupportedOperationException("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.GET -> Request.Builder().url(localVariableUrl)
            RequestMethod.HEAD -> Request.Builder().url(localVariableUrl).head()
            RequestMethod.PATCH -> Request.Builder().url(localVariableUrl).patch(when {
                localVariableContent is File -> localVariableContent.asRequestBody(contentType.toMediaTypeOrNull())
                contentType == "multipart/form-data" -> MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        val value = entry.value
                        if (value is File) {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"; filename=\"${value.name}\"")
                            val fileMediaType = guessContentTypeFromFile(value).toMediaTypeOrNull()
                            addPart(partHeaders, value.asRequestBody(fileMediaType))
                        } else {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"")
                            addPart(partHeaders, parameterToString(value).toRequestBody(null))
                        }
                    }
                }.build()
                contentType == "application/x-www-form-urlencoded" -> FormBody.Builder().apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        add(entry.key, parameterToString(entry.value))
                    }
                }.build()
                contentType == "application/json" -> when {
                    localVariableRequest.body == null -> EMPTY_REQUEST
                    else -> Serializer.moshi.adapter(PutCharactersCharacterIdCalendarEventIdResponse::class.java).toJson(localVariableRequest.body).toRequestBody(contentType.toMediaTypeOrNull())
                }
                contentType == "application/xml" -> throw UnsupportedOperationException("xml not currently supported.")
                else -> throw UnsupportedOperationException("requestBody currently only supports JSON body and File body.")
            })
            // For this call the body is the PutCharactersCharacterIdCalendarEventIdResponse from
            // the config. It is not a File, and its media type is application/json, so the first
            // two cases are skipped and the JSON case below builds the body.
            RequestMethod.PUT -> Request.Builder().url(localVariableUrl).put(when {
                localVariableContent is File -> localVariableContent.asRequestBody(contentType.toMediaTypeOrNull())
                contentType == "multipart/form-data" -> MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        val value = entry.value
                        if (value is File) {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"; filename=\"${value.name}\"")
                            val fileMediaType = guessContentTypeFromFile(value).toMediaTypeOrNull()
                            addPart(partHeaders, value.asRequestBody(fileMediaType))
                        } else {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"")
                            addPart(partHeaders, parameterToString(value).toRequestBody(null))
                        }
                    }
                }.build()
                contentType == "application/x-www-form-urlencoded" -> FormBody.Builder().apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        add(entry.key, parameterToString(entry.value))
                    }
                }.build()
                // The body is non-null here, because the builder takes a non-null reply value. So
                // the else case runs: it serialises the value through a Moshi adapter for that
                // class and encodes the text as UTF-8 under the header's media type.
                contentType == "application/json" -> when {
                    localVariableRequest.body == null -> EMPTY_REQUEST
                    else -> Serializer.moshi.adapter(PutCharactersCharacterIdCalendarEventIdResponse::class.java).toJson(localVariableRequest.body).toRequestBody(contentType.toMediaTypeOrNull())
                }
                contentType == "application/xml" -> throw UnsupportedOperationException("xml not currently supported.")
                else -> throw UnsupportedOperationException("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.POST -> Request.Builder().url(localVariableUrl).post(when {
                localVariableContent is File -> localVariableContent.asRequestBody(contentType.toMediaTypeOrNull())
                contentType == "multipart/form-data" -> MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        val value = entry.value
                        if (value is File) {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"; filename=\"${value.name}\"")
                            val fileMediaType = guessContentTypeFromFile(value).toMediaTypeOrNull()
                            addPart(partHeaders, value.asRequestBody(fileMediaType))
                        } else {
                            val partHeaders = Headers.headersOf("Content-Disposition", "form-data; name=\"${entry.key}\"")
                            addPart(partHeaders, parameterToString(value).toRequestBody(null))
                        }
                    }
                }.build()
                contentType == "application/x-www-form-urlencoded" -> FormBody.Builder().apply {
                    (localVariableContent as Map<String, Any?>).forEach { entry ->
                        add(entry.key, parameterToString(entry.value))
                    }
                }.build()
                contentType == "application/json" -> when {
                    localVariableRequest.body == null -> EMPTY_REQUEST
                    else -> Serializer.moshi.adapter(PutCharactersCharacterIdCalendarEventIdResponse::class.java).toJson(localVariableRequest.body).toRequestBody(contentType.toMediaTypeOrNull())
                }
                contentType == "application/xml" -> throw UnsupportedOperationException("xml not currently supported.")
                else -> throw UnsupportedOperationException("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.OPTIONS -> Request.Builder().url(localVariableUrl).method("OPTIONS", null)
        }.apply {
            headers.forEach {
                addHeader(it.key, it.value)
            }
        }

        // The reply to this call is used only for its status class, and no model is returned to
        // the caller.
        val localVarResponse = client.newCall(localVariableRequestBuilder.build()).execute()
        // The reply's media type still matters, because a non-empty success body that is not JSON
        // makes the call throw before it can return.
        val responseContentType = localVarResponse.header("Content-Type")?.substringBefore(";")?.lowercase(Locale.getDefault())

        // This classification has the same shape as the lookups above. The only difference is the
        // first test, which is made against OkHttp's redirect flag.
        val localVariableApiResponse: ApiInfrastructureResponse<Unit?> = when {
            // This starts with OkHttp's isRedirect instead of a 300 to 399 range test, so a 3xx
            // code counts as a Redirection here only when isRedirect includes it.
            localVarResponse.isRedirect -> Redirection(
                localVarResponse.code,
                localVarResponse.headers.toMultimap()
            )
            localVarResponse.isInformational -> Informational(
                localVarResponse.message,
                localVarResponse.code,
                localVarResponse.headers.toMultimap()
            )
            // The body of a successful reply is still read, and if it is non-empty it must be
            // JSON. Whatever is parsed from it is dropped when the method returns.
            localVarResponse.isSuccessful -> Success(
                when (val localVarBody = localVarResponse.body) {
                    null -> null
                    else -> {
                        // Reading the text also consumes the body of a success reply, even though
                        // no data is returned from it.
                        val bodyContent = localVarBody.string()
                        when {
                            bodyContent.isEmpty() -> null
                            Unit::class.java == File::class.java -> {
                                val tmpFile = Files.createTempFile("tmp.eve.esi", null).toFile()
                                tmpFile.deleteOnExit()
                                val out = BufferedWriter(FileWriter(tmpFile))
                                out.write(bodyContent)
                                out.close()
                                tmpFile as Unit
                            }
                            responseContentType == "application/json" -> {
                                Serializer.moshi.adapter<Unit?>().fromJson(bodyContent)
                            }
                            else -> throw UnsupportedOperationException("responseBody currently only supports JSON body.")
                        }
                    }
                },
                localVarResponse.code,
                localVarResponse.headers.toMultimap()
            )
            localVarResponse.isClientError -> ClientError(
                localVarResponse.message,
                localVarResponse.body?.string(),
                localVarResponse.code,
                localVarResponse.headers.toMultimap()
            )
            else -> ServerError(
                localVarResponse.message,
                localVarResponse.body?.string(),
                localVarResponse.code,
                localVarResponse.headers.toMultimap()
            )
        }

        // Every outcome other than success ends in an exception. For this call, a redirect ends in
        // UnsupportedOperationException, not in RedirectionException.
        return when (localVariableApiResponse.responseType) {
            // Any reply classified as a success returns Unit, whatever its body held.
            ResponseType.Success -> Unit
            ResponseType.Informational -> throw UnsupportedOperationException("Client does not support Informational responses.")
            // The GET calls above wrap redirects in RedirectionException, but here no wrapper or
            // status code reaches the caller, only the message.
            ResponseType.Redirection -> throw UnsupportedOperationException("Client does not support Redirection responses.")
            ResponseType.ClientError -> {
                val localVarError = localVariableApiResponse as ClientError<*>
                // A client error reply yields a ClientException whose wrapper holds the status
                // code, headers and error body text.
                throw ClientException("Client error : ${localVarError.statusCode} ${localVarError.message.orEmpty()}", localVarError.statusCode, localVariableApiResponse)
            }
            ResponseType.ServerError -> {
                val localVarError = localVariableApiResponse as ServerError<*>
                // Server errors are the catch-all of the classification, so any status not matched
                // earlier ends here with its body text attached.
                throw ServerException("Server error : ${localVarError.statusCode} ${localVarError.message.orEmpty()}", localVarError.statusCode, localVariableApiResponse)
            }
        }
    }

    /**
     * To create a configurable HTTP request for endpoint: "/characters/{character_id}/calendar/{event_id}/"
     */
    fun putCharactersCharacterIdCalendarEventIdRequestConfig(characterId: Int, eventId: Int, response: PutCharactersCharacterIdCalendarEventIdResponse, datasource: String?, token: String?): RequestConfig<PutCharactersCharacterIdCalendarEventIdResponse> {
        // The caller's reply object becomes the config body as-is and is serialised only later,
        // when the request is built. The parameter is non-null, so this config always has a body.
        val localVariableBody = response
        val localVariableQuery: MutableMap<String, List<String>> = mutableMapOf<String, List<String>>().apply {
            datasource?.apply { put("datasource", listOf(datasource.toString())) }
            // As with the lookups, a null datasource or token is left out of the query rather than
            // sent empty.
            token?.apply { put("token", listOf(token.toString())) }
        }
        // No headers are set here, so Content-Type and Accept come only from the defaults added in
        // the call above, plus whatever updateAuthParams adds.
        val localVariableHeaders: MutableMap<String, String> = mutableMapOf()

        // characterId 5 and eventId 77 give PUT /v3/characters/5/calendar/77/. This is the same
        // path the event lookup reads from, and only the method and body differ.
        return RequestConfig(
            method = RequestMethod.PUT,
            path = "/v3/characters/{character_id}/calendar/{event_id}/".replace("{"+"character_id"+"}", characterId.toString()).replace("{"+"event_id"+"}", eventId.toString()),
            query = localVariableQuery,
            headers = localVariableHeaders,
            body = localVariableBody
        )
    }
}
