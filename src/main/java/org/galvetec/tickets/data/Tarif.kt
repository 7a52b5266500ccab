/*
 * Holds one price tier with its stock and sales counters, both overall and for the day, built from
 * a JSON object whose snake_case keys map onto these fields.
 */
package org.galvetec.tickets.data

import org.json.JSONObject

/** Un tarif avec ses compteurs (en stock / vendus) */
data class Tarif(
    val prix: Int,
    val profil: String,
    val duree: String,
    val vendus: Int,
    val montantVendu: Int,
    val enStock: Int,
    val vendusJour: Int,
    val montantJour: Int,
) {
    companion object {
        /**
         * Missing numeric keys read as 0 and missing profil or duree as an empty string, so a
         * partial object still yields a Tarif.
         */
        fun de(o: JSONObject) = Tarif(
            prix = o.optInt("prix"),
            profil = o.optString("profil", ""),
            duree = o.optString("duree", ""),
            vendus = o.optInt("vendus"),
            montantVendu = o.optInt("montant_vendu"),
            enStock = o.optInt("en_stock"),
            vendusJour = o.optInt("vendus_jour"),
            montantJour = o.optInt("montant_jour"),
        )
    }
}
