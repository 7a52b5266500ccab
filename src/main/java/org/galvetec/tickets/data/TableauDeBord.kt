/*
 * Builds the TableauDeBord dashboard snapshot from a server JSON object. It reads today's counters
 * as integers and passes each zone, alert and tariff entry to that type's own de parser through
 * the tableau and liste helpers.
 */
package org.galvetec.tickets.data

import org.json.JSONException
import org.json.JSONObject

// Tableau de bord.
data class TableauDeBord(
    val venduAujourdhui: Int,
    val ticketsVendusAujourdhui: Int,
    val encaisseAujourdhui: Int,
    val aEncaisser: Int,
    val attenteNombre: Int,
    val attenteMontant: Int,
    val stock: Int,
    val zones: List<ZoneTableau>,
    val alertes: List<Alerte>,
    val parTarif: List<Tarif> = emptyList()   // stock par tarif
) {
    companion object {
        @Throws(JSONException::class)
        fun de(o: JSONObject): TableauDeBord {
            // A missing versements_en_attente object is replaced by an empty one, so attenteNombre
            // and attenteMontant read as 0.
            val attente = o.optJSONObject("versements_en_attente") ?: JSONObject()
            // stock is read from tickets_en_stock, and any absent counter defaults to 0.
            return TableauDeBord(
                venduAujourdhui = o.optInt("vendu_aujourdhui"),
                ticketsVendusAujourdhui = o.optInt("tickets_vendus_aujourdhui"),
                encaisseAujourdhui = o.optInt("encaisse_aujourdhui"),
                aEncaisser = o.optInt("a_encaisser"),
                attenteNombre = attente.optInt("nombre"),
                attenteMontant = attente.optInt("montant"),
                stock = o.optInt("tickets_en_stock"),
                zones = o.tableau("zones").liste { ZoneTableau.de(it) },
                alertes = o.tableau("alertes").liste { Alerte.de(it) },
                parTarif = o.tableau("par_tarif").liste { Tarif.de(it) }
            )
        }
    }
}
