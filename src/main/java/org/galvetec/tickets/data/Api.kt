/*
 * Wraps a single OkHttpClient and a Session to call the ticket server for both the admin and
 * seller screens. Each public suspend method builds a path and an optional JSON or multipart body.
 * It sends these through appel, which returns text, or telecharger, which returns raw bytes, then
 * parses the reply with the model types' `de` factories or reads single fields. Both helpers run
 * the request on Dispatchers.IO. They turn any non-2xx status into an ApiException carrying the
 * server's "erreur" text, and they fire surSessionExpiree on a 401 while the session still holds a
 * token.
 */
package org.galvetec.tickets.data

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Client HTTP de l'API, commun au vendeur et à l'admin. */
class Api(internal val session: Session) {

    /**
     * Set by the caller and invoked by appel and telecharger on a 401 when session.jeton is
     * non-null, just before the ApiException is thrown. Because withContext has already returned,
     * it runs in the caller's coroutine context, not on the IO dispatcher.
     */
    var surSessionExpiree: (() -> Unit)? = null

    /**
     * Connections give up after 15 s, while reads and writes get 60 s each, leaving time for PDF,
     * photo and audio uploads and downloads.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Used only by json(), so every JSON body is sent as UTF-8.
     */
    private val typeJson = "application/json; charset=utf-8".toMediaType()

    private suspend fun appel(methode: String, chemin: String, corps: RequestBody? = null): String {
        // The blocking request runs on Dispatchers.IO. The status check and message extraction
        // below run back on the caller's context.
        val (code, texte) = withContext(Dispatchers.IO) {
            appelRequete(chemin, this@Api, methode, corps)
        }
        // Any status outside 200..299 becomes an exception, so callers only ever receive a
        // successful body.
        if (code !in 200..299) {
            // A body {"erreur":"PIN invalide"} gives "PIN invalide". A JSON body without that key,
            // or a non-JSON body such as an HTML page, gives "Erreur 500" for a 500.
            val msg = try { JSONObject(texte).optString("erreur", "Erreur $code") } catch (_: Exception) { "Erreur $code" }
            // A 401 without a token (a failed login, for example) only throws and leaves the
            // expiry callback untouched.
            if (code == 401 && session.jeton != null) surSessionExpiree?.invoke()
            // 404 « Not Found » : le serveur n'a pas cette fonction
            if (code == 404 && msg.equals("Not Found", ignoreCase = true))
                // The message is "Not Found" only when the JSON "erreur" field says so, ignoring
                // case; a non-JSON 404 yields "Erreur 404" and falls through to the generic throw
                // with the same code.
                throw ApiException("Fonction absente du serveur : mettez le serveur à jour.", code)
            throw ApiException(msg, code)
        }
        return texte
    }

    // ---- Compteurs ----------------------------------------------------------

    suspend fun compteurs(actif: Boolean = false): Compteurs =
        Compteurs.de(JSONObject(appel("GET", "/api/compteurs" + if (actif) "?actif=1" else "")))

    // ---- Chat : admin ↔ vendeur / vendeur ↔ admin ---------------------------
    // vendeurId != null : admin dans la conversation de ce vendeur ;
    // null : vendeur dans sa propre conversation avec l'admin.

    /** Conversations de l'admin. */
    suspend fun conversations(): List<Conversation> =
        JSONArray(appel("GET", "/api/admin/conversations")).liste { Conversation.de(it) }

    /**
     * A non-null id selects the admin's view of that seller's thread, and null selects the
     * seller's own thread; every chat send and fetch goes through this choice.
     */
    private fun cheminChat(vendeurId: Int?) =
        if (vendeurId != null) "/api/admin/conversations/$vendeurId" else "/api/vendeur/messages"

    /** Fil de la conversation, à partir de `apres`. */
    suspend fun fil(vendeurId: Int?, apres: Int): Fil =
        Fil.de(JSONObject(appel("GET", cheminChat(vendeurId) + "?apres=$apres")))

    /**
     * "type" and "reponse_a" are added only when requested, so a plain message sends just
     * {"texte": ...}.
     */
    suspend fun envoyerTexte(vendeurId: Int?, texte: String, alerte: Boolean = false, reponseA: Int? = null): Message {
        val o = JSONObject().put("texte", texte)
        if (alerte) o.put("type", "alerte")
        if (reponseA != null) o.put("reponse_a", reponseA)
        return Message.de(JSONObject(appel("POST", cheminChat(vendeurId), json(o))))
    }

    /**
     * Extra text fields are added before the file part, so they come first in the multipart body.
     */
    private fun formulaire(champ: String, nom: String, octets: ByteArray, mime: String,
                           extra: Map<String, String>): RequestBody {
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
        extra.forEach { (k, v) -> b.addFormDataPart(k, v) }
        b.addFormDataPart(champ, nom, octets.toRequestBody(mime.toMediaType()))
        return b.build()
    }

