/*
 * Content-type function that returns null for every item, shared through one instance.
 */
package org.galvetec.tickets.ui.admin

internal class ZonesNullContentType private constructor() : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
    companion object {
        val instance = ZonesNullContentType()
    }
}
