/*
 * Maps the details of one calendar event. Unlike the listing entries, every field is required and
 * non-null, so a reply missing any key fails to parse. The response here is a plain String rather
 * than an enum, while ownerType maps the five kinds of owner.
 */
package eve.esi.models

import com.squareup.moshi.Json
import java.time.OffsetDateTime

data class GetCharactersCharacterIdCalendarEventIdOk(
    @Json(name = "date")
    val date: OffsetDateTime,
    @Json(name = "duration")
    val duration: Int,
    @Json(name = "event_id")
    val eventId: Int,
    @Json(name = "importance")
    val importance: Int,
    @Json(name = "owner_id")
    val ownerId: Int,
    @Json(name = "owner_name")
    val ownerName: String,
    @Json(name = "owner_type")
    val ownerType: OwnerType,
    @Json(name = "response")
    val response: String,
    @Json(name = "text")
    val text: String,
    @Json(name = "title")
    val title: String
) {
    enum class OwnerType(val value: String) {
        @Json(name = "eve_server") eveServer("eve_server"),
        @Json(name = "corporation") corporation("corporation"),
        @Json(name = "faction") faction("faction"),
        @Json(name = "character") character("character"),
        @Json(name = "alliance") alliance("alliance")
    }
}
