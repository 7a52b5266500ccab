package org.galvetec.tickets.ui.commun

import org.galvetec.tickets.data.Message

// Type de contenu d'un element de la liste : aucun.
class ConversationItemsIndexedContentType(
    private val items: List<Message>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is still read, so an out-of-range index throws. Every item reports null.
        items[index]
        return null
    }
}
