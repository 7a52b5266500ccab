/*
 * Uploads file bytes as a new lot for a seller and shows a message. On success it navigates to the
 * new lot's admin screen; on failure it sets erreur. envoi is true while the call runs.
 */
package org.galvetec.tickets.ui.admin

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Vendeur
import org.galvetec.tickets.ui.Ecran
import org.galvetec.tickets.ui.Navigateur
import org.galvetec.tickets.ui.message

internal suspend fun envoyerLot(
    api: Api,
    bs: ByteArray,
    vendeur: Vendeur,
    context: Context,
    nav: Navigateur,
    envoi: MutableState<Boolean>,
    nomFichier: MutableState<String>,
    erreur: MutableState<String?>,
) {
    envoi.value = true
    try {
        val (id, infos) = api.creerLot(bs, nomFichier.value, vendeur.id)
        // The API's infos text, when present, replaces the default confirmation.
        message(context, infos ?: "Lot envoyé à ${vendeur.nom}")
        nav.retour()
        nav.aller(Ecran.AdminLot(id))
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of being reported as a
        // send error.
        throw e
    } catch (e: Exception) {
        erreur.value = e.message ?: "Envoi impossible"
    } finally {
        // This always runs, so envoi goes back to false even after a failure or cancellation.
        envoi.value = false
    }
}
