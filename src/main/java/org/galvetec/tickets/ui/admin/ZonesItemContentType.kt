/*
 * Maps a list index to the content type of the zone at that position.
 */
package org.galvetec.tickets.ui.admin

import org.galvetec.tickets.data.Zone

internal class ZonesItemContentType(
    private val contentType: (Zone) -> Any?,
    private val items: List<Zone>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
