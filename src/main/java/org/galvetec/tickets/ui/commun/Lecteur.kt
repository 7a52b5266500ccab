package org.galvetec.tickets.ui.commun

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.ui.message

// Lecteur des messages vocaux. Un seul message joue à la fois : lancer
// un autre arrête le précédent.
class Lecteur(private val context: Context, private val api: Api) {

    var enCours by mutableStateOf<Int?>(null)
    var telechargement by mutableStateOf<Int?>(null)
    var progression by mutableFloatStateOf(0f)

    private var joueur: MediaPlayer? = null
    // Lecture en cours (téléchargement, préparation, suivi) : arreter l'annule.
    private var tache: Job? = null
    private val portee = MainScope()

    fun basculer(id: Int) {
        if (enCours == id) {
            arreter()
            return
        }
        // Releases the previous player and cancels its coroutine, even one still downloading, so
        // that only this note can start playing.
        arreter()
        tache = portee.launch {
            try {
                // Cache local une fois téléchargé.
                val fichier = File(context.cacheDir, "vocal_$id.m4a")
                // An empty file counts as missing and is downloaded again.
                if (!fichier.exists() || fichier.length() == 0L) {
                    telechargement = id
                    val octets = api.audio(id)
                    withContext(Dispatchers.IO) { fichier.writeBytes(octets) }
                }
                telechargement = null
                val lecteur = MediaPlayer()
                try {
                    lecteur.setDataSource(fichier.absolutePath)
                    // arreter clears enCours and cancels this coroutine, which ends the progress
                    // loop below.
                    lecteur.setOnCompletionListener { arreter() }
                    lecteur.prepare()
                } catch (e: Exception) {
                    // A player that could not be prepared is released here, as nothing else owns it.
                    lecteur.release()
                    throw e
                }
                lecteur.start()
                joueur = lecteur
                enCours = id
                // Suit la progression tant que JE reste sur ce lecteur. Je vérifie
                // la possession AVANT de lire le player (sinon, juste après arreter,
                // je pourrais toucher un player déjà relâché).
                while (enCours == id && joueur === lecteur) {
                    progression = try {
                        // This is a fraction of the track played: 3000 ms of 12000 gives 0.25. The
                        // floor of 1 avoids dividing by zero.
                        lecteur.currentPosition.toFloat() / lecteur.duration.coerceAtLeast(1)
                    } catch (e: Exception) { 0f }
                    delay(200)
                }
            } catch (e: CancellationException) {
                throw e  // ne jamais avaler l'annulation de coroutine
            } catch (e: Exception) {
                // Clears the download marker so a failed fetch does not leave it showing.
                telechargement = null
                message(context, e.message ?: "Lecture impossible")
            }
        }
    }

    fun arreter() {
        tache?.cancel()
        tache = null
        telechargement = null
        // stop can throw depending on the player's state, and release still runs after it.
        try { joueur?.stop() } catch (e: Exception) { /* déjà arrêté */ }
        joueur?.release()
        joueur = null
        enCours = null
        progression = 0f
    }
}
