/*
 * Renders a price-group header in a lazy list, passing the price, a formatted duration label, the
 * group's lots and its colour.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.galvetec.tickets.data.Lot
import org.galvetec.tickets.ui.libelleDuree

@Composable
internal fun LazyItemScope.TarifItem(prix: Int, duree: String, groupe: List<Lot>, couleur: Color) {
    EnTeteTarif(prix, libelleDuree(duree), groupe, couleur)
}
