package org.galvetec.tickets.data

import org.json.JSONObject

/** L'autre personne d'un fil : son nom et sa présence. */
data class Contact(
    val nom: String = "",
    val telephone: String = "",
    val enLigne: Boolean = false,
    val vuLe: String? = null,
) {
    companion object {
        /** A missing "contact" gives an empty contact; "vu_le" is read as in [Conversation.de]. */
        fun de(o: JSONObject?) = if (o == null) Contact() else Contact(
            nom = o.optString("nom"),
            telephone = o.optString("telephone"),
            enLigne = o.optBoolean("en_ligne"),
            vuLe = o.optString("vu_le").let { if (it.isBlank() || it == "null") null else it },
        )
    }
}
