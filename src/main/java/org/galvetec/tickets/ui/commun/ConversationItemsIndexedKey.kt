package org.galvetec.tickets.ui.commun

// Cle d'un element de la liste a partir de son index.
class ConversationItemsIndexedKey(
    private val key: (index: Int, item: ConversationUndatedItem) -> Any,
    private val items: List<ConversationUndatedItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The index must be within items, otherwise the list read throws.
        return key(index, items[index])
    }
}
