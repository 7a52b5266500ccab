package org.galvetec.tickets.ui.admin

import org.galvetec.tickets.data.Zone

/**
 * Turns a list index into the key of the zone at that index.
 */
internal class ZonesItemKey(
    key: (Zone) -> Any,
    items: List<Zone>,
) : (Int) -> Any {
    private val key = key

    private val items = items

    override fun invoke(i: Int): Any {
        return key(items.get(i))
    }
}
