/*
 * Renders a create button's label in bold cyan, reading the shared envoi flag so the wording
 * switches to an in-progress form while a submission runs; declared on RowScope for button
 * content.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import org.galvetec.tickets.ui.theme.Neon

internal class BoutonCreerLibelle(
    private val envoi: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Contenu() {
        Text(
            if (envoi.value) "Création…" else "Créer",
            color = Neon.cyan,
            fontWeight = FontWeight.Bold,
        )
    }
}
