package org.galvetec.tickets.ui.theme

import androidx.compose.ui.graphics.Color

/** Palette néon sur fond sombre. */
object Neon {
    // Fonds (sombres)
    val fond = Color(0xFF070B19)          // fond général
    /**
     * Alpha 0x0B is 11/255, about 4% white over Fond. CarteForte's 0x14 is about 8%, and Bord's
     * 0x2E is about 18%.
     */
    val carte = Color(0x0BFFFFFF)         // cartes translucides
    val carteForte = Color(0x14FFFFFF)    // cartes accentuées
    val bord = Color(0x2E94A3FF)          // bordures discrètes
    val dialogue = Color(0xFF111833)      // surfaces (dialogues)

    // Textes
    val texte = Color(0xFFEEF2FF)
    val doux = Color(0xFFC7D0E6)
    val muet = Color(0xFF9AA6C2)

    // Accents
    val cyan = Color(0xFF22E5F5)          // action primaire
    val magenta = Color(0xFFE879F9)       // secondaire
    val vert = Color(0xFF34D399)
    val ambre = Color(0xFFFBBF24)
    val rouge = Color(0xFFFB7185)         // erreur

    // Texte sur accent
    val surCyan = Color(0xFF04131A)
}
