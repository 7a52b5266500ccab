package org.galvetec.tickets.ui.commun

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.galvetec.tickets.data.Message

internal class ScrollToMessageAction(
    private val messages: SnapshotStateList<Message>,
    private val scope: CoroutineScope,
    private val liste: LazyListState
) : Function1<Int, Unit> {
    // Scrolls the list to the message with the given id, if it is present.
    override fun invoke(id: Int) {
        // The first match wins. The result is -1 when the id is absent, so nothing scrolls.
        val index = messages.indexOfFirst { it.id == id }
        if (index >= 0) {
            // animateScrollToItem suspends, so invoke returns before scrolling finishes.
            scope.launch {
                liste.animateScrollToItem(index)
            }
        }
    }
}
