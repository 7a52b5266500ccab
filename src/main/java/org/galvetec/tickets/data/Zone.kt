/*
 * Describes a zone and its online status, read from JSON.
 */
package org.galvetec.tickets.data

import org.json.JSONObject

data class Zone(
    val id: Int,
    val nom: String,
    val enLigne: Boolean,
    val derniereSynchro: String?
) {
    companion object {
        /**
         * id and nom are required and throw JSONException if absent; a missing en_ligne gives
         * false.
         */
        fun de(o: JSONObject) = Zone(
            id = o.getInt("id"),
            nom = o.getString("nom"),
            enLigne = o.optBoolean("en_ligne"),
            derniereSynchro = o.texteOuNull("derniere_synchro")
        )
    }
}
