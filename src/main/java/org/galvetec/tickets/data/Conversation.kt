/*
 * Builds a conversation summary from a server JSON object; only the seller id is mandatory, and
 * the nested last message is parsed by Message.de when present.
 */
package org.galvetec.tickets.data

import org.json.JSONObject

data class Conversation(
    val vendeurId: Int,
    val nom: String,
    val zone: String,
    val zoneId: Int = 0,
    val telephone: String = "",
    val actif: Boolean,
    val nonLus: Int,
    val dernier: Message?,
    val enLigne: Boolean = false,
    val vuLe: String? = null
) {
    companion object {
        fun de(o: JSONObject) = Conversation(
            vendeurId = o.getInt("id"),
            nom = o.optString("nom"),
            zone = o.optString("zone"),
            zoneId = o.optInt("zone_id"),
            telephone = o.optString("telephone"),
            actif = o.optBoolean("actif", true),
            nonLus = o.optInt("non_lus"),
            dernier = o.optJSONObject("dernier")?.let(Message::de),
            enLigne = o.optBoolean("en_ligne"),
            vuLe = o.optString("vu_le").let { if (it.isBlank() || it == "null") null else it }
        )
    }
}
