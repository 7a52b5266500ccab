/*
 * Reads a user-chosen file on the IO dispatcher, stores its bytes and name, then asks the API for
 * a lot preview. Progress, errors and results go out through shared Compose state, and executer
 * must run inside a coroutine.
 */
package org.galvetec.tickets.ui.admin

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Apercu

/**
 * Lecture du fichier (IO hors thread UI) puis aperçu du lot.
 */
internal class ChargementPdf(
    private val api: Api,
    private val lecture: MutableState<Boolean>,
    private val erreur: MutableState<String?>,
    private val apercu: MutableState<Apercu?>,
    private val context: Context,
    private val uri: Uri,
    private val octets: MutableState<ByteArray?>,
    private val nomFichier: MutableState<String>,
) {
    suspend fun executer() {
        // Clearing the error and preview first keeps stale results from showing during a reload.
        lecture.value = true
        erreur.value = null
        apercu.value = null
        try {
            val (data, nom) = withContext(Dispatchers.IO) { lireFichier(context, uri) }
            octets.value = data
            nomFichier.value = nom
            apercu.value = api.apercuLot(data, nom)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            octets.value = null
            erreur.value = e.message ?: "Lecture impossible"
        } finally {
            lecture.value = false
        }
    }
}
