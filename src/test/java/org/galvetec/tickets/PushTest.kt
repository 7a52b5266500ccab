package org.galvetec.tickets

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.galvetec.tickets.push.Push
import org.galvetec.tickets.push.PushService
import org.galvetec.tickets.push.Sons
import org.galvetec.tickets.push.Voix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator

/**
 * Job 23: push, with PushService driven as Firebase drives it. No Firebase project is set up, so
 * the app has no token of its own (Push.firebaseActif() is false) and only onNewToken gives one.
 */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app: OrionApp = ApplicationProvider.getApplicationContext()
    private val gestionnaire get() = app.getSystemService(NotificationManager::class.java)!!
    private val notifs get() = shadowOf(gestionnaire)

    @Before fun preparer() {
        Banc.demarrer()
        voixNeuve()
    }

    @Test fun jeton_puis_message_du_chat_et_alerte() {
        val admin = Banc.admin()
        val vendeur = Banc.vendeur(admin, Banc.zone(admin))
        Banc.session(vendeur, "vendeur")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(PushService::class.java).create().get()

        // The server lists no devices: the token's request reaching it shows in the app's client.
        service.onNewToken("fcm-vendeur-1")
        attendre { connexions() > 0 }

        service.onMessageReceived(message("type" to "message", "id" to "7", "titre" to admin.nom,
            "message" to "Passe au bureau", "voix" to "Nouveau message de Awa Admin."))
        val chat = notifs.getNotification(4242)
        assertEquals(Push.CANAL_MESSAGES, chat.channelId)
        assertEquals("💬 Awa Admin", chat.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Passe au bureau", chat.extras.getString(Notification.EXTRA_TEXT))
        val eveil = ShadowPowerManager.getLatestWakeLock()
        assertTrue(eveil.isHeld)
        assertEquals("orion:reveil", shadowOf(eveil).tag)
        assertEquals(listOf("Nouveau message de Awa Admin."), parole())

        service.onMessageReceived(message("type" to "versement", "titre" to "Versement déclaré", "message" to "Koffi : 5 000 F"))
        val alerte = notifs.allNotifications.single { it.channelId == Push.CANAL }
        assertEquals("Versement déclaré", alerte.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Koffi : 5 000 F", alerte.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun sans_session_ni_firebase_aucun_jeton_envoye() {
        val service = Robolectric.buildService(PushService::class.java).create().get()
        service.onNewToken("fcm-sans-session")
        // Login and logout go through these; without Firebase they return at once, with no error.
        assertFalse(Push.firebaseActif())
        runBlocking {
            Push.enregistrer(app.api)
            Push.desinscrire(app.api)
        }
        Thread.sleep(300)
        assertEquals(0, connexions())
    }

    @Test fun un_message_n_est_annonce_qu_une_fois() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(PushService::class.java).create().get()
        val m = message("type" to "message", "id" to "12", "titre" to "Koffi", "message" to "Bonjour")
        service.onMessageReceived(m)
        gestionnaire.cancelAll()
        service.onMessageReceived(m)
        assertEquals(0, notifs.size())
        // No id: nothing to recognise it by, so each one is announced (with the default voice).
        val sansId = message("type" to "message", "titre" to "Koffi", "message" to "⚠ Client fâché")
        service.onMessageReceived(sansId)
        service.onMessageReceived(sansId)
        assertEquals(1, notifs.size())
        assertEquals(listOf("Vous avez un nouveau message.", "Vous avez un nouveau message.", "Vous avez un nouveau message."), parole())
    }

    @Test fun titre_de_repli_et_permission() {
        val service = Robolectric.buildService(PushService::class.java).create().get()
        // Without the permission nothing is posted, and nothing fails.
        service.onMessageReceived(message("type" to "ecart", "titre" to "Écart"))
        assertEquals(0, notifs.size())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The notification payload's title and body come before the data's.
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Lot terminé", "gcm.n.body" to "Lot 3 vendu",
            "titre" to "ignoré", "message" to "ignoré"))
        assertEquals("Lot terminé", notifs.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Lot 3 vendu", notifs.allNotifications.single().extras.getString(Notification.EXTRA_TEXT))
        gestionnaire.cancelAll()
        // No title anywhere: dropped, even a chat message.
        service.onMessageReceived(message("type" to "message", "id" to "5", "message" to "sans titre"))
        service.onMessageReceived(message("message" to "sans titre"))
        assertEquals(0, notifs.size())
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    @Test fun le_debut_d_un_vocal_sonne() {
        Sons.debut()
        val bip = ShadowToneGenerator.getPlayedTones().single()
        assertEquals(ToneGenerator.TONE_PROP_BEEP, bip.type())
        assertEquals(Duration.ofMillis(150), bip.duration())
    }

    private fun message(vararg donnees: Pair<String, String>): RemoteMessage =
        RemoteMessage.Builder("x@fcm").apply { donnees.forEach { (cle, valeur) -> addData(cle, valeur) } }.build()

    /** Connections the app's HTTP client holds to the server. */
    private fun connexions() = app.api.client.connectionPool.connectionCount()

    private fun attendre(condition: () -> Boolean) {
        val fin = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < fin) { "Délai dépassé" }
            Thread.sleep(50)
        }
    }

    companion object {
        /** Voix keeps its engine for the process; each test is a fresh process for it. */
        fun voixNeuve() {
            for ((champ, valeur) in listOf("moteur" to null, "pret" to false)) {
                Voix::class.java.getDeclaredField(champ).apply { isAccessible = true }.set(null, valeur)
            }
            (Voix::class.java.getDeclaredField("enAttente").apply { isAccessible = true }.get(null) as ArrayDeque<*>).clear()
        }

        /** What the engine said, once Android reports it ready. */
        fun parole(): List<String> {
            val moteur = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return emptyList()
            shadowOf(moteur).onInitListener.onInit(TextToSpeech.SUCCESS)
            return shadowOf(moteur).spokenTextList
        }
    }
}
