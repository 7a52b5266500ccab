package org.galvetec.tickets.ui.commun

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Message

/**
 * Binds the arguments for envoyerTexte, including texte fixed at construction, as a no-argument
 * callback: the keyboard's send action of the message field.
 */
internal class EnvoyerTexteAction(
    private val texte: String,
    private val enReponseA: MutableState<Message?>,
    private val saisie: MutableState<String>,
    private val api: Api,
    private val vendeurId: Int?,
    private val scope: CoroutineScope,
    private val context: Context,
    private val envoiEnCours: MutableState<Boolean>,
    private val messages: SnapshotStateList<Message>
) : Function0<Unit> {
    override fun invoke() {
        // texte is captured as a String value, while the state holders are read when invoked.
        envoyerTexte(
            enReponseA,
            saisie,
            api,
            vendeurId,
            scope,
            context,
            envoiEnCours,
            messages,
            texte
        )
    }
}
