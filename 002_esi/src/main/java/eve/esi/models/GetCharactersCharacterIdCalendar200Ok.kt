/*
 * Maps one entry of a character's calendar listing from JSON. @Json renames the snake_case keys,
 * and every field defaults to null, so a missing key yields null rather than a parse failure. The
 * response enum maps each JSON string to a constant and keeps that string in value.
 */
package eve.esi.models

import com.squareup.moshi.Json
import java.time.OffsetDateTime

data class GetCharactersCharacterIdCalendar200Ok(
    @Json(name = "event_date")
    val eventDate: OffsetDateTime? = null,
    @Json(name = "event_id")
    val eventId: Int? = null,
    @Json(name = "event_response")
    val eventResponse: EventResponse? = null,
    @Json(name = "importance")
    val importance: Int? = null,
    @Json(name = "title")
    val title: String? = null
) {
    enum class EventResponse(val value: String) {
        @Json(name = "declined") declined("declined"),
        @Json(name = "not_responded") notResponded("not_responded"),
        @Json(name = "accepted") accepted("accepted"),
        @Json(name = "tentative") tentative("tentative")
    }
}
