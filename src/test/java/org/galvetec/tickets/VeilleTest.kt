/*
 * Tests the background watch that announces chat messages while the phone sleeps. A foreground
 * VeilleService polls the server, then posts and speaks a notification; DemarrageRecepteur
 * restarts it after a reboot or update, and the Notifications card lets the user test, configure
 * and switch it off. Each test starts the service from the intent the app or receiver asked for,
 * as captured by the application shadow, and runs it through surveiller, which always destroys it.
 * Several tests also feed PushService the same message, to check that a message announced by one
 * path is not announced again by the other.
 */
package org.galvetec.tickets

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.isToggleable
import org.galvetec.tickets.push.DemarrageRecepteur
import org.galvetec.tickets.push.Push
import org.galvetec.tickets.push.PushService
import org.galvetec.tickets.push.Veille
import org.galvetec.tickets.push.VeilleService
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

/** The watch ("veille"), its card, and its restart by DemarrageRecepteur. */
@RunWith(RobolectricTestRunner::class)
class VeilleTest {
    @get:Rule val appli = Appli()
    private val app get() = appli.app
    /**
     * Shadow of the application: it records granted permissions and the services and activities
     * the app starts or stops, which each test reads in turn.
     */
    private val ombre get() = shadowOf(app)

    /**
     * Every test here expects notifications to be posted, and without this permission nothing is
     * posted.
     */
    @Before fun preparer() {
        ombre.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * The message is written before the reboot, and idling the main looper lets the boot broadcast
     * reach its receiver, which queues the service start read below. The seller's watch gives a
     * generic title and voice and leaves the message unread.
     */
    @Test fun apres_redemarrage_la_veille_annonce_sans_lire_le_fil() {
        val admin = Banc.admin()
        val vendeur = Banc.vendeur(admin)
        Banc.ecrire(admin, "Passe au bureau", vendeur)
        Banc.session(vendeur)

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        surveiller(ombre.nextStartedService) {
            assertEquals(Push.CANAL_VEILLE, shadowOf(it.get()).lastForegroundNotification.channelId)
            val chat = attendreNotification()
            assertEquals("💬 Nouveau message", chat.extras.getString(Notification.EXTRA_TITLE))
            assertEquals(listOf("Vous avez un nouveau message."), appli.parole())
            // The seller's thread stays unread: their counter and banner wait for them.
            assertEquals(1, Banc.objet("GET", "/api/compteurs", vendeur.jeton).getInt("messages"))
        }
    }

    /**
     * On the admin's side the watch names the sender in the title and voice, yet the
     * conversation's unread count stays at 1. Afterwards a push carrying the same message id is
     * dropped: no notification appears and only one spoken line remains.
     */
    @Test fun la_veille_de_l_admin_nomme_le_vendeur_et_push_ne_double_pas() {
        val admin = Banc.admin()
        val vendeur = Banc.vendeur(admin)
        val id = Banc.ecrire(vendeur, "Il me faut un lot")
        Banc.session(admin)

        Veille.demarrer(app)
        surveiller(ombre.nextStartedService) {
            val chat = attendreNotification()
            assertEquals("💬 Koffi Vendeur", chat.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("Il me faut un lot", chat.extras.getString(Notification.EXTRA_TEXT))
            assertEquals(listOf("Nouveau message de Koffi Vendeur."), appli.parole())
            assertEquals(1, Banc.tableau("/api/admin/conversations", admin.jeton)[0].getInt("non_lus"))
        }
        // The same message pushed afterwards is neither shown nor spoken again.
        appli.gestionnaire.cancelAll()
        Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(
            appli.message("type" to "message", "id" to "$id", "titre" to vendeur.nom, "message" to "Il me faut un lot"))
        assertEquals(0, appli.notifs.size())
        assertEquals(1, appli.parole().size)
    }

    /**
     * Timing rests on the watch polling about every 15 s. After 1 s its first poll has found
     * nothing unread, then push announces the new message, and 16,5 s later a further poll has
     * seen the count rise without speaking a second time.
     */
    @Test fun le_message_du_vendeur_annonce_par_push_n_est_pas_redit_par_la_veille() {
        val admin = Banc.admin()
        val vendeur = Banc.vendeur(admin)
        Banc.session(vendeur)
        Veille.demarrer(app)
        surveiller(ombre.nextStartedService) {
            // The first poll finds nothing unread; then push brings the admin's message.
            Thread.sleep(1_000)
            val id = Banc.ecrire(admin, "Passe au bureau", vendeur)
            Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(
                appli.message("type" to "message", "id" to "$id", "titre" to admin.nom, "message" to "Passe au bureau"))
            assertEquals(1, appli.parole().size)
            // The watch's next poll (15 s later) sees the count rise that push already announced.
            Thread.sleep(16_500)
            assertEquals(1, appli.parole().size)
        }
    }

    /**
     * Three cases must start nothing: no session, an action other than boot or package update, and
     * the watch switched off. Only with a session, the watch on and an accepted action does the
     * receiver start VeilleService.
     */
    @Test fun le_recepteur_verifie_l_action_la_session_et_le_choix() {
        val recepteur = DemarrageRecepteur()
        // No session: a reboot leaves a logged-out phone idle.
        recepteur.onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(ombre.nextStartedService)

        Banc.session(Banc.admin())
        recepteur.onReceive(app, Intent(Intent.ACTION_TIME_CHANGED))
        assertNull(ombre.nextStartedService)
        Veille.regler(app, false)
        recepteur.onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(ombre.nextStartedService)
        Veille.regler(app, true)
        // Clearing the record means the start read below can only come from the receiver call, not
        // from anything done before it.
        ombre.clearStartedServices()
        recepteur.onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(VeilleService::class.java.name, ombre.nextStartedService.component!!.className)
    }

    /**
     * The card's buttons open two system screens: battery optimisation, with the app's package as
     * data, and the app's notification settings.
     */
    @Test fun la_carte_teste_regle_et_coupe_la_veille() {
        Banc.session(Banc.vendeur(Banc.admin()))
        appli.lancer()
        appli.cliquer(appli.icone("Notifications"))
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
        // Advancing the clock by 3 s gives the card time to check the exemption again, so it turns
        // ready with no click.
        appli.avancer(3_000)
        appli.attendre("Prêt : son, vibration, écran allumé et voix.")

        // The test notification is posted under id 4242, the id chat notifications use, and its
        // sentence is spoken once.
        appli.cliquer("Tester")
        assertEquals("💬 Test Orion Tickets", appli.notifs.getNotification(4242).extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Test réussi. Vous serez prévenu même en veille."), appli.parole())

        // Switching off removes Tester, stores the choice and stops the service, and switching
        // back on starts the service again.
        appli.cliquer(appli.regle.onNode(isToggleable()))
        appli.attendreAbsence("Tester")
        assertFalse(Veille.active(app))
        assertEquals(VeilleService::class.java.name, ombre.nextStoppedService.component!!.className)
        appli.cliquer(appli.regle.onNode(isToggleable()))
        appli.attendre("Tester")
        assertEquals(VeilleService::class.java.name, ombre.nextStartedService.component!!.className)
    }

    /**
     * Login alone starts the watch and logout alone stops it, with nothing toggled by hand.
     */
    @Test fun la_connexion_demarre_la_veille_et_la_deconnexion_l_arrete() {
        appli.lancer()
        appli.connecter(Banc.vendeur(Banc.admin()))
        appli.attendre("Bonjour, Koffi Vendeur")
        assertEquals(VeilleService::class.java.name, ombre.nextStartedService.component!!.className)

        appli.deconnecter()
        assertEquals(VeilleService::class.java.name, ombre.nextStoppedService.component!!.className)
    }

    /** Runs the watch service as Android would for this start, then destroys it. */
    private fun surveiller(demarrage: Intent, verifier: (ServiceController<VeilleService>) -> Unit) {
        // Fails at once if the captured start was meant for another service.
        assertEquals(VeilleService::class.java.name, demarrage.component!!.className)
        // The service is built with the captured intent, then created and started with flags 0 and
        // start id 1, as one delivery from Android.
        val service = Robolectric.buildService(VeilleService::class.java, demarrage).create().startCommand(0, 1)
        // The finally block destroys the service even when a check fails, so its work does not
        // outlive the test.
        try { verifier(service) } finally { service.destroy() }
    }

    /** The chat notification, posted and spoken by the watch from its own thread. */
    private fun attendreNotification(): Notification {
        // Spoken after it is posted: the engine is created then.
        appli.attendreQue("aucune notification de message") { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        // Chat notifications are posted under id 4242, the same id the card's Tester notification
        // uses.
        return appli.notifs.getNotification(4242)
    }
}
