/*
 * Renders a text button that closes the dialog by setting the shared dialog state to null, and
 * does nothing else.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun EcranDetailLotCancelButton(dialogue: MutableState<String?>) {
    TextButton(
        onClick = { dialogue.value = null },
        content = { Text("Annuler") },
    )
}
