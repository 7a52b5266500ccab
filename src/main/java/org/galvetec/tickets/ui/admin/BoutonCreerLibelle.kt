package org.galvetec.tickets.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.galvetec.tickets.ui.theme.Neon

internal class BoutonCreerLibelle(
    private val envoi: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    fun androidx.compose.foundation.layout.RowScope.Contenu() {
        // Reads "Création…" while envoi is true, "Créer" otherwise.
        androidx.compose.material3.Text(
            if (envoi.value) "Création…" else "Créer",
            color = Neon.cyan,
            fontWeight = FontWeight.Bold,
        )
    }
}
