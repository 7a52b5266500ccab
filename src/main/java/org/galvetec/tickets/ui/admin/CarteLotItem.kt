/*
 * Shows one lot card in a lazy list, and a click opens that lot's admin screen.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.galvetec.tickets.data.Lot
import org.galvetec.tickets.ui.Ecran
import org.galvetec.tickets.ui.Navigateur

@Composable
internal fun LazyItemScope.CarteLotItem(items: List<Lot>, index: Int, couleur: Color, nav: Navigateur) {
    // index must fall within items, or the lookup throws.
    val lot = items[index]
    CarteLot(lot, couleur) { nav.aller(Ecran.AdminLot(lot.id)) }
}
