/*
 * Runs one HTTP call on the IO dispatcher against BuildConfig.API_URL plus the path and returns
 * the status with the body text, leaving status checks to callers.
 */
package org.galvetec.tickets.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.galvetec.tickets.BuildConfig

/** Appel API générique. */
suspend fun appelRequete(chemin: String, api: Api, methode: String, corps: RequestBody?): Pair<Int, String> =
    withContext(Dispatchers.IO) {
        val req = Request.Builder().url(BuildConfig.API_URL + chemin)
        api.session.jeton?.let { req.header("Authorization", "Bearer $it") }
        // A null corps becomes an empty body because OkHttp rejects POST or PUT without one.
        when (methode) {
            "GET" -> req.get()
            else -> req.method(methode, corps ?: ByteArray(0).toRequestBody())
        }
        // Network failures surface as ApiException with code 0.
        try {
            api.client.newCall(req.build()).execute().use { Pair(it.code, it.body?.string() ?: "") }
        } catch (e: IOException) {
            throw ApiException("Pas de connexion au serveur. Vérifiez votre connexion internet.", 0)
        }
    }
