package org.galvetec.tickets.ui.admin

import org.galvetec.tickets.data.Zone

/**
 * Turns a list index into the content type of the zone there.
 */
internal class ZonesItemContentType(
    contentType: (Zone) -> Any?,
    items: List<Zone>,
) : (Int) -> Any? {
    private val contentType = contentType

    private val items = items

    override fun invoke(i: Int): Any? {
        return contentType(items.get(i))
    }
}
