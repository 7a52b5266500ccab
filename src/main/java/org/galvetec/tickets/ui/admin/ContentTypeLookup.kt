/*
 * Turns a per-lot content-type function into an index-based lookup over a fixed lot list.
 */
package org.galvetec.tickets.ui.admin

import org.galvetec.tickets.data.Lot

internal class ContentTypeLookup(
    private val contentType: (Lot) -> Any?,
    private val items: List<Lot>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
