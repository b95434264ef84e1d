/*
 * Moshi decodes one standing entry from JSON, mapping snake_case keys onto the source's id, its
 * kind and the standing value.
 */
package eve.esi.models

import com.squareup.moshi.Json

data class GetCharactersCharacterIdStandings200Ok(
    @Json(name = "from_id")
    val fromId: Int,
    @Json(name = "from_type")
    val fromType: FromType,
    @Json(name = "standing")
    val standing: Float
) {
    enum class FromType(val value: String) {
        @Json(name = "agent") agent("agent"),
        @Json(name = "npc_corp") npcCorp("npc_corp"),
        @Json(name = "faction") faction("faction")
    }
}
