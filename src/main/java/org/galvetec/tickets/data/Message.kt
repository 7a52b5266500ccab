/*
 * Represents a chat message parsed from JSON by de, with an optional quoted reply and a preview
 * string for lists.
 */
package org.galvetec.tickets.data

import org.json.JSONObject

data class Message(
    val id: Int,
    val de: String,
    val type: String,
    val texte: String,
    val vocal: Boolean,
    val photo: Boolean = false,
    val duree: Int,
    val lu: Boolean,
    val creeLe: String,
    val diffusion: Boolean = false,
    val reponse: Citation? = null,   // message auquel celui-ci répond
    val onde: String = "",
) {
    /**
     * A deleted message is marked only by its type, not by a separate flag.
     */
    val supprime get() = type == "supprime"
    /**
     * Cases are checked in order, so a deleted photo still shows the deletion text; a photo
     * captioned hi gives 📷 Photo · hi.
     */
    val apercu get() = when {
        supprime -> "Message supprimé"
        photo -> "📷 Photo" + if (texte.isNotBlank()) " · $texte" else ""
        vocal -> "🎤 Message vocal"
        else -> texte
    }

    companion object {
        fun de(o: JSONObject): Message {
            // When reponse is absent or not an object, r is null and no Citation is built.
            val r = o.optJSONObject("reponse")
            return Message(
                id = o.getInt("id"),
                de = o.optString("de"),
                type = o.optString("type", "texte"),
                texte = o.optString("texte"),
                vocal = o.optBoolean("vocal"),
                photo = o.optBoolean("photo"),
                duree = o.optInt("duree"),
                lu = o.optBoolean("lu"),
                creeLe = o.optString("cree_le"),
                diffusion = o.optBoolean("diffusion"),
                reponse = r?.let { Citation(it.optInt("id"), it.optString("de"), it.optString("apercu")) },
                onde = o.optString("onde"),
            )
        }
    }
}
