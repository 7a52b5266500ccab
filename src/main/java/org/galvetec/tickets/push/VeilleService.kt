package org.galvetec.tickets.push

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.galvetec.tickets.MainActivity
import org.galvetec.tickets.OrionApp
import org.galvetec.tickets.R
import org.galvetec.tickets.data.ApiException
import org.galvetec.tickets.data.Message

/**
 * Surveillance en veille : tant qu'une session est ouverte, relève les
 * compteurs du serveur et annonce chaque nouveau message du chat comme le
 * ferait un push. S'arrête tout seul quand la session disparaît.
 */
class VeilleService : Service() {

    private val portee = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var surveillance: Job? = null
    /** Keeps the processor awake between two polls while the screen is off. */
    private var eveil: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Android requires startForeground soon after startForegroundService, on every start.
        ServiceCompat.startForeground(
            this, NOTIF_VEILLE, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
        )
        // A second start (login again, the switch, a boot) keeps the loop already running.
        if (surveillance == null) {
            eveil = getSystemService(PowerManager::class.java)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "orion:veille")?.apply { acquire() }
            surveillance = portee.launch { surveiller() }
        }
        // Restarted by Android if it kills the process; without a session it stops at once.
        return START_STICKY
    }

    override fun onDestroy() {
        portee.cancel()
        eveil?.let { if (it.isHeld) it.release() }
        super.onDestroy()
    }

    /** La notification discrète, obligatoire pour un service au premier plan. */
    private fun notification() = NotificationCompat.Builder(this, Push.CANAL_VEILLE)
        .setSmallIcon(R.drawable.ic_notif)
        .setContentTitle("Alertes même en veille")
        .setContentText("Orion Tickets surveille la messagerie.")
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .setOngoing(true)
        .setContentIntent(
            PendingIntent.getActivity(
                this, 2, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        )
        .build()

    private suspend fun surveiller() {
        val app = application as OrionApp
        // Unread count at the last poll. Starting from 0, messages already waiting when the watch
        // starts (after a boot, say) are announced once too; for the admin, dejaAnnonce drops
        // those push showed.
        var nonLus = 0
        // When the previous poll was made: for a seller, push's announce since then covers the rise.
        var releve = System.currentTimeMillis()
        while (app.session.jeton != null) {
            try {
                val heure = System.currentTimeMillis()
                val compteur = app.api.compteurs().messages
                if (compteur > nonLus) annoncerDernier(app, releve)
                nonLus = compteur
                releve = heure
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                // 401: the server no longer knows this session, so there is nothing to watch.
                if (e.code == 401) break
            } catch (e: Exception) { }
            delay(INTERVALLE_MS)
        }
        stopSelf()
    }

    /**
     * The counters give no message, so the admin's latest one is looked up in the conversations
     * (the newest last message among those with unread ones; listing them marks nothing read).
     * A seller's thread is marked read as soon as it is fetched, which would clear their unread
     * count and banner before they open the chat, so for a seller the rise of the count itself is
     * announced, with no message to check, unless push announced a message since the previous poll
     * ([depuis]). Messages sent by the caller's own role are not announced.
     */
    private suspend fun annoncerDernier(app: OrionApp, depuis: Long) {
        val moi = app.session.role
        if (moi != "admin") {
            if (Voix.derniereAnnonce(this) < depuis) annoncer("", null)
            return
        }
        val (nom, m) = app.api.conversations()
            .mapNotNull { c -> c.dernier?.takeIf { c.nonLus > 0 && it.de != moi }?.let { c.nom to it } }
            .maxByOrNull { it.second.id } ?: return
        annoncer(nom, m)
    }

    /** Comme PushService.onMessageReceived pour un message du chat. */
    private fun annoncer(nom: String, m: Message?) {
        if (m != null && Voix.dejaAnnonce(this, m.id)) return
        val titre = nom.ifBlank { "Nouveau message" }
        Push.afficherMessage(this, "\uD83D\uDCAC $titre", m?.apercu ?: "Vous avez un nouveau message.", m?.type == "alerte")
        Voix.parler(this, if (nom.isBlank()) "Vous avez un nouveau message." else "Nouveau message de $nom.")
    }

    companion object {
        private const val NOTIF_VEILLE = 4243
        private const val INTERVALLE_MS = 15_000L
    }
}
