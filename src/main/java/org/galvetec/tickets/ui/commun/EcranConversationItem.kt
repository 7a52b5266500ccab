/*
 * Renders one message of a conversation list, chosen by index, as a Bulle wired to four action
 * objects. The constructor holds the whole list and the shared state holders. Each call reads one
 * item and checks whether its sender matches the current user. It then builds the actions, which
 * write the message into reponseA, aSupprimer or photoPleinEcran, or scroll the list.
 */
package org.galvetec.tickets.ui.commun

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Message

internal class EcranConversationItem(
    private val items: List<Message>,
    private val moi: String,
    private val nom: String,
    private val lecteur: Lecteur,
    private val api: Api,
    private val haptique: HapticFeedback,
    private val coroutineScope: CoroutineScope,
    private val liste: LazyListState,
    private val reponseA: MutableState<Message?>,
    private val aSupprimer: MutableState<Message?>,
    private val messages: SnapshotStateList<Message>,
    private val photoPleinEcran: MutableState<Int?>
) {
    @Composable
    operator fun invoke(
        index: Int,
    ) {
        // index must be within items, or the read throws.
        val msg: Message = items[index]
        val moi: Boolean = msg.de == this.moi
        // The actions are remembered so that recompositions reuse them, and their keys decide when
        // they are rebuilt: a different msg gives new ones.
        val repondre = remember(msg, haptique) {
            LongPressReponseAction(msg, haptique, reponseA)
        }
        val supprimer = remember(msg) {
            SupprimerMessageAction(msg, aSupprimer)
        }
        // This action is not keyed on msg because it works over the whole messages list, so only a
        // new scope or list state rebuilds it.
        val allerAuMessage = remember(coroutineScope, liste) {
            ScrollToMessageAction(messages, coroutineScope, liste)
        }
        val ouvrirPhoto = remember(msg) {
            PhotoPleinEcranAction(msg, photoPleinEcran)
        }
        Bulle(
            msg, moi, nom, lecteur, api,
            repondre,
            supprimer,
            allerAuMessage,
            ouvrirPhoto,
        )
    }
}
