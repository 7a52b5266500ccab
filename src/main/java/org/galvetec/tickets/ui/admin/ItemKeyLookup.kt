/*
 * Turns a per-lot key function into an index-based key lookup over the given lots.
 */
package org.galvetec.tickets.ui.admin

import org.galvetec.tickets.data.Lot

internal class ItemKeyLookup(
    private val key: (Lot) -> Any,
    private val items: List<Lot>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
