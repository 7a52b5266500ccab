package org.galvetec.tickets.ui.commun

import org.galvetec.tickets.data.Message

// Cle d'un element de la liste a partir de son index.
class ConversationItemsIndexedKey(
    private val key: (index: Int, item: Message) -> Any,
    private val items: List<Message>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The index must be within items, otherwise the list read throws.
        return key(index, items[index])
    }
}
