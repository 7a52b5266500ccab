package org.galvetec.tickets.ui.commun

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Message

/**
 * Holds the arguments for terminerVocal so the call can be handed over as a no-argument
 * callback.
 * Send button of the locked recording bar: stops the recording and sends it.
 */
internal class EnvoyerVocalAction(
    private val niveaux: SnapshotStateList<Float>,
    private val enregistreur: Enregistreur,
    private val context: Context,
    private val micro: MutableState<Micro>,
    private val pauseVocal: MutableState<Boolean>,
    private val glisseX: MutableFloatState,
    private val glisseY: MutableFloatState,
    private val enReponseA: MutableState<Message?>,
    private val api: Api,
    private val vendeurId: Int?,
    private val scope: CoroutineScope,
    private val envoiEnCours: MutableState<Boolean>,
    private val listeMessages: SnapshotStateList<Message>
) : Function0<Unit> {
    override fun invoke() {
        // Arguments keep constructor order. State holders are passed rather than their values, so
        // current values are read at invocation.
        terminerVocal(
            niveaux,
            enregistreur,
            context,
            micro,
            pauseVocal,
            glisseX,
            glisseY,
            enReponseA,
            api,
            vendeurId,
            scope,
            envoiEnCours,
            listeMessages,
            envoyer = true
        )
    }
}
