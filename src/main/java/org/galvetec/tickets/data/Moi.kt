/*
 * Maps a JSON object into Moi, a data class of counts, amounts and three lists; Moi.de reads each
 * field leniently and hands each array to the element type's own de parser.
 */
package org.galvetec.tickets.data

import org.json.JSONObject

// --- Modèles de données (mappés depuis le JSON) ---

data class Moi(
    val nom: String,
    val zone: String,
    val aVerser: Int,
    val totalVendu: Int,
    val ticketsVendus: Int,
    val ticketsRestants: Int,
    val lots: List<LotVendeur>,
    val derniersVersements: List<Versement>,
    val parTarif: List<Tarif> = emptyList(),
    val commissionPct: Double = 0.0,
    val commission: Int = 0,
    val duAuGerant: Int = 0,
) {
    companion object {
        /**
         * Missing fields fall back to empty strings, zero or empty lists; a NaN commission_pct
         * becomes 0.0, and a missing du_au_gerant takes total_vendu's value, so
         * {"total_vendu":500} gives duAuGerant 500.
         */
        fun de(o: JSONObject) = Moi(
            nom = o.optString("nom"),
            zone = o.optString("zone"),
            aVerser = o.optInt("a_verser"),
            totalVendu = o.optInt("total_vendu"),
            ticketsVendus = o.optInt("tickets_vendus"),
            ticketsRestants = o.optInt("tickets_restants"),
            lots = o.tableau("lots").liste { LotVendeur.de(it) },
            derniersVersements = o.tableau("derniers_versements").liste { Versement.de(it) },
            parTarif = o.tableau("par_tarif").liste { Tarif.de(it) },
            commissionPct = o.optDouble("commission_pct", 0.0).let { if (it.isNaN()) 0.0 else it },
            commission = o.optInt("commission"),
            duAuGerant = o.optInt("du_au_gerant", o.optInt("total_vendu")),
        )
    }
}
