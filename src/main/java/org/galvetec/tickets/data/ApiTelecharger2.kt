package org.galvetec.tickets.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Téléchargement binaire. */
suspend fun Api.telecharger(chemin: String): Pair<Int, ByteArray> = withContext(Dispatchers.IO) {
    val req = Request.Builder().url("https://api.billetterie.example$chemin").get()
    session.jeton?.let { req.header("Authorization", "Bearer $it") }
    try {
        // use closes the response, and a missing body gives an empty array. Status codes are
        // returned, not thrown.
        client.newCall(req.build()).execute().use { Pair(it.code, it.body?.bytes() ?: ByteArray(0)) }
    } catch (e: IOException) {
        throw ApiException("Pas de connexion au serveur. Vérifiez votre connexion internet.", 0)
    }
}
