package org.galvetec.tickets.ui.admin

// Valeur par défaut de items { } : aucun type de contenu.
object ItemsNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items get the same value.
     */
    override fun invoke(item: Any?): Any? = null
}
