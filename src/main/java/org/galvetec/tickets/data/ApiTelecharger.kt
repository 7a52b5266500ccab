/*
 * Binary counterpart of appelRequete: an authenticated GET on the IO dispatcher returning the
 * status and raw body bytes, empty when there is no body.
 */
package org.galvetec.tickets.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.galvetec.tickets.BuildConfig

/** Téléchargement binaire. */
suspend fun telechargerRequete(chemin: String, api: Api): Pair<Int, ByteArray> = withContext(Dispatchers.IO) {
    val req = Request.Builder().url(BuildConfig.API_URL + chemin).get()
    api.session.jeton?.let { req.header("Authorization", "Bearer $it") }
    // IOException maps to ApiException code 0, as for text calls.
    try {
        api.client.newCall(req.build()).execute().use { Pair(it.code, it.body?.bytes() ?: ByteArray(0)) }
    } catch (e: IOException) {
        throw ApiException("Pas de connexion au serveur. Vérifiez votre connexion internet.", 0)
    }
}
