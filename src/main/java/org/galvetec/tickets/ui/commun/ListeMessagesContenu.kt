package org.galvetec.tickets.ui.commun

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback

import kotlinx.coroutines.CoroutineScope

import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Message

/**
 * Binds the arguments of the message list so it can serve as a one-argument callback taking a
 * LazyListScope: the content of the conversation's LazyColumn, one row per message.
 */
internal class ListeMessagesContenu(
    private val messages: SnapshotStateList<Message>,
    private val moi: String,
    private val nom: String,
    private val lecteur: Lecteur,
    private val api: Api,
    private val haptique: HapticFeedback,
    private val scope: CoroutineScope,
    private val liste: LazyListState,
    private val photoPleinEcran: MutableState<Int?>,
    private val reponseA: MutableState<Message?>,
    private val aSupprimer: MutableState<Message?>
) : Function1<LazyListScope, Unit> {
    override fun invoke(target: LazyListScope) {
        // itemsIndexed(messages, key = { _, m -> m.id }) written out: row i is messages[i], so a
        // message's index is also its index in the list state.
        val ligne = EcranConversationItem(
            messages,
            moi,
            nom,
            lecteur,
            api,
            haptique,
            scope,
            liste,
            reponseA,
            aSupprimer,
            messages,
            photoPleinEcran
        )
        target.items(
            messages.size,
            ConversationItemsIndexedKey({ _, m -> m.id }, messages),
            ConversationItemsIndexedContentType(messages)
        ) { index -> ligne(index) }
    }
}
