/*
 * Builds the row content for an outlined button: an optional icon, then the text in bold at 14 sp.
 * It returns a composable lambda on RowScope instead of drawing anything, so the caller passes it
 * in as the button's content.
 */
package org.galvetec.tickets.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Contenu du bouton à contour : icône facultative, puis le texte en gras. */
internal fun boutonContourContenu(
    icone: ImageVector?,
    texte: String,
): @Composable RowScope.() -> Unit = {
    if (icone != null) {
        // The icon has no content description, so the text alone labels the button for
        // accessibility.
        Icon(icone, null, Modifier.size(18.dp))
        // The 6 dp gap is added only when there is an icon, so a button with just text has no
        // leading space.
        Spacer(Modifier.width(6.dp))
    }
    Text(texte, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}
