package org.galvetec.tickets.ui.commun

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
    private val photoPleinEcran: MutableState<Bitmap?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        itemsIndexed: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        var dirty: Int = changed
        // Bits 1-2 of changed describe itemsIndexed. When they are 0 the composer is asked: 4
        // means changed, 2 means unchanged.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(itemsIndexed)) 4 else 2)
        }
        // Bits 4-5 describe index in the same way: 32 means changed, 16 means unchanged.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip recomposition when neither the scope nor the index changed
        if (((dirty and 147) xor 146) != 0 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
            }
            // index must be within items, or get throws.
            val msg: Message = this.items.get(index)
            composer.startReplaceGroup(-137052620)
            val moi: Boolean = msg.de == this.moi
            val nom: String = this.nom
            val lecteur: Lecteur = this.lecteur
            val api: Api = this.api
            composer.startReplaceGroup(-697149997)
            // The reply callback is rebuilt when the message or the haptic instance changes, so it
            // never refers to an earlier message.
            val invalid: Boolean = composer.changed(msg) or composer.changedInstance(this.haptique)
            var rememberedValue: Any? = composer.rememberedValue()
            if (invalid || rememberedValue == Composer.Empty) {
                rememberedValue = ReponseAction(msg, this.haptique, this.reponseA)
                composer.updateRememberedValue(rememberedValue)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-697145470)
            val invalid2: Boolean = composer.changed(msg)
            var rememberedValue2: Any? = composer.rememberedValue()
            if (invalid2 || rememberedValue2 == Composer.Empty) {
                rememberedValue2 = SupprimerAction(msg, this.aSupprimer)
                composer.updateRememberedValue(rememberedValue2)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-697143299)
            // This callback does not depend on msg, so it survives a different message landing in
            // this slot.
            val invalid3: Boolean = composer.changedInstance(this.coroutineScope) or composer.changed(this.liste)
            var rememberedValue3: Any? = composer.rememberedValue()
            if (invalid3 || rememberedValue3 == Composer.Empty) {
                rememberedValue3 = MessagesAction(this.messages, this.coroutineScope, this.liste)
                composer.updateRememberedValue(rememberedValue3)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-697135606)
            val invalid4: Boolean = composer.changed(msg)
            var rememberedValue4: Any? = composer.rememberedValue()
            if (invalid4 || rememberedValue4 == Composer.Empty) {
                rememberedValue4 = PhotoAction(msg, this.photoPleinEcran)
                composer.updateRememberedValue(rememberedValue4)
            }
            composer.endReplaceGroup()
            // The casts rely on each action class implementing the matching function type. Passing
            // 0 makes Bulle check every argument itself.
            Bulle(
                msg, moi, nom, lecteur, api,
                rememberedValue as () -> Unit,
                rememberedValue2 as () -> Unit,
                rememberedValue3 as (Int) -> Unit,
                rememberedValue4 as () -> Unit,
                composer, 0
            )
            // Closes the group opened before msg was read. Start and end calls must stay paired on
            // every path.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
