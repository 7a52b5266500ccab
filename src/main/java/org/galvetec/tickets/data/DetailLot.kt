/*
 * Parses a lot's detail: the same JSON object feeds Lot.de, while the last sync time and the
 * ticket array are read beside it.
 */
package org.galvetec.tickets.data

import org.json.JSONObject

/** Détail d'un lot = le lot + ses tickets. */
data class DetailLot(
    val lot: Lot,
    val derniereSynchro: String?,
    val tickets: List<TicketLot>
) {
    companion object {
        fun de(o: JSONObject) = DetailLot(
            Lot.de(o),
            o.texteOuNull("derniere_synchro"),
            o.tableau("tickets").liste(TicketLot::de)
        )
    }
}
