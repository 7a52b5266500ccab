/*
 * Adapts a list of TicketLot into lazy-grid item content that draws the entry at each index with
 * CaseTicket.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import org.galvetec.tickets.data.TicketLot

class ItemContentLambda(private val items: List<TicketLot>) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val lot = items[index]

        CaseTicket(
            lot = lot,
        )
    }
}
