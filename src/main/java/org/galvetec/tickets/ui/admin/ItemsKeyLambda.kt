package org.galvetec.tickets.ui.admin

// Clé de l'élément à l'index i.
class ItemsKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the item's key by index; i must lie within items.
     */
    override fun invoke(i: Int) = key(items[i])
}
