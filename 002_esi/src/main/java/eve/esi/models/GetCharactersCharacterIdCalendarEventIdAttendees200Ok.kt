/*
 * Maps one attendee of a calendar event: a character id and that character's response. Both fields
 * default to null. Its EventResponse enum is separate from the listing's, although the values
 * match.
 */
package eve.esi.models

import com.squareup.moshi.Json

data class GetCharactersCharacterIdCalendarEventIdAttendees200Ok(
    @Json(name = "character_id")
    val characterId: Int? = null,
    @Json(name = "event_response")
    val eventResponse: EventResponse? = null
) {
    enum class EventResponse(val value: String) {
        @Json(name = "declined") declined("declined"),
        @Json(name = "not_responded") notResponded("not_responded"),
        @Json(name = "accepted") accepted("accepted"),
        @Json(name = "tentative") tentative("tentative")
    }
}
