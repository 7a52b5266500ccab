/*
 * Renders the confirm button of the dialog that withdraws a lot's tickets. A click clears the
 * dialog state first, then calls retirerLot in the given coroutine scope.
 */
package org.galvetec.tickets.ui.admin

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.DetailLot
import org.galvetec.tickets.data.Lot
import org.galvetec.tickets.ui.Chargeur

@Composable
internal fun EcranDetailLotConfirmButton(
    scope: CoroutineScope,
    api: Api,
    lot: Lot,
    context: Context,
    chargeur: Chargeur<DetailLot>,
    dialogue: MutableState<String?>,
) {
    TextButton(
        onClick = {
            dialogue.value = null
            scope.launch {
                // The dialog is already closed when this runs, so a failure shows up only through
                // retirerLot's own message. The launch is needed because onClick cannot call a
                // suspend function.
                retirerLot(
                    api = api,
                    lot = lot,
                    context = context,
                    chargeur = chargeur,
                )
            }
        },
        content = { Text("Retirer") },
    )
}