    /** Vocal (m4a) en multipart. onde facultative. */
    suspend fun envoyerVocal(vendeurId: Int?, fichier: File, dureeSecondes: Int,
                             reponseA: Int? = null, onde: String = ""): Message {
        // Multipart fields are strings, so a 7-second clip sends duree "7".
        val extra = mutableMapOf("duree" to dureeSecondes.toString())
        if (reponseA != null) extra["reponse_a"] = reponseA.toString()
        // An empty waveform string is left out entirely rather than sent as an empty field.
        if (onde.isNotEmpty()) extra["onde"] = onde
        // The whole recording is read into memory and sent under the fixed name vocal.m4a as
        // audio/mp4.
        return Message.de(JSONObject(appel("POST", cheminChat(vendeurId),
            formulaire("audio", "vocal.m4a", fichier.readBytes(), "audio/mp4", extra))))
    }

    /** Photo (JPEG) avec légende facultative. */
    suspend fun envoyerPhoto(vendeurId: Int?, jpeg: ByteArray, legende: String,
                             reponseA: Int? = null): Message {
        val extra = mutableMapOf<String, String>()
        // A blank caption, such as one made only of spaces, is omitted.
        if (legende.isNotBlank()) extra["texte"] = legende
        if (reponseA != null) extra["reponse_a"] = reponseA.toString()
        return Message.de(JSONObject(appel("POST", cheminChat(vendeurId),
            formulaire("photo", "photo.jpg", jpeg, "image/jpeg", extra))))
    }

    /** Diffusion (admin). Avec photo : multipart. Sans : JSON.
     *  Retourne le nombre d'envois. */
    suspend fun diffuser(texte: String, zoneId: Int?, photo: ByteArray? = null): Int {
        // The photo decides the encoding. Multipart drops a blank text, but the JSON branch always
        // sends "texte", even when empty.
        val corps = if (photo != null) {
            val extra = mutableMapOf<String, String>()
            if (texte.isNotBlank()) extra["texte"] = texte
            if (zoneId != null) extra["zone_id"] = zoneId.toString()
            formulaire("photo", "photo.jpg", photo, "image/jpeg", extra)
        } else {
            val o = JSONObject().put("texte", texte)
            if (zoneId != null) o.put("zone_id", zoneId)
            json(o)
        }
        // optInt returns 0 when "envoyes" is missing.
        return JSONObject(appel("POST", "/api/admin/diffusion", corps)).optInt("envoyes")
    }

    suspend fun supprimerMessage(id: Int) {
        appel("DELETE", "/api/messages/$id")
    }

    /** Audio d'un message : octets m4a. */
    suspend fun audio(messageId: Int): ByteArray = telecharger("/api/messages/$messageId/audio")

    suspend fun photo(messageId: Int): ByteArray = telecharger("/api/messages/$messageId/photo")

    /** Téléchargement binaire (audio/photo) : erreurs comme [appel], corps brut. */
    private suspend fun telecharger(chemin: String): ByteArray {
        // telechargerRequete hands back the status code with the body bytes, which serve as either
        // the file or the error text.
        val (code, octets) = withContext(Dispatchers.IO) { telechargerRequete(chemin, this@Api) }
        if (code !in 200..299) {
            // The error body is decoded with the platform default charset before looking for
            // "erreur".
            val msg = try { JSONObject(String(octets)).optString("erreur", "Erreur $code") }
                      catch (_: Exception) { "Erreur $code" }
            if (code == 401 && session.jeton != null) surSessionExpiree?.invoke()
            // Unlike appel, a 404 gets no special wording here.
            throw ApiException(msg, code)
        }
        return octets
    }

    // ---- Connexion (publics) ------------------------------------------------

    private fun json(o: JSONObject): RequestBody = o.toString().toRequestBody(typeJson)

    /**
     * The PDF goes under the field "fichier" and comes before the extra fields, the reverse of
     * formulaire's ordering.
     */
    private fun pdf(octets: ByteArray, nomFichier: String, champs: Map<String, String>): RequestBody {
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("fichier", nomFichier, octets.toRequestBody("application/pdf".toMediaType()))
        champs.forEach { (k, v) -> b.addFormDataPart(k, v) }
        return b.build()
    }

