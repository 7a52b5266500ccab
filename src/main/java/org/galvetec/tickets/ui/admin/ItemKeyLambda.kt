/*
 * Turns a key function that takes an item into one that takes an index into items.
 */
package org.galvetec.tickets.ui.admin

class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
