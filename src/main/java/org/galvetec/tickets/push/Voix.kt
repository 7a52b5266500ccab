package org.galvetec.tickets.push

import android.content.Context
import android.speech.tts.TextToSpeech

import java.util.Locale

/** Annonce vocale des messages, en français. */
object Voix {
    private var moteur: TextToSpeech? = null
    private var pret = false
    /** Texts asked for before the engine reported ready; they are spoken in order once it is. */
    private val enAttente = ArrayDeque<String>()

    /**
     * The engine lives on the application context, so it outlives the screen or service that
     * asked. It is created at the first call and starts asynchronously.
     */
    @Synchronized
    fun parler(ctx: Context, texte: String) {
        if (pret) {
            dire(texte)
            return
        }
        enAttente.addLast(texte)
        if (moteur == null) moteur = TextToSpeech(ctx.applicationContext) { statut -> initialise(statut) }
    }

    @Synchronized
    private fun initialise(statut: Int) {
        if (statut != TextToSpeech.SUCCESS) {
            // Pas de moteur de synthèse : on se tait, le prochain message réessaiera.
            enAttente.clear()
            moteur?.shutdown()
            moteur = null
            return
        }
        moteur?.language = Locale.FRANCE
        pret = true
        while (enAttente.isNotEmpty()) dire(enAttente.removeFirst())
    }

    /** QUEUE_ADD lets one announcement finish before the next starts. */
    private fun dire(texte: String) {
        moteur?.speak(texte, TextToSpeech.QUEUE_ADD, null, "orion-" + System.nanoTime())
    }

    /**
     * Push and the watch service can both see one message, possibly in a fresh process each, so
     * the announced ids are kept in preferences (the last 100), with the time of the last one
     * (see [derniereAnnonce]). Id 0, a missing id, is never recorded and never counts as seen.
     */
    @Synchronized
    fun dejaAnnonce(ctx: Context, id: Int): Boolean {
        if (id == 0) return false
        val prefs = ctx.getSharedPreferences("voix", Context.MODE_PRIVATE)
        val annonces = prefs.getString("annonces", "").orEmpty().split(',').filter { it.isNotEmpty() }
        if (id.toString() in annonces) return true
        prefs.edit().putString("annonces", (annonces + id.toString()).takeLast(100).joinToString(","))
            .putLong("derniere", System.currentTimeMillis()).apply()
        return false
    }

    /** When the last message recorded by [dejaAnnonce] was announced (0 if none). */
    fun derniereAnnonce(ctx: Context): Long =
        ctx.getSharedPreferences("voix", Context.MODE_PRIVATE).getLong("derniere", 0L)
}
