/*
 * Submits a new vendeur to the Api from the form states, showing progress through envoi and
 * failures through erreur, and hands the created vendeur and the returned string to surCree.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Vendeur
import org.galvetec.tickets.data.Zone

internal class CreerVendeurAction(
    private val api: Api,
    private val zone: Zone,
    private val surCree: (Vendeur, String) -> Unit,
    private val envoi: MutableState<Boolean>,
    private val erreur: MutableState<String?>,
    private val nom: MutableState<String>,
    private val telephone: MutableState<String>,
    private val garde: MutableState<String>,
    private val sur: MutableState<String>,
) {
    suspend fun invoke() {
        // The previous error is cleared before each attempt so an old message does not stay
        // visible during a retry.
        envoi.value = true; erreur.value = null
        try {
            // Name and phone are trimmed first; when pourcentage returns null the request sends
            // 0.0.
            val res = api.creerVendeur(
                nom.value.trim(), telephone.value.trim(), zone.id, pourcentage(garde.value, sur.value) ?: 0.0,
            )
            surCree(res.first, res.second)
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { erreur.value = e.message ?: "Création impossible" }
        finally { envoi.value = false }
    }
}
