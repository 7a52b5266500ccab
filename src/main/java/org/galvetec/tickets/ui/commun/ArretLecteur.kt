/*
 * Calls arreter on the wrapped Lecteur when the disposable effect ends.
 */
package org.galvetec.tickets.ui.commun

import androidx.compose.runtime.DisposableEffectResult

class ArretLecteur(private val lecteur: Lecteur) : DisposableEffectResult {
    override fun dispose() {
        lecteur.arreter()
    }
}
