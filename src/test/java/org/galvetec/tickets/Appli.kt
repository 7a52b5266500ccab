package org.galvetec.tickets

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.inspector.WindowInspector
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.galvetec.tickets.push.Voix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/**
 * The app as a person starts it: MainActivity launched after the test set up the server (and, if
 * it wants, a stored session with Banc.session), under a Compose rule whose effects run on the
 * main thread as on a phone. The server of stubs/ is started first. Every test class uses this
 * rule, and its waits, taps, typing and answers to the system.
 */
@OptIn(ExperimentalTestApi::class)
class Appli : TestRule {
    val regle = createEmptyComposeRule(Dispatchers.Main)
    val app: OrionApp get() = ApplicationProvider.getApplicationContext()
    val gestionnaire: NotificationManager get() = app.getSystemService(NotificationManager::class.java)!!
    val notifs get() = shadowOf(gestionnaire)
    private var scenario: ActivityScenario<MainActivity>? = null

    override fun apply(base: Statement, description: Description): Statement {
        Banc.demarrer()
        val suite = object : Statement() {
            override fun evaluate() = try { remettre(); base.evaluate() } finally { scenario?.close() }
        }
        return regle.apply(suite, description)
    }

    /** Static state that Robolectric's one process keeps from a test to the next, where a phone starts afresh. */
    private fun remettre() {
        // FileProvider keeps each authority's roots in a static cache, while Robolectric gives each
        // test a new cache folder: without this, a share after another test's share finds no root.
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }
        // Voix keeps its speech engine, its readiness and its queue for the process: each test
        // gets a new engine, as a fresh process would.
        for ((champ, valeur) in listOf("moteur" to null, "pret" to false)) {
            Voix::class.java.getDeclaredField(champ).apply { isAccessible = true }.set(null, valeur)
        }
        (Voix::class.java.getDeclaredField("enAttente").apply { isAccessible = true }.get(null) as ArrayDeque<*>).clear()
    }

    fun lancer() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    /** The activity on screen. */
    fun activite(): Activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()

    /** Lets the main looper's clock run (Robolectric's stands still) in one step: polls and delays come. */
    fun avancer(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Robolectric never draws a dialog's window, and Compose lays a change out as it draws: once a
     * dialog changes (a field, a loader, an image), Compose's own wait for idle would never end. So
     * each wait moves the frame clock and the main looper's (20 frames of 20 ms: a poll comes
     * while a wait goes on) by hand and lays every window's Compose roots out itself.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun pomper() = repeat(20) {
        regle.mainClock.advanceTimeByFrame()
        avancer(20)
        WindowInspector.getGlobalWindowViews().flatMap(::racines).forEach { it.measureAndLayoutForTest() }
    }

    private fun racines(vue: View): List<ViewRootForTest> = if (vue is ViewRootForTest) listOf(vue)
        else (vue as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { racines(g.getChildAt(it)) } }.orEmpty()

    /** Waits (real time: the server answers over the network) until the condition holds. */
    fun attendreQue(quoi: String, condition: () -> Boolean) {
        val fin = System.currentTimeMillis() + 15_000
        while (true) {
            pomper()
            if (condition()) return
            check(System.currentTimeMillis() < fin) { "$quoi (dernier toast : ${ShadowToast.getTextOfLatestToast()})" }
            Thread.sleep(20)
        }
    }

    fun nombre(quoi: SemanticsMatcher) = regle.onAllNodes(quoi).fetchSemanticsNodes().size

    /** How many nodes show the text (or exactly it). */
    fun nombre(texte: String, exact: Boolean = false) = nombre(hasText(texte, substring = !exact))

    /** Waits until a node matches, and returns the first. */
    fun attendre(quoi: SemanticsMatcher): SemanticsNodeInteraction {
        attendreQue("${quoi.description} absent") { nombre(quoi) > 0 }
        return regle.onAllNodes(quoi)[0]
    }

    fun attendre(texte: String) = attendre(hasText(texte, substring = true))

    fun attendreAbsence(texte: String) = attendreQue("« $texte » toujours là") { nombre(texte) == 0 }

    fun attendreToast(texte: String) = attendreQue("pas de toast « $texte »") { ShadowToast.getTextOfLatestToast() == texte }

    /** Scrolls to the node (inside a scrolling list) and taps it. */
    fun cliquer(noeud: SemanticsNodeInteraction) {
        runCatching { noeud.performScrollTo() }
        noeud.performClick()
        pomper()
    }

    /** Taps the last node with exactly this text (a tab comes after its title, a dialog after the screen). */
    fun cliquer(texte: String) {
        attendre(texte)
        cliquer(regle.onAllNodesWithText(texte).onLast())
    }

    fun icone(description: String) = regle.onNodeWithContentDescription(description)

    /** The node with exactly this text in the open dialog, once it shows. */
    fun dansDialogue(texte: String) = (hasText(texte) and hasAnyAncestor(isDialog())).let { attendre(it); regle.onNode(it) }

    /** Types into the field through its SetText action, without focus (a focused field keeps a dialog busy). */
    fun saisir(champ: String, texte: String) {
        regle.onNode(hasSetTextAction() and hasText(champ)).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(texte)) }
        pomper()
    }

    /** Logs in through the login form, as [compte]'s role, with its phone and [secret]. */
    fun connecter(compte: Banc.Compte, secret: String = compte.secret) {
        val admin = compte.role == "admin"
        cliquer(if (admin) "Administrateur" else "Vendeur")
        saisir("Numéro de téléphone", compte.telephone)
        saisir(if (admin) "Mot de passe" else "Code PIN (6 chiffres)", secret)
        cliquer("Se connecter")
    }

    /** Logs out from the header: back to the login screen, the session has no token left. */
    fun deconnecter() {
        cliquer(icone("Se déconnecter"))
        attendre("Se connecter")
        assertNull(app.session.jeton)
    }

    /** The ACTION_SEND that a share started, inside its chooser. */
    fun partage(): Intent {
        lateinit var choix: Intent
        attendreQue("pas de partage") { shadowOf(app).nextStartedActivity?.also { choix = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, choix.action)
        val envoi = choix.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, envoi.action)
        return envoi
    }

    /** The shared file: its Uri (through the app's FileProvider) and its bytes read back. */
    fun fichierPartage(): Pair<Uri, ByteArray> {
        val uri = partage().getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("org.galvetec.tickets.fichiers", uri.authority)
        return uri to app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    /** Answers the system picker the app started with a document of these bytes and this name, behind a content Uri; returns the picker's intent. */
    fun choisir(octets: ByteArray, nom: String): Intent {
        val a = shadowOf(activite())
        attendreQue("pas de sélecteur") { a.peekNextStartedActivityForResult() != null }
        val demande = a.nextStartedActivityForResult
        val uri = Uri.parse("content://org.galvetec.tickets.essai/$nom")
        val resolver = shadowOf(activite().contentResolver)
        resolver.registerInputStreamSupplier(uri) { octets.inputStream() }
        resolver.setCursor(uri, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME))
            setResults(arrayOf(arrayOf<Any>(nom)))
        })
        a.receiveResult(demande.intent, Activity.RESULT_OK, Intent().setData(uri))
        return demande.intent
    }

    /** A push message as Firebase hands it to PushService, with these data. */
    fun message(vararg donnees: Pair<String, String>): RemoteMessage =
        RemoteMessage.Builder("x@fcm").apply { donnees.forEach { (cle, valeur) -> addData(cle, valeur) } }.build()

    /** What the speech engine said, once Android reports it ready. */
    fun parole(): List<String> {
        val moteur = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return emptyList()
        shadowOf(moteur).onInitListener.onInit(TextToSpeech.SUCCESS)
        return shadowOf(moteur).spokenTextList
    }
}
