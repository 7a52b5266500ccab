/*
 * Pairs a label with a text value and a colour, which defaults to Neon.texte.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.ui.graphics.Color
import org.galvetec.tickets.ui.theme.Neon

data class StatHud(
    val libelle: String,
    val valeur: String,
    val couleur: Color = Neon.texte,
)
