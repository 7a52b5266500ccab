/*
 * Builds the row content for the neon button. While chargement is true, a 20 dp spinner tinted
 * Neon.surCyan takes the place of both the icon and the text. Otherwise it shows an optional icon
 * and bold text at 16 sp, larger than the outlined variant's 14 sp.
 */
package org.galvetec.tickets.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.galvetec.tickets.ui.theme.Neon

/** Contenu du bouton néon : un indicateur pendant le chargement, sinon icône facultative et texte. */
internal fun boutonNeonContenu(
    chargement: Boolean,
    icone: ImageVector?,
    texte: String,
): @Composable RowScope.() -> Unit = {
    if (chargement) {
        // The spinner is 20 dp, the same size as the icon in the other branch.
        CircularProgressIndicator(Modifier.size(20.dp), Neon.surCyan, strokeWidth = 2.dp)
    } else {
        // The icon and the spacer are added together, so without an icon the text starts with no
        // gap.
        if (icone != null) {
            Icon(icone, null, Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(texte, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
