/*
 * Checks CalendarApi against the calendar data EsiStandIn holds: listing events, reading one event
 * and its attendees, answering an event, and how errors surface. A fresh EsiStandIn is started
 * before each test, with an api on its base URL, and it is stopped after each test. The error
 * tests check that a 4xx reply raises ClientException and a 5xx reply raises ServerException. Each
 * exception carries the status code and the raw reply body in its response.
 */
package eve.esi.apis

import com.sun.net.httpserver.HttpServer
import esi.EsiStandIn
import esi.EsiStandIn.Companion.pilotId
import esi.EsiStandIn.Companion.wingmateId
import eve.esi.infrastructure.ClientError
import eve.esi.infrastructure.ClientException
import eve.esi.infrastructure.ServerError
import eve.esi.infrastructure.ServerException
import eve.esi.models.GetCharactersCharacterIdCalendar200Ok
import eve.esi.models.GetCharactersCharacterIdCalendarEventIdAttendees200Ok
import eve.esi.models.GetCharactersCharacterIdCalendarEventIdOk
import eve.esi.models.PutCharactersCharacterIdCalendarEventIdResponse
import java.net.InetSocketAddress
import java.time.OffsetDateTime
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.After
import org.junit.Before
import org.junit.Test

class CalendarApiTest {
    private lateinit var standIn: EsiStandIn
    private lateinit var api: CalendarApi

    @Before
    fun start() {
        standIn = EsiStandIn.start()
        api = CalendarApi(standIn.baseUrl)
    }

    @After
    fun stop() = standIn.stop()

    @Test
    fun listsEventsFromEvent() {
        val all = api.getCharactersCharacterIdCalendar(pilotId, null, null, null, null)
        // With no starting event, every event comes back in id order 1001, 1002, 1003; the second
        // is then compared whole against the expected model with assertEquals.
        assertEquals(listOf(1001, 1002, 1003), all.map { it.eventId })
        assertEquals(GetCharactersCharacterIdCalendar200Ok(
            eventDate = OffsetDateTime.parse("2030-01-12T18:30:00Z"),
            eventId = 1002,
            eventResponse = GetCharactersCharacterIdCalendar200Ok.EventResponse.tentative,
            importance = 0,
            title = "Mining trip"
        ), all[1])
        // The third argument, 1001, is the event to list from; the result starts after it, so 1001
        // itself is left out and only 1002 and 1003 remain.
        val later = api.getCharactersCharacterIdCalendar(pilotId, "tranquility", 1001, null, null)
        assertEquals(listOf(1002, 1003), later.map { it.eventId })
    }

    @Test
    fun readsEvent() {
        val event = api.getCharactersCharacterIdCalendarEventId(pilotId, 1003, null, null, null)
        assertEquals(GetCharactersCharacterIdCalendarEventIdOk(
            date = OffsetDateTime.parse("2030-01-15T11:00:00Z"),
            duration = 30,
            eventId = 1003,
            importance = 0,
            ownerId = 1,
            ownerName = "EVE System",
            ownerType = GetCharactersCharacterIdCalendarEventIdOk.OwnerType.eveServer,
            response = "not_responded",
            text = "Extended downtime.",
            title = "Server maintenance"
        ), event)
    }

    @Test
    fun readsAttendees() {
        // Attendees come back in order: the pilot, who has not responded, comes before the
        // wingmate, who accepted.
        val attendees = api.getCharactersCharacterIdCalendarEventIdAttendees(pilotId, 1001, null, null, null)
        assertEquals(listOf(
            GetCharactersCharacterIdCalendarEventIdAttendees200Ok(pilotId, GetCharactersCharacterIdCalendarEventIdAttendees200Ok.EventResponse.notResponded),
            GetCharactersCharacterIdCalendarEventIdAttendees200Ok(wingmateId, GetCharactersCharacterIdCalendarEventIdAttendees200Ok.EventResponse.accepted)
        ), attendees)
    }

    @Test
    fun answerShowsInLaterReads() {
        val answer = PutCharactersCharacterIdCalendarEventIdResponse(PutCharactersCharacterIdCalendarEventIdResponse.Response.declined)
        // One PUT declining event 1001 must change three later reads: the event's raw response
        // string, the eventResponse enum in the event list, and the pilot's entry in the attendee
        // list as the wingmate reads it.
        api.putCharactersCharacterIdCalendarEventId(pilotId, 1001, answer, null, null)
        assertEquals("declined", api.getCharactersCharacterIdCalendarEventId(pilotId, 1001, null, null, null).response)
        assertEquals(
            GetCharactersCharacterIdCalendar200Ok.EventResponse.declined,
            api.getCharactersCharacterIdCalendar(pilotId, null, null, null, null).first { it.eventId == 1001 }.eventResponse
        )
        assertEquals(
            GetCharactersCharacterIdCalendarEventIdAttendees200Ok.EventResponse.declined,
            api.getCharactersCharacterIdCalendarEventIdAttendees(wingmateId, 1001, null, null, null).first { it.characterId == pilotId }.eventResponse
        )
    }

    @Test
    fun clientErrorCarriesStatusAndBody() {
        val unknownEvent = assertFailsWith<ClientException> {
            api.getCharactersCharacterIdCalendarEventId(pilotId, 9999, null, null, null)
        }
        // An unknown event id gives 404, and the JSON error body reaches the ClientError unparsed.
        assertEquals(404, unknownEvent.statusCode)
        assertEquals("{\"error\":\"Event not found\"}", (unknownEvent.response as ClientError<*>).body)
        val unknownCharacter = assertFailsWith<ClientException> {
            val answer = PutCharactersCharacterIdCalendarEventIdResponse(PutCharactersCharacterIdCalendarEventIdResponse.Response.accepted)
            // 12345 is a character id EsiStandIn does not know, so the PUT fails with 404 as well.
            api.putCharactersCharacterIdCalendarEventId(12345, 1001, answer, null, null)
        }
        assertEquals(404, unknownCharacter.statusCode)
    }

    @Test
    fun serverErrorCarriesStatusAndBody() {
        // Port 0 lets the system pick a free port, and the address read back below gives the port
        // it chose. Every path on this server answers 503 with a JSON body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = "{\"error\":\"Service unavailable\"}".encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(503, body.size.toLong())
            exchange.responseBody.write(body)
            exchange.close()
        }
        server.start()
        try {
            val error = assertFailsWith<ServerException> {
                CalendarApi("http://127.0.0.1:${server.address.port}").getCharactersCharacterIdCalendarEventIdAttendees(pilotId, 1001, null, null, null)
            }
            assertEquals(503, error.statusCode)
            assertEquals("{\"error\":\"Service unavailable\"}", (error.response as ServerError<*>).body)
        } finally {
            // Stopping in finally, with no delay, frees the port even when an assertion above
            // fails.
            server.stop(0)
        }
    }

    @Test
    fun malformedBaseUrlFailsBeforeSending() {
        val error = assertFailsWith<IllegalStateException> {
            // A base URL without a scheme makes the call fail with IllegalStateException and
            // exactly this message.
            CalendarApi("127.0.0.1/esi").getCharactersCharacterIdCalendar(pilotId, null, null, null, null)
        }
        assertEquals("baseUrl is invalid.", error.message)
    }
}
