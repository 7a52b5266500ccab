/*
 * Models a ticket batch tied to a zone and a seller, read from JSON by de, with getters derived
 * from its sold and total counts.
 */
package org.galvetec.tickets.data

import org.json.JSONObject

data class Lot(
    val id: Int,
    val zoneId: Int,
    val vendeurId: Int,
    val zone: String,          // libellé de la zone
    val vendeur: String,       // nom du vendeur
    val profil: String,
    val creeLe: String?,
    val termineLe: String?,
    val total: Int,
    val vendus: Int,
    val montantVendu: Int,
    val montantTotal: Int,
    val prix: Int = 0,
    val duree: String = "",
) {
    /**
     * Recomputed on each read; total 50 and vendus 20 give 30.
     */
    val restants: Int get() = total - vendus
    /**
     * Returns 0 when total is 0 or less, which avoids dividing by zero; 20 sold of 50 gives 0.4.
     */
    val fraction: Float get() = if (total > 0) vendus.toFloat() / total else 0f

    companion object {
        /**
         * Only id is mandatory, because getInt throws when it is missing; numeric keys fall back
         * to 0 and text keys to an empty string.
         */
        fun de(o: JSONObject) = Lot(
            id = o.getInt("id"),
            zoneId = o.optInt("zone_id"),
            vendeurId = o.optInt("vendeur_id"),
            zone = o.optString("zone", ""),
            vendeur = o.optString("vendeur", ""),
            profil = o.optString("profil", ""),
            creeLe = o.texteOuNull("cree_le"),
            termineLe = o.texteOuNull("termine_le"),
            total = o.optInt("total"),
            vendus = o.optInt("vendus"),
            montantVendu = o.optInt("montant_vendu"),
            montantTotal = o.optInt("montant_total"),
            prix = o.optInt("prix"),
            duree = o.optString("duree", ""),
        )
    }
}
