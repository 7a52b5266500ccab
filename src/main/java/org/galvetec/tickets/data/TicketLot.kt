/*
 * Holds one numbered ticket of a batch with its price, duration and optional sale and withdrawal
 * details, parsed from JSON.
 */
package org.galvetec.tickets.data

import org.json.JSONObject

/** Un ticket d'un lot avec ses infos de vente */
data class TicketLot(
    val numero: Int,
    val code: String,
    val prix: Int,
    val duree: String,
    val venduLe: String?,
    val retireLe: String?,
    val venduPar: String? = null,
) {
    companion object {
        /**
         * Only a missing code throws a JSONException; absent numbers read as 0, duree as an empty
         * string, and the three dates or seller go through texteOuNull.
         */
        fun de(o: JSONObject) = TicketLot(
            numero = o.optInt("numero"),
            code = o.getString("code"),
            prix = o.optInt("prix"),
            duree = o.optString("duree", ""),
            venduLe = o.texteOuNull("vendu_le"),
            retireLe = o.texteOuNull("retire_le"),
            venduPar = o.texteOuNull("vendu_par"),
        )
    }
}
