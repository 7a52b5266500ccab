package org.galvetec.tickets.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun OrionTheme(content: @Composable () -> Unit) {
    // Roles not set here, such as tertiary, onSecondary or onError, keep darkColorScheme defaults
    // rather than Neon colours.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Neon.Cyan,
            onPrimary = Neon.SurCyan,
            secondary = Neon.Magenta,
            background = Neon.Fond,
            onBackground = Neon.Texte,
            surface = Neon.Dialogue,        // champs de saisie / menus
            onSurface = Neon.Texte,
            surfaceVariant = Color(0xFF141B33),
            onSurfaceVariant = Neon.Muet,
            error = Neon.Rouge,
            outline = Neon.Bord,
        ),
        content = content,
    )
}
