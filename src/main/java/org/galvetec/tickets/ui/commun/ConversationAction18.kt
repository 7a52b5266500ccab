package org.galvetec.tickets.ui.commun

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Message

/**
 * Holds the arguments for conversationAction18 so the call can be handed over as a no-argument
 * callback.
 */
internal class ConversationAction18(
    private val messages: SnapshotStateList<Message>,
    private val enregistreur: Enregistreur,
    private val context: Context,
    private val reponseA: MutableState<Message?>,
    private val reponseB: MutableState<Message?>,
    private val amplitude: MutableFloatState,
    private val duree: MutableFloatState,
    private val enEnregistrement: MutableState<Boolean>,
    private val api: Api,
    private val messageId: Int?,
    private val scope: CoroutineScope,
    private val aSupprimer: MutableState<Message?>,
    private val listeMessages: SnapshotStateList<Message>
) : Function0<Unit> {
    override fun invoke() {
        // Arguments keep constructor order. State holders are passed rather than their values, so
        // current values are read at invocation.
        conversationAction18(
            messages,
            enregistreur,
            context,
            reponseA,
            reponseB,
            amplitude,
            duree,
            enEnregistrement,
            api,
            messageId,
            scope,
            aSupprimer,
            listeMessages
        )
    }
}
