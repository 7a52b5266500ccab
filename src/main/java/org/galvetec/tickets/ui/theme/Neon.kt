package org.galvetec.tickets.ui.theme

import androidx.compose.ui.graphics.Color

/** Palette néon sur fond sombre. */
object Neon {
    // Fonds (sombres)
    val Fond = Color(0xFF070B19)          // fond général
    /**
     * Alpha 0x0B is 11/255, about 4% white over Fond. CarteForte's 0x14 is about 8%, and Bord's
     * 0x2E is about 18%.
     */
    val Carte = Color(0x0BFFFFFF)         // cartes translucides
    val CarteForte = Color(0x14FFFFFF)    // cartes accentuées
    val Bord = Color(0x2E94A3FF)          // bordures discrètes
    val Dialogue = Color(0xFF111833)      // surfaces (dialogues)

    // Textes
    val Texte = Color(0xFFEEF2FF)
    val Doux = Color(0xFFC7D0E6)
    val Muet = Color(0xFF9AA6C2)

    // Accents
    val Cyan = Color(0xFF22E5F5)          // action primaire
    val Magenta = Color(0xFFE879F9)       // secondaire
    val Vert = Color(0xFF34D399)
    val Ambre = Color(0xFFFBBF24)
    val Rouge = Color(0xFFFB7185)         // erreur

    // Texte sur accent
    val SurCyan = Color(0xFF04131A)
}
