/*
 * Click handler for one message: writes that message's id into the shared photoPleinEcran state,
 * replacing any earlier id.
 */
package org.galvetec.tickets.ui.commun

import androidx.compose.runtime.MutableState

import org.galvetec.tickets.data.Message

internal class PhotoPleinEcranAction(
    private val m: Message,
    private val photoPleinEcran: MutableState<Int?>
) : Function0<Unit> {
    override fun invoke() {
        photoPleinEcran.value = m.id
    }
}
