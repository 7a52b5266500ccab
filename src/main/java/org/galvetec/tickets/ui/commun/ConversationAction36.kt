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
 * Binds the arguments for conversationAction36 so it can serve as a one-argument callback taking a
 * LazyListScope.
 */
internal class ConversationAction36(
    private val messages: SnapshotStateList<Message>,
    private val titre: String,
    private val sousTitre: String,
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
        // The LazyListScope received at invocation goes last, after the captured fields in
        // constructor order.
        conversationAction36(
            messages,
            titre,
            sousTitre,
            lecteur,
            api,
            haptique,
            scope,
            liste,
            photoPleinEcran,
            reponseA,
            aSupprimer,
            target
        )
    }
}
