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

/**
 * Content lambda for one itemsIndexed row. It holds the message list and the shared screen state
 * that the row's callbacks write to.
 */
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
        // index must be within items, or get throws.
        val msg: Message = this.items.get(index)
        val moi: Boolean = msg.de == this.moi
        val nom: String = this.nom
        val lecteur: Lecteur = this.lecteur
        val api: Api = this.api
        // The reply callback is rebuilt when the message or the haptic instance changes, so it
        // never refers to an earlier message.
        val rememberedValue = remember(msg, this.haptique) {
            LongPressReponseAction(msg, this.haptique, this.reponseA)
        }
        val rememberedValue2 = remember(msg) {
            SupprimerMessageAction(msg, this.aSupprimer)
        }
        // This callback does not depend on msg, so it survives a different message landing in
        // this slot.
        val rememberedValue3 = remember(this.coroutineScope, this.liste) {
            ScrollToMessageAction(this.messages, this.coroutineScope, this.liste)
        }
        val rememberedValue4 = remember(msg) {
            PhotoPleinEcranAction(msg, this.photoPleinEcran)
        }
        Bulle(
            msg, moi, nom, lecteur, api,
            rememberedValue,
            rememberedValue2,
            rememberedValue3,
            rememberedValue4,
        )
    }
}
