/*
 * Calls annuler on the wrapped recorder when the disposable effect ends.
 */
package org.galvetec.tickets.ui.commun

import androidx.compose.runtime.DisposableEffectResult

class ArretEnregistreur(private val enregistreur: Enregistreur) : DisposableEffectResult {
    override fun dispose() {
        enregistreur.annuler()
    }
}
