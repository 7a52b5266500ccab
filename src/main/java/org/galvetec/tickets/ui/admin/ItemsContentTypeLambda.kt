package org.galvetec.tickets.ui.admin

// Type de contenu de l'élément à l'index i.
class ItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before contentType runs.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
