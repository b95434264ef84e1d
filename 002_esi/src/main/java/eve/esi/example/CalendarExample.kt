/*
 * Example of CalendarApi: with the base URL set through the ApiClient.baseUrlKey system property,
 * it lists the events of the character given as the first argument, reads one event and its
 * attendees, answers the event and reads it again.
 */
package eve.esi.example

import eve.esi.apis.CalendarApi
import eve.esi.models.PutCharactersCharacterIdCalendarEventIdResponse

fun main(args: Array<String>) {
    val api = CalendarApi()
    // Throws NoSuchElementException when no argument is given, and NumberFormatException when the
    // argument is not an integer.
    val characterId = args.first().toInt()

    println("Events of character $characterId:")
    val events = api.getCharactersCharacterIdCalendar(characterId, null, null, null, null)
    for (event in events) {
        println("  ${event.eventId} ${event.eventDate} ${event.title} (${event.eventResponse?.value})")
    }

    // Uses the first listed event, so an empty calendar ends the program with
    // NoSuchElementException. The !! throws when that event has no id.
    val eventId = events.first().eventId!!
    val event = api.getCharactersCharacterIdCalendarEventId(characterId, eventId, null, null, null)
    println("Event $eventId: ${event.title}, ${event.duration} min, by ${event.ownerName} (${event.ownerType.value}), response ${event.response}")
    println("  ${event.text}")
    for (attendee in api.getCharactersCharacterIdCalendarEventIdAttendees(characterId, eventId, null, null, null)) {
        println("  attendee ${attendee.characterId}: ${attendee.eventResponse?.value}")
    }

    // Always sends "accepted". Replace the constant with declined or tentative to answer
    // differently.
    val answer = PutCharactersCharacterIdCalendarEventIdResponse(response = PutCharactersCharacterIdCalendarEventIdResponse.Response.accepted)
    api.putCharactersCharacterIdCalendarEventId(characterId, eventId, answer, null, null)
    println("Answered event $eventId: ${answer.response.value}")

    // Reading the event a second time shows whether the answer was stored.
    val again = api.getCharactersCharacterIdCalendarEventId(characterId, eventId, null, null, null)
    println("Event $eventId now has response ${again.response}")
}
