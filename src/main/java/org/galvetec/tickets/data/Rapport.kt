/*
 * Builds a Rapport sales report from a server JSON object. The companion's de reads each period
 * total with lenient opt accessors. It then maps the par_jour, par_zone and par_vendeur arrays
 * into row objects through the tableau and liste helpers.
 */
package org.galvetec.tickets.data

import org.json.JSONException
import org.json.JSONObject

// Rapport des ventes sur une période.
data class Rapport(
    val du: String,
    val au: String,
    val totalVendu: Int,          // CA brut
    val ticketsVendus: Int,
    val totalDeclare: Int,
    val totalConfirme: Int,
    val totalEcarts: Int,
    val totalCommission: Int = 0,
    val totalNet: Int = 0,        // net à verser sur la période
    val precedentVendu: Int = 0,  // CA brut de la période précédente
    val precedentNet: Int = 0,    // net à verser de la période précédente
    val parHeure: List<Int> = emptyList(), // valeurs par heure
    val parJour: List<VenteJour>,
    val parZone: List<VenteZone>,
    val parVendeur: List<VenteVendeur>
) {
    /**
     * A missing or non-numeric total becomes 0 and a missing date becomes an empty string, so a
     * partial payload still yields a Rapport.
     */
    companion object {
        /**
         * Only totalNet falls back to total_vendu: {"total_vendu":5000} gives totalNet 5000 while
         * totalCommission stays 0.
         */
        @Throws(JSONException::class)
        fun de(o: JSONObject) = Rapport(
            du = o.optString("du"),
            au = o.optString("au"),
            totalVendu = o.optInt("total_vendu"),
            ticketsVendus = o.optInt("tickets_vendus"),
            totalDeclare = o.optInt("total_declare"),
            totalConfirme = o.optInt("total_confirme"),
            totalEcarts = o.optInt("total_ecarts"),
            totalCommission = o.optInt("total_commission"),
            totalNet = o.optInt("total_net", o.optInt("total_vendu")),
            precedentVendu = o.optInt("precedent_vendu"),
            precedentNet = o.optInt("precedent_net"),
            parHeure = o.optJSONArray("par_heure")?.let { a -> (0 until a.length()).map { a.optInt(it) } }
                ?: emptyList(),
            parJour = o.tableau("par_jour").liste {
                // A missing montant or tickets in a day row reads as 0.
                VenteJour(jour = it.optString("jour"), montant = it.optInt("montant"), tickets = it.optInt("tickets"))
            },
            parZone = o.tableau("par_zone").liste {
                // Each zone row carries its own commission next to montant and tickets.
                VenteZone(zone = it.optString("zone"), montant = it.optInt("montant"), tickets = it.optInt("tickets"), commission = it.optInt("commission"))
            },
            parVendeur = o.tableau("par_vendeur").liste {
                // aVerser is read from the key a_verser_actuel and kept apart from declare for
                // each vendeur.
                VenteVendeur(
                    vendeur = it.optString("vendeur"),
                    zone = it.optString("zone"),
                    montant = it.optInt("montant"),
                    tickets = it.optInt("tickets"),
                    declare = it.optInt("declare"),
                    aVerser = it.optInt("a_verser_actuel"),
                    commission = it.optInt("commission")
                )
            }
        )
    }
}
