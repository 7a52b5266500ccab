/*
 * Turns a content-type function that takes an item into one that takes the index of an entry in
 * items.
 */
package org.galvetec.tickets.ui.admin

class ItemContentTypeLambda(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
