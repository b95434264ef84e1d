/*
 * Example of CalendarApi against the web API stand-in: it starts the stand-in, points the default
 * base URL at it, lists a character's events, reads one event and its attendees, answers the event
 * and reads it again.
 */
package esi

import eve.esi.apis.CalendarApi
import eve.esi.infrastructure.ApiClient
import eve.esi.models.PutCharactersCharacterIdCalendarEventIdResponse

fun main() {
    val standIn = EsiStandIn.start()
    try {
        System.setProperty(ApiClient.baseUrlKey, standIn.baseUrl)
        val api = CalendarApi()
        val characterId = EsiStandIn.pilotId

        println("Events of character $characterId:")
        val events = api.getCharactersCharacterIdCalendar(characterId, null, null, null, null)
        for (event in events) {
            println("  ${event.eventId} ${event.eventDate} ${event.title} (${event.eventResponse?.value})")
        }

        val eventId = events.first().eventId!!
        val event = api.getCharactersCharacterIdCalendarEventId(characterId, eventId, null, null, null)
        println("Event $eventId: ${event.title}, ${event.duration} min, by ${event.ownerName} (${event.ownerType.value}), response ${event.response}")
        println("  ${event.text}")
        for (attendee in api.getCharactersCharacterIdCalendarEventIdAttendees(characterId, eventId, null, null, null)) {
            println("  attendee ${attendee.characterId}: ${attendee.eventResponse?.value}")
        }

        val answer = PutCharactersCharacterIdCalendarEventIdResponse(response = PutCharactersCharacterIdCalendarEventIdResponse.Response.accepted)
        api.putCharactersCharacterIdCalendarEventId(characterId, eventId, answer, null, null)
        println("Answered event $eventId: ${answer.response.value}")

        val again = api.getCharactersCharacterIdCalendarEventId(characterId, eventId, null, null, null)
        println("Event $eventId now has response ${again.response}")
    } finally {
        standIn.stop()
    }
}