    /** role : "vendeur" (PIN) ou "admin" (mot de passe). Retourne jeton + nom. */
    suspend fun connexion(role: String, telephone: String, secret: String): Pair<String, String> {
        val o = JSONObject().put("telephone", telephone)
        // "admin" sends the secret as mot_de_passe, and any other role sends it as pin. The role
        // also names the endpoint and the response object, so "vendeur" posts to /api/auth/vendeur
        // and reads vendeur.nom.
        o.put(if (role == "admin") "mot_de_passe" else "pin", secret)
        val r = JSONObject(appel("POST", "/api/auth/$role", json(o)))
        // getString throws if "jeton" is missing. The name becomes "" when the role object or its
        // "nom" is absent.
        return r.getString("jeton") to r.optJSONObject(role)?.optString("nom", "").orEmpty()
    }

    /** Création d'un compte admin. Retourne jeton + nom (retombe sur `nom` si absent). */
    suspend fun inscription(nom: String, telephone: String, motDePasse: String,
                            confirmation: String): Pair<String, String> {
        val o = JSONObject().put("nom", nom).put("telephone", telephone)
            .put("mot_de_passe", motDePasse).put("confirmation", confirmation)
        val r = JSONObject(appel("POST", "/api/auth/inscription", json(o)))
        return r.getString("jeton") to (r.optJSONObject("admin")?.optString("nom") ?: nom)
    }

    // ---- Admin --------------------------------------------------------------

    suspend fun tableauDeBord(): TableauDeBord =
        TableauDeBord.de(JSONObject(appel("GET", "/api/admin/tableau-de-bord")))

    suspend fun zones(): List<Zone> =
        JSONArray(appel("GET", "/api/admin/zones")).liste { Zone.de(it) }

    /** Crée une zone : retourne la zone + son script. */
    suspend fun creerZone(nom: String): Pair<Zone, String> {
        // Both "zone" and "script" must be present, or a JSONException is thrown after the zone
        // was already created on the server.
        val r = JSONObject(appel("POST", "/api/admin/zones", json(JSONObject().put("nom", nom))))
        return Zone.de(r.getJSONObject("zone")) to r.getString("script")
    }

    /**
     * Posts with no body and returns only the new script text.
     */
    suspend fun nouveauScript(zoneId: Int): String =
        JSONObject(appel("POST", "/api/admin/zones/$zoneId/nouvelle-cle")).getString("script")

    suspend fun vendeurs(): List<Vendeur> =
        JSONArray(appel("GET", "/api/admin/vendeurs")).liste { Vendeur.de(it) }

    /**
     * Returns the created seller together with the PIN from the same response.
     */
    suspend fun creerVendeur(nom: String, telephone: String, zoneId: Int,
                             commissionPct: Double = 0.0): Pair<Vendeur, String> {
        val o = JSONObject().put("nom", nom).put("telephone", telephone)
            .put("zone_id", zoneId).put("commission_pct", commissionPct)
        val r = JSONObject(appel("POST", "/api/admin/vendeurs", json(o)))
        return Vendeur.de(r.getJSONObject("vendeur")) to r.getString("pin")
    }

    /**
     * Sends only commission_pct to the same PATCH endpoint that modifierVendeur and bloquerVendeur
     * use, so other fields stay as they are.
     */
    suspend fun changerCommission(id: Int, pct: Double) {
        appel("PATCH", "/api/admin/vendeurs/$id", json(JSONObject().put("commission_pct", pct)))
    }

    /** Le PIN ne se modifie pas : passer par [nouveauPin]. */
    suspend fun modifierVendeur(id: Int, nom: String, telephone: String): Vendeur {
        val o = JSONObject().put("nom", nom).put("telephone", telephone)
        // Here the whole response is the seller object, whereas creerVendeur reads it from the
        // "vendeur" key.
        return Vendeur.de(JSONObject(appel("PATCH", "/api/admin/vendeurs/$id", json(o))))
    }

    /**
     * actif=false blocks the seller and true unblocks; only that field is sent.
     */
    suspend fun bloquerVendeur(id: Int, actif: Boolean) {
        appel("PATCH", "/api/admin/vendeurs/$id", json(JSONObject().put("actif", actif)))
    }

    /**
     * Posts with no body and returns the freshly issued PIN.
     */
    suspend fun nouveauPin(id: Int): String =
        JSONObject(appel("POST", "/api/admin/vendeurs/$id/nouveau-pin")).getString("pin")

    /**
     * Sends the PDF alone, with no seller id.
     */
    suspend fun apercuLot(octets: ByteArray, nomFichier: String): Apercu =
        Apercu.de(JSONObject(appel("POST", "/api/admin/lots/apercu", pdf(octets, nomFichier, emptyMap()))))

    /** Retourne l'id du lot créé et l'avertissement éventuel (null si absent). */
    suspend fun creerLot(octets: ByteArray, nomFichier: String, vendeurId: Int): Pair<Int, String?> {
        // Sends the seller id as a form field next to the PDF, and reads the new id from lot.id.
        val r = JSONObject(appel("POST", "/api/admin/lots",
            pdf(octets, nomFichier, mapOf("vendeur_id" to vendeurId.toString()))))
        return r.getJSONObject("lot").getInt("id") to r.texteOuNull("avertissement")
    }

