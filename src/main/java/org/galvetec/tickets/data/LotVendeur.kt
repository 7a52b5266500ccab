/*
 * A seller's view of a batch, built from JSON by de.
 */
package org.galvetec.tickets.data

import org.json.JSONObject

data class LotVendeur(
    val id: Int,
    val profil: String,
    val total: Int,
    val vendus: Int,
    val termine: Boolean,
) {
    companion object {
        /**
         * termine is true when termine_le is present and not JSON null; only id is required.
         */
        fun de(o: JSONObject) = LotVendeur(
            id = o.getInt("id"),
            profil = o.optString("profil", ""),
            total = o.optInt("total"),
            vendus = o.optInt("vendus"),
            termine = !o.isNull("termine_le"),
        )
    }
}
