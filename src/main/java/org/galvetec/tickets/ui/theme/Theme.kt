/*
 * Wraps the given content in a Material 3 dark color scheme filled from the Neon palette, so
 * composables inside it read these colors through MaterialTheme.colorScheme.
 */
package org.galvetec.tickets.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun OrionTheme(content: @Composable () -> Unit) {
    // Roles not listed here keep the darkColorScheme defaults; surfaceVariant is the only role set
    // from a literal color rather than from Neon.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Neon.cyan,
            onPrimary = Neon.surCyan,
            secondary = Neon.magenta,
            background = Neon.fond,
            onBackground = Neon.texte,
            surface = Neon.dialogue,        // champs de saisie / menus
            onSurface = Neon.texte,
            surfaceVariant = Color(0xFF141B33),
            onSurfaceVariant = Neon.muet,
            error = Neon.rouge,
            outline = Neon.bord,
        ),
        content = content,
    )
}
