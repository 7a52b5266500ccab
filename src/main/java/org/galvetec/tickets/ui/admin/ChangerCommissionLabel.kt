/*
 * Amber label for the commission save button that reads as in progress while envoi is true; the
 * RowScope receiver limits it to row content such as a button body.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import org.galvetec.tickets.ui.theme.Neon

@Composable
fun RowScope.ChangerCommissionLabel(envoi: MutableState<Boolean>) {
    Text(
        if (envoi.value) "Enregistrement…" else "Enregistrer",
        color = Neon.ambre, fontWeight = FontWeight.Bold
    )
}
