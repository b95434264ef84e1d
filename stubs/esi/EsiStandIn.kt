/*
 * A stand-in for the game's public web API, for the calendar example and the CalendarApi tests.
 * It serves the four character calendar endpoints over HTTP on 127.0.0.1 from events and
 * attendees kept in memory, seeded when it starts. It is not part of the client.
 */
package esi

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * A calendar event. [responses] holds the response of each invited character, which is also the
 * event's attendee list.
 */
class StandInEvent(
    val id: Int,
    val date: String,
    val duration: Int,
    val importance: Int,
    val ownerId: Int,
    val ownerName: String,
    val ownerType: String,
    val title: String,
    val text: String,
    val responses: MutableMap<Int, String>
)

/**
 * The web API stand-in, listening on 127.0.0.1. [baseUrl] is what a client is given; [stop] closes
 * it.
 */
class EsiStandIn private constructor(private val server: HttpServer, private val events: List<StandInEvent>) {
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    /**
     * Requests are answered without looking at any Authorization header, unlike ESI, whose
     * character calendar endpoints require an SSO access token carrying the calendar scopes and
     * refuse requests that lack one.
     */
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val match = list.matchEntire(path) ?: event.matchEntire(path) ?: attendees.matchEntire(path)
            ?: return reply(exchange, 404, error("Not found"))
        val characterId = match.groupValues[1].toInt()
        val calendar = events.filter { characterId in it.responses }
        if (calendar.isEmpty()) return reply(exchange, 404, error("Character not found"))
        if (match.groupValues.size == 2) {
            if (method != "GET") return reply(exchange, 405, error("Method not allowed"))
            // Events are kept in id order; from_event returns the (up to 50) events after it.
            val fromEvent = query(exchange)["from_event"]?.toIntOrNull() ?: 0
            return reply(exchange, 200, calendar.filter { it.id > fromEvent }.take(50).map {
                mapOf(
                    "event_date" to it.date,
                    "event_id" to it.id,
                    "event_response" to it.responses.getValue(characterId),
                    "importance" to it.importance,
                    "title" to it.title
                )
            })
        }
        val found = calendar.firstOrNull { it.id == match.groupValues[2].toInt() }
            ?: return reply(exchange, 404, error("Event not found"))
        when {
            path.endsWith("/attendees/") && method == "GET" ->
                reply(exchange, 200, found.responses.map { (id, response) -> mapOf("character_id" to id, "event_response" to response) })
            path.endsWith("/attendees/") -> reply(exchange, 405, error("Method not allowed"))
            method == "GET" -> reply(exchange, 200, mapOf(
                "date" to found.date,
                "duration" to found.duration,
                "event_id" to found.id,
                "importance" to found.importance,
                "owner_id" to found.ownerId,
                "owner_name" to found.ownerName,
                "owner_type" to found.ownerType,
                "response" to found.responses.getValue(characterId),
                "text" to found.text,
                "title" to found.title
            ))
            method == "PUT" -> {
                val body = runCatching { json.fromJson(exchange.requestBody.readBytes().decodeToString()) }.getOrNull()
                val response = (body as? Map<*, *>)?.get("response")
                if (response !in listOf("accepted", "declined", "tentative")) {
                    return reply(exchange, 400, error("Bad request body"))
                }
                found.responses[characterId] = response as String
                reply(exchange, 204, null)
            }
            else -> reply(exchange, 405, error("Method not allowed"))
        }
    }

    companion object {
        private val list = Regex("/v1/characters/(\\d+)/calendar/")
        private val event = Regex("/v3/characters/(\\d+)/calendar/(\\d+)/")
        private val attendees = Regex("/v1/characters/(\\d+)/calendar/(\\d+)/attendees/")
        private val json = Moshi.Builder().build().adapter(Any::class.java)

        /** The character whose calendar holds every seeded event. */
        const val pilotId = 90000001

        /** A character invited to the first two events only. */
        const val wingmateId = 90000002

        /**
         * Starts a stand-in on 127.0.0.1 at [port] (0 takes a free port), holding three events of
         * [pilotId], two of which also invite [wingmateId].
         */
        fun start(port: Int = 0): EsiStandIn {
            val events = listOf(
                StandInEvent(
                    id = 1001, date = "2030-01-10T19:00:00Z", duration = 90, importance = 1,
                    ownerId = 98000001, ownerName = "Example Corporation", ownerType = "corporation",
                    title = "Fleet op", text = "Form up at the home station.",
                    responses = mutableMapOf(pilotId to "not_responded", wingmateId to "accepted")
                ),
                StandInEvent(
                    id = 1002, date = "2030-01-12T18:30:00Z", duration = 60, importance = 0,
                    ownerId = wingmateId, ownerName = "Wing Mate", ownerType = "character",
                    title = "Mining trip", text = "Bring a hauler.",
                    responses = mutableMapOf(pilotId to "tentative", wingmateId to "accepted")
                ),
                StandInEvent(
                    id = 1003, date = "2030-01-15T11:00:00Z", duration = 30, importance = 0,
                    ownerId = 1, ownerName = "EVE System", ownerType = "eve_server",
                    title = "Server maintenance", text = "Extended downtime.",
                    responses = mutableMapOf(pilotId to "not_responded")
                )
            )
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val standIn = EsiStandIn(server, events)
            server.createContext("/") { exchange ->
                try {
                    standIn.handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            server.start()
            return standIn
        }

        private fun error(message: String) = mapOf("error" to message)

        private fun query(exchange: HttpExchange): Map<String, String> =
            exchange.requestURI.query.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to it.substringAfter('=') }

        /**
         * Only Content-Type is ever set on a reply, unlike ESI, which also sends caching headers
         * such as Expires and ETag on its responses.
         */
        private fun reply(exchange: HttpExchange, status: Int, body: Any?) {
            if (body == null) {
                exchange.sendResponseHeaders(status, -1)
                return
            }
            val bytes = json.toJson(body).encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }
}

/**
 * Runs a stand-in on 127.0.0.1 at the port given as the first argument (a free one without it)
 * until the process is stopped.
 */
fun main(args: Array<String>) {
    val standIn = EsiStandIn.start(args.firstOrNull()?.toInt() ?: 0)
    println("Web API stand-in at ${standIn.baseUrl}")
}
