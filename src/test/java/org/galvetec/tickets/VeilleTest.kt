package org.galvetec.tickets

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import java.time.Duration
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.galvetec.tickets.PushTest.Companion.parole
import org.galvetec.tickets.PushTest.Companion.voixNeuve
import org.galvetec.tickets.push.DemarrageRecepteur
import org.galvetec.tickets.push.Push
import org.galvetec.tickets.push.PushService
import org.galvetec.tickets.push.Veille
import org.galvetec.tickets.push.VeilleService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech

/** Job 24: the watch ("veille"), its card, and its restart by DemarrageRecepteur. */
@RunWith(RobolectricTestRunner::class)
class VeilleTest {
    @get:Rule val appli = Appli()
    private val app: OrionApp = ApplicationProvider.getApplicationContext()
    private val gestionnaire get() = app.getSystemService(NotificationManager::class.java)!!
    private val notifs get() = shadowOf(gestionnaire)
    private val ombre get() = shadowOf(app)

    @Before fun preparer() {
        voixNeuve()
        ombre.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test fun apres_redemarrage_la_veille_annonce_sans_lire_le_fil() {
        val admin = Banc.admin()
        val vendeur = Banc.vendeur(admin, Banc.zone(admin))
        Banc.objet("POST", "/api/admin/conversations/${vendeur.id}", admin.jeton, JSONObject().put("texte", "Passe au bureau"))
        Banc.session(vendeur, "vendeur")

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        surveiller(ombre.nextStartedService) {
            assertEquals(Push.CANAL_VEILLE, shadowOf(it.get()).lastForegroundNotification.channelId)
            val chat = attendreNotification()
            assertEquals("💬 Nouveau message", chat.extras.getString(Notification.EXTRA_TITLE))
            assertEquals(listOf("Vous avez un nouveau message."), parole())
            // The seller's thread stays unread: their counter and banner wait for them.
            assertEquals(1, Banc.objet("GET", "/api/compteurs", vendeur.jeton).getInt("messages"))
        }
    }

    @Test fun la_veille_de_l_admin_nomme_le_vendeur_et_push_ne_double_pas() {
        val admin = Banc.admin()
        val vendeur = Banc.vendeur(admin, Banc.zone(admin))
        val id = Banc.objet("POST", "/api/vendeur/messages", vendeur.jeton, JSONObject().put("texte", "Il me faut un lot")).getInt("id")
        Banc.session(admin, "admin")

        Veille.demarrer(app)
        surveiller(ombre.nextStartedService) {
            val chat = attendreNotification()
            assertEquals("💬 Koffi Vendeur", chat.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("Il me faut un lot", chat.extras.getString(Notification.EXTRA_TEXT))
            assertEquals(listOf("Nouveau message de Koffi Vendeur."), parole())
            assertEquals(1, Banc.tableau("/api/admin/conversations", admin.jeton).getJSONObject(0).getInt("non_lus"))
        }
        // The same message pushed afterwards is neither shown nor spoken again.
        gestionnaire.cancelAll()
        Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("x@fcm").addData("type", "message").addData("id", "$id")
                .addData("titre", vendeur.nom).addData("message", "Il me faut un lot").build()
        )
        assertEquals(0, notifs.size())
        assertEquals(1, parole().size)
    }

    @Test fun le_recepteur_verifie_l_action_la_session_et_le_choix() {
        val recepteur = DemarrageRecepteur()
        // No session: a reboot leaves a logged-out phone idle.
        recepteur.onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(ombre.nextStartedService)

        val admin = Banc.admin()
        Banc.session(admin, "admin")
        recepteur.onReceive(app, Intent(Intent.ACTION_TIME_CHANGED))
        assertNull(ombre.nextStartedService)
        Veille.regler(app, false)
        recepteur.onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(ombre.nextStartedService)
        Veille.regler(app, true)
        ombre.clearStartedServices()
        recepteur.onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(VeilleService::class.java.name, ombre.nextStartedService.component!!.className)
    }

    @Test fun la_carte_teste_regle_et_coupe_la_veille() {
        val admin = Banc.admin()
        Banc.session(Banc.vendeur(admin, Banc.zone(admin)), "vendeur")
        appli.lancer()
        appli.regle.onNodeWithContentDescription("Notifications").performClick()
        appli.attendre("ALERTES MÊME EN VEILLE")
        appli.attendre("Notifications autorisées")
        appli.attendre("Push Firebase non installé (facultatif)")

        appli.cliquer("Ne pas optimiser la batterie")
        val demande = ombre.nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, demande.action)
        assertEquals("package:" + app.packageName, demande.dataString)
        appli.cliquer("Son et écran")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, ombre.nextStartedActivity.action)
        // Once Android exempts the app, the card turns ready on its own.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        appli.attendre("Prêt : son, vibration, écran allumé et voix.")

        appli.cliquer("Tester")
        assertEquals("💬 Test Orion Tickets", notifs.getNotification(4242).extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Test réussi. Vous serez prévenu même en veille."), parole())

        appli.regle.onNode(isToggleable()).performClick()
        appli.attendreAbsence("Tester")
        assertFalse(Veille.active(app))
        assertEquals(VeilleService::class.java.name, ombre.nextStoppedService.component!!.className)
        appli.regle.onNode(isToggleable()).performClick()
        appli.attendre("Tester")
        assertEquals(VeilleService::class.java.name, ombre.nextStartedService.component!!.className)
    }

    @Test fun la_connexion_demarre_la_veille_et_la_deconnexion_l_arrete() {
        val admin = Banc.admin()
        val vendeur = Banc.vendeur(admin, Banc.zone(admin))
        appli.lancer()
        appli.regle.onNodeWithText("Numéro de téléphone").performTextReplacement(vendeur.telephone)
        appli.regle.onNodeWithText("Code PIN (6 chiffres)").performTextReplacement(vendeur.secret)
        appli.cliquer("Se connecter")
        appli.attendre("Bonjour, Koffi Vendeur")
        assertEquals(VeilleService::class.java.name, ombre.nextStartedService.component!!.className)

        appli.regle.onNodeWithContentDescription("Se déconnecter").performClick()
        appli.attendre("Se connecter")
        assertEquals(VeilleService::class.java.name, ombre.nextStoppedService.component!!.className)
        assertNull(app.session.jeton)
    }

    /** Runs the watch service as Android would for this start, then destroys it. */
    private fun surveiller(demarrage: Intent, verifier: (ServiceController<VeilleService>) -> Unit) {
        assertEquals(VeilleService::class.java.name, demarrage.component!!.className)
        val service = Robolectric.buildService(VeilleService::class.java, demarrage).create().startCommand(0, 1)
        try { verifier(service) } finally { service.destroy() }
    }

    /** The chat notification, posted and spoken by the watch from its own thread. */
    private fun attendreNotification(): Notification {
        val fin = System.currentTimeMillis() + 15_000
        // Spoken after it is posted: the engine is created then.
        while (ShadowTextToSpeech.getLastTextToSpeechInstance() == null) {
            check(System.currentTimeMillis() < fin) { "Aucune notification de message" }
            Thread.sleep(50)
        }
        return notifs.getNotification(4242)
    }
}