    suspend fun lots(): List<Lot> =
        JSONArray(appel("GET", "/api/admin/lots")).liste { Lot.de(it) }

    suspend fun lot(id: Int): DetailLot =
        DetailLot.de(JSONObject(appel("GET", "/api/admin/lots/$id")))

    /**
     * getInt throws if "retires" is missing.
     */
    suspend fun retirerTickets(lotId: Int): Int =
        JSONObject(appel("POST", "/api/admin/lots/$lotId/retirer")).getInt("retires")

    /** Retourne le nouveau lot + le nombre de tickets transférés. */
    suspend fun transfererTickets(lotId: Int, vendeurId: Int): Pair<Int, Int> {
        // Returns the new lot's id first and the number of tickets moved second.
        val r = JSONObject(appel("POST", "/api/admin/lots/$lotId/transferer",
            json(JSONObject().put("vendeur_id", vendeurId))))
        return r.getInt("nouveau_lot") to r.getInt("transferes")
    }

    /**
     * du and au are inserted into the query exactly as given by the caller.
     */
    suspend fun rapport(du: String, au: String): Rapport =
        Rapport.de(JSONObject(appel("GET", "/api/admin/rapports?du=$du&au=$au")))

    /**
     * Goes through telecharger because the export is a file rather than JSON.
     */
    suspend fun exportRapport(du: String, au: String, format: String): ByteArray =
        telecharger("/api/admin/rapports/export?du=$du&au=$au&format=$format")

    /**
     * statut is passed through into the query as given.
     */
    suspend fun versements(statut: String): List<Versement> =
        JSONArray(appel("GET", "/api/admin/versements?statut=$statut")).liste { Versement.de(it) }

    /**
     * Posts with no body; success is signalled only by the absence of an exception.
     */
    suspend fun confirmerVersement(id: Int) {
        appel("POST", "/api/admin/versements/$id/confirmer")
    }

    /**
     * The note travels as JSON next to the id in the path.
     */
    suspend fun signalerVersement(id: Int, note: String) {
        appel("POST", "/api/admin/versements/$id/signaler", json(JSONObject().put("note", note)))
    }

    // ---- Tronc partagé (admin + vendeur) ------------------------------------

    suspend fun notifications(): List<Notif> =
        JSONArray(appel("GET", "/api/notifications")).liste { Notif.de(it) }

    /**
     * Posts with no body to mark the notifications as read.
     */
    suspend fun notificationsLues() {
        appel("POST", "/api/notifications/lues")
    }

    /** Jeton push de l'appareil. */
    suspend fun enregistrerAppareil(jetonPush: String) {
        // Registers the device's push token under the key "jeton".
        appel("POST", "/api/appareils", json(JSONObject().put("jeton", jetonPush)))
    }

    /**
     * Removal is a POST to /supprimer carrying the same "jeton" body, not a DELETE.
     */
    suspend fun supprimerAppareil(jetonPush: String) {
        appel("POST", "/api/appareils/supprimer", json(JSONObject().put("jeton", jetonPush)))
    }

    // ---- Vendeur ------------------------------------------------------------

    suspend fun moi(): Moi =
        Moi.de(JSONObject(appel("GET", "/api/vendeur/moi")))

    /** tickets à vendre (disponibles) */
    suspend fun mesTickets(): List<TicketVendeur> =
        JSONArray(appel("GET", "/api/vendeur/tickets?statut=disponible")).liste { TicketVendeur.de(it) }

    /** tickets vendus */
    suspend fun mesTicketsVendus(): List<TicketVendeur> =
        JSONArray(appel("GET", "/api/vendeur/tickets?statut=vendu")).liste { TicketVendeur.de(it) }

    /**
     * Returns the updated ticket parsed from the response.
     */
    suspend fun marquerVendu(ticketId: Int): TicketVendeur =
        TicketVendeur.de(JSONObject(appel("POST", "/api/vendeur/tickets/$ticketId/vendu")))

    /**
     * operateur and reference are omitted when null, so a cash declaration can send only montant
     * and mode.
     */
    suspend fun declarer(montant: Int, mode: String, operateur: String?, reference: String?): Versement {
        val o = JSONObject().put("montant", montant).put("mode", mode)
        if (operateur != null) o.put("operateur", operateur)
        if (reference != null) o.put("reference", reference)
        return Versement.de(JSONObject(appel("POST", "/api/vendeur/versements", json(o))))
    }

    /**
     * Uses the same Versement parser as the admin list.
     */
    suspend fun mesVersements(): List<Versement> =
        JSONArray(appel("GET", "/api/vendeur/versements")).liste { Versement.de(it) }
}
