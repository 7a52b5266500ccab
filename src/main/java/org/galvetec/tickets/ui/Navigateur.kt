package org.galvetec.tickets.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import org.galvetec.tickets.data.Compteurs

/**
 * Navigateur par pile pour l'UI. Volontairement minimal : une liste
 * d'écrans + positions courantes.
 */
class Navigateur(initial: Ecran) {

    /**
     * Never empty: it starts with initial, retour keeps the root, and remplacer adds right after
     * clearing, so the last() in courant does not throw.
     */
    val pile: SnapshotStateList<Ecran> = mutableStateListOf(initial)

    val courant: Ecran get() = pile.last()

    /** [remplacer] : remplace intégralement la pile. */
    fun remplacer(e: Ecran) {
        pile.clear()
        pile.add(e)
    }

    fun aller(e: Ecran) {
        pile.add(e)
    }

    /** Dépile l'écran courant, sauf s'il est la racine. */
    fun retour() {
        // On the root screen, back is ignored rather than emptying the stack.
        if (pile.size > 1) {
            pile.removeAt(pile.lastIndex)
        }
    }

    /** Onglet courant, stocké hors pile. */
    var ongletAdmin by mutableIntStateOf(0)
    var compteurs by mutableStateOf(Compteurs())
}
