package org.galvetec.tickets.data

import org.json.JSONObject

/** Un ticket attribue a un vendeur ; vendu si une date de vente est connue. */
data class TicketVendeur(
    val id: Int,
    val code: String,
    val prix: Int,
    val duree: String,
    val venduLe: String? = null,
    val venduPar: String? = null,
) {
    /**
     * Sold depends on the sale date alone; venduPar is not checked.
     */
    val vendu get() = venduLe != null
    companion object {
        /**
         * Throws JSONException when code is absent; other fields fall back to defaults.
         */
        fun de(o: JSONObject) = TicketVendeur(
            id = o.optInt("id"),
            code = o.getString("code"),
            prix = o.optInt("prix"),
            duree = o.optString("duree", ""),
            venduLe = o.texteOuNull("vendu_le"),
            venduPar = o.texteOuNull("vendu_par"),
        )
    }
}
