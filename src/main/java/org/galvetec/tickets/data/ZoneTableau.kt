/*
 * Holds one zone row of the day's board and builds it from a JSON object, where id and nom are
 * required and every other field tolerates a missing key.
 */
package org.galvetec.tickets.data

import org.json.JSONObject

/** Zone du tableau du jour : routeurs + ventes. */
data class ZoneTableau(
    val id: Int,
    val nom: String,
    val enLigne: Boolean,
    val derniereSynchro: String?,
    val ticketsEnCours: Int,
    val vendusEnCours: Int,
    val venduAujourdhui: Int,
) {
    companion object {
        /**
         * getInt and getString throw JSONException when id or nom is absent, while optBoolean and
         * optInt fall back to false and 0.
         */
        fun de(o: JSONObject) = ZoneTableau(
            id = o.getInt("id"),
            nom = o.getString("nom"),
            enLigne = o.optBoolean("en_ligne"),
            derniereSynchro = o.texteOuNull("derniere_synchro"),
            ticketsEnCours = o.optInt("tickets_en_cours"),
            vendusEnCours = o.optInt("vendus_en_cours"),
            venduAujourdhui = o.optInt("vendu_aujourdhui"),
        )
    }
}
