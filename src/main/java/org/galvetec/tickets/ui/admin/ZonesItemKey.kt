/*
 * Maps a list index to the key computed for that zone.
 */
package org.galvetec.tickets.ui.admin

import org.galvetec.tickets.data.Zone

internal class ZonesItemKey(
    private val key: (Zone) -> Any,
    private val items: List<Zone>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
