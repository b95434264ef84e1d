/*
 * Body sent to answer an event. Its enum offers only accepted, declined and tentative, so
 * not_responded can never be sent.
 */
package eve.esi.models

import com.squareup.moshi.Json

data class PutCharactersCharacterIdCalendarEventIdResponse(
    @Json(name = "response")
    val response: Response
) {
    enum class Response(val value: String) {
        @Json(name = "accepted") accepted("accepted"),
        @Json(name = "declined") declined("declined"),
        @Json(name = "tentative") tentative("tentative")
    }
}
