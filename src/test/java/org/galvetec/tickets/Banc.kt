package org.galvetec.tickets

import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.Socket
import java.net.URI
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.galvetec.tickets.data.Session
import org.json.JSONArray
import org.json.JSONObject

/**
 * Test bench: starts the server of stubs/serveur on the port of BuildConfig.API_URL (unless one
 * already listens there) and sets up its state over HTTP, as the admin's and sellers' other phones
 * would. Each test signs up its own admin, so tests share nothing.
 */
object Banc {
    private val url = URI(BuildConfig.API_URL)
    private val client = OkHttpClient()
    private val numero = AtomicInteger((System.currentTimeMillis() / 1000 % 1_000_000).toInt() * 10)

    init {
        check(url.port != -1) { "Lancer les tests avec -Dapi.url=http://127.0.0.1:8787 (BuildConfig.API_URL est ${url}, sans port)" }
        if (!ecoute()) {
            val jar = File("stubs/serveur/target/serveur.jar").absolutePath
            val java = System.getProperty("java.home") + "/bin/java"
            val processus = ProcessBuilder(java, "-Dport=${url.port}", "-jar", jar)
                .redirectErrorStream(true).redirectOutput(File(File(jar).parentFile, "serveur.log")).start()
            Runtime.getRuntime().addShutdownHook(Thread { processus.destroy() })
            val fin = System.currentTimeMillis() + 30_000
            while (!ecoute()) {
                check(processus.isAlive && System.currentTimeMillis() < fin) { "Le serveur de stubs/ ne démarre pas (stubs/serveur/target/serveur.log)" }
                Thread.sleep(100)
            }
        }
    }

    /** Makes sure the server runs (the first use of Banc starts it). */
    fun demarrer() {}

    private fun ecoute() = try { Socket(url.host, url.port).close(); true } catch (e: Exception) { false }

    /** A phone number no other test uses. */
    fun telephone() = "07" + numero.incrementAndGet().toString().padStart(8, '0')

    /** Calls the server; returns the body (JSON text), or fails with the server's error. */
    fun appel(methode: String, chemin: String, jeton: String? = null, corps: Any? = null): String {
        val contenu: RequestBody? = when (corps) {
            null -> if (methode == "GET") null else ByteArray(0).toRequestBody()
            is RequestBody -> corps
            else -> corps.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        }
        val req = Request.Builder().url(BuildConfig.API_URL + chemin).method(methode, contenu)
        jeton?.let { req.header("Authorization", "Bearer $it") }
        client.newCall(req.build()).execute().use {
            val texte = it.body!!.string()
            check(it.isSuccessful) { "$methode $chemin : ${it.code} $texte" }
            return texte
        }
    }

    fun objet(methode: String, chemin: String, jeton: String? = null, corps: Any? = null) = JSONObject(appel(methode, chemin, jeton, corps))
    fun tableau(chemin: String, jeton: String) = liste(JSONArray(appel("GET", chemin, jeton)))

    /** The objects of a JSON array. */
    fun liste(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }

    class Compte(val jeton: String, val telephone: String, val secret: String, val nom: String, val role: String, val id: Int = 0)

    fun admin(nom: String = "Awa Admin"): Compte {
        val tel = telephone()
        val r = objet("POST", "/api/auth/inscription", corps = JSONObject().put("nom", nom).put("telephone", tel)
            .put("mot_de_passe", "secret1").put("confirmation", "secret1"))
        return Compte(r.getString("jeton"), tel, "secret1", nom, "admin")
    }

    fun zone(admin: Compte, nom: String = "Plateau"): Int =
        objet("POST", "/api/admin/zones", admin.jeton, JSONObject().put("nom", nom)).getJSONObject("zone").getInt("id")

    /** Creates a seller in the zone (a new one, "Plateau", by default) and logs them in with the PIN the server gave. */
    fun vendeur(admin: Compte, zoneId: Int = zone(admin), nom: String = "Koffi Vendeur", pct: Double = 0.0): Compte {
        val tel = telephone()
        val r = objet("POST", "/api/admin/vendeurs", admin.jeton, JSONObject().put("nom", nom).put("telephone", tel)
            .put("zone_id", zoneId).put("commission_pct", pct))
        val pin = r.getString("pin")
        val jeton = objet("POST", "/api/auth/vendeur", corps = JSONObject().put("telephone", tel).put("pin", pin)).getString("jeton")
        return Compte(jeton, tel, pin, nom, "vendeur", r.getJSONObject("vendeur").getInt("id"))
    }

    fun pdf(nom: String): ByteArray = Banc::class.java.getResourceAsStream("/lots/$nom")!!.readBytes()

    /** Imports a lot from a fixture PDF (src/test/resources/lots) for the seller; returns its id. */
    fun lot(admin: Compte, vendeur: Compte, fichier: String = "lot-500-1h.pdf"): Int {
        val corps = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("fichier", fichier, pdf(fichier).toRequestBody("application/pdf".toMediaType()))
            .addFormDataPart("vendeur_id", vendeur.id.toString()).build()
        return objet("POST", "/api/admin/lots", admin.jeton, corps).getJSONObject("lot").getInt("id")
    }

    /** The seller's available tickets (id, code...). */
    fun disponibles(vendeur: Compte) = tableau("/api/vendeur/tickets?statut=disponible", vendeur.jeton)

    /** Records the sale of the seller's first [n] available tickets (or of the one with [code]), as the router would when clients connect. */
    fun vendre(vendeur: Compte, n: Int = 1, code: String? = null) {
        val t = disponibles(vendeur)
        for (ticket in if (code == null) t.subList(0, n) else listOf(t.first { it.getString("code") == code })) {
            objet("POST", "/api/vendeur/tickets/${ticket.getInt("id")}/vendu", vendeur.jeton)
        }
    }

    /** A new admin's seller (zone "Plateau", commission [pct] %) who got a lot of ten 500 F tickets and sold [n]: (admin, seller). */
    fun ventes(n: Int, pct: Double = 0.0): Pair<Compte, Compte> {
        val admin = admin()
        val vendeur = vendeur(admin, pct = pct)
        lot(admin, vendeur)
        vendre(vendeur, n)
        return admin to vendeur
    }

    /** The seller declares a cash payment. */
    fun declarer(vendeur: Compte, montant: Int) =
        objet("POST", "/api/vendeur/versements", vendeur.jeton, JSONObject().put("montant", montant).put("mode", "especes"))

    /** Posts a chat message: an admin's in [vendeur]'s thread, a seller's to their admin; returns its id. */
    fun ecrire(de: Compte, texte: String, vendeur: Compte = de, reponseA: Int? = null): Int {
        val corps = JSONObject().put("texte", texte).apply { reponseA?.let { put("reponse_a", it) } }
        val chemin = if (de.role == "admin") "/api/admin/conversations/${vendeur.id}" else "/api/vendeur/messages"
        return objet("POST", chemin, de.jeton, corps).getInt("id")
    }

    /** Opens the app's session as this account, before MainActivity starts. */
    fun session(compte: Compte) {
        val s = Session(ApplicationProvider.getApplicationContext())
        s.jeton = compte.jeton; s.role = compte.role; s.nom = compte.nom; s.telephone = compte.telephone
    }
}
