package org.galvetec.tickets

import android.Manifest
import android.app.Notification
import kotlinx.coroutines.runBlocking
import org.galvetec.tickets.push.Push
import org.galvetec.tickets.push.PushService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Push, with PushService driven as Firebase drives it. No Firebase project is set up, so
 * the app has no token of its own (Push.firebaseActif() is false) and only onNewToken gives one.
 */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val appli = Appli()
    private val app get() = appli.app

    @Test fun jeton_puis_message_du_chat_et_alerte() {
        val admin = Banc.admin()
        Banc.session(Banc.vendeur(admin))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(PushService::class.java).create().get()

        // The server lists no devices: the token's request reaching it shows in the app's client.
        // This only proves that a connection to the server was opened, not what it carried.
        service.onNewToken("fcm-vendeur-1")
        appli.attendreQue("aucune connexion au serveur") { connexions() > 0 }

        service.onMessageReceived(appli.message("type" to "message", "id" to "7", "titre" to admin.nom,
            "message" to "Passe au bureau", "voix" to "Nouveau message de Awa Admin."))
        val chat = appli.notifs.getNotification(4242)
        assertEquals(Push.CANAL_MESSAGES, chat.channelId)
        assertEquals("💬 Awa Admin", chat.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Passe au bureau", chat.extras.getString(Notification.EXTRA_TEXT))
        val eveil = ShadowPowerManager.getLatestWakeLock()
        assertTrue(eveil.isHeld)
        assertEquals("orion:reveil", shadowOf(eveil).tag)
        assertEquals(listOf("Nouveau message de Awa Admin."), appli.parole())

        service.onMessageReceived(appli.message("type" to "versement", "titre" to "Versement déclaré", "message" to "Koffi : 5 000 F"))
        val alerte = appli.notifs.allNotifications.single { it.channelId == Push.CANAL }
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
        // A negative check: a request sent in the background would have opened a connection by now.
        Thread.sleep(300)
        assertEquals(0, connexions())
    }

    @Test fun un_message_n_est_annonce_qu_une_fois() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(PushService::class.java).create().get()
        val m = appli.message("type" to "message", "id" to "12", "titre" to "Koffi", "message" to "Bonjour")
        service.onMessageReceived(m)
        appli.gestionnaire.cancelAll()
        service.onMessageReceived(m)
        assertEquals(0, appli.notifs.size())
        // No id: nothing to recognise it by, so each one is announced (with the default voice).
        val sansId = appli.message("type" to "message", "titre" to "Koffi", "message" to "⚠ Client fâché")
        service.onMessageReceived(sansId)
        service.onMessageReceived(sansId)
        assertEquals(1, appli.notifs.size())
        assertEquals(listOf("Vous avez un nouveau message.", "Vous avez un nouveau message.", "Vous avez un nouveau message."), appli.parole())
    }

    @Test fun titre_de_repli_et_permission() {
        val service = Robolectric.buildService(PushService::class.java).create().get()
        // Without the permission nothing is posted, and nothing fails.
        service.onMessageReceived(appli.message("type" to "ecart", "titre" to "Écart"))
        assertEquals(0, appli.notifs.size())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The notification payload's title and body come before the data's.
        service.onMessageReceived(appli.message("gcm.n.e" to "1", "gcm.n.title" to "Lot terminé", "gcm.n.body" to "Lot 3 vendu",
            "titre" to "ignoré", "message" to "ignoré"))
        assertEquals("Lot terminé", appli.notifs.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Lot 3 vendu", appli.notifs.allNotifications.single().extras.getString(Notification.EXTRA_TEXT))
        appli.gestionnaire.cancelAll()
        // No title anywhere: dropped, even a chat message.
        service.onMessageReceived(appli.message("type" to "message", "id" to "5", "message" to "sans titre"))
        service.onMessageReceived(appli.message("message" to "sans titre"))
        assertEquals(0, appli.notifs.size())
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    /** Connections the app's HTTP client holds to the server. */
    private fun connexions() = app.api.client.connectionPool.connectionCount()
}
