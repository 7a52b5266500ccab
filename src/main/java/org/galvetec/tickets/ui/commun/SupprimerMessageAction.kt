/*
 * Delete request for one message: only stores it in the shared aSupprimer state; this class
 * removes nothing itself.
 */
package org.galvetec.tickets.ui.commun

import androidx.compose.runtime.MutableState

import org.galvetec.tickets.data.Message

internal class SupprimerMessageAction(
    private val m: Message,
    private val aSupprimer: MutableState<Message?>
) : Function0<Unit> {
    override fun invoke() {
        aSupprimer.value = m
    }
}
