/*
 * Long-press on a message row: sets it as the reply target and gives haptic feedback.
 */
package org.galvetec.tickets.ui.commun

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import org.galvetec.tickets.data.Message

internal class LongPressReponseAction(
    private val m: Message,
    private val haptique: HapticFeedback,
    private val reponseA: MutableState<Message?>
) : Function0<Unit> {
    override fun invoke() {
        // Deleted messages are skipped: no reply target is set and there is no vibration.
        if (!m.supprime) {
            reponseA.value = m
            haptique.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }
}
