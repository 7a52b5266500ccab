package org.galvetec.tickets

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Robolectric's recorder, which also leaves the recorded file at its output path, as a phone does. */
@Implements(MediaRecorder::class)
class MicroEssai : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(SON)
    }

    companion object { val SON = "m4a-essai".toByteArray() }
}

/** Jobs 8-11: the conversation (text, reply, delete), voice notes, photos, the admin's Chat tab and broadcast. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [MicroEssai::class])
class ChatTest {
    @get:Rule val appli = Appli()
    private val regle get() = appli.regle
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private lateinit var admin: Banc.Compte
    private lateinit var vendeur: Banc.Compte

    /** An admin and their seller, whose session is stored (or the admin's, with [role]). */
    private fun comptes(role: String = "vendeur") {
        admin = Banc.admin()
        vendeur = Banc.vendeur(admin, Banc.zone(admin))
        Banc.session(if (role == "admin") admin else vendeur, role)
    }

    private val filAdmin get() = "/api/admin/conversations/${vendeur.id}"

    /** Posts a text in the seller's thread as the admin (or as the seller); returns its id. */
    private fun ecrire(texte: String, deAdmin: Boolean = true, reponseA: Int? = null): Int {
        val corps = JSONObject().put("texte", texte).apply { reponseA?.let { put("reponse_a", it) } }
        return if (deAdmin) Banc.objet("POST", filAdmin, admin.jeton, corps).getInt("id")
        else Banc.objet("POST", "/api/vendeur/messages", vendeur.jeton, corps).getInt("id")
    }

    /** The thread as the admin's phone reads it (which marks it read on the admin's side). */
    private fun fil() = Banc.objet("GET", filAdmin, admin.jeton).getJSONArray("messages")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun contenu(texte: String, partiel: Boolean = false) = regle.onAllNodesWithText(texte, partiel).fetchSemanticsNodes().size
    private fun description(d: String) = regle.onNodeWithContentDescription(d)

    /** Waits until a node has this description (an icon). */
    private fun attendreDescription(d: String, ms: Long = 10_000) =
        regle.waitUntil(ms) { regle.onAllNodes(hasContentDescription(d)).fetchSemanticsNodes().isNotEmpty() }

    private fun activite(): Activity =
        ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()

    /** A real JPEG of the given size, one colour. */
    private fun jpeg(largeur: Int, hauteur: Int): ByteArray {
        val b = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888)
        Canvas(b).drawColor(Color.rgb(0, 160, 200))
        return ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /** Answers the image picker the app started with a content Uri backed by [octets]. */
    private fun choisirPhoto(octets: ByteArray) {
        val uri = Uri.parse("content://org.galvetec.tickets.essai/photo.jpg")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(octets) }
        val a = shadowOf(activite())
        regle.waitUntil(5_000) { a.peekNextStartedActivityForResult() != null }
        val demande = a.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, demande.intent.action)
        a.receiveResult(demande.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Lets the main looper's clock run (Robolectric's stands still): polls and timeouts come. */
    private fun laisser(ms: Long) {
        repeat((ms / 100).toInt()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    }

    /** Waits for a text that a poll of the thread brings, the clock running meanwhile. */
    private fun attendreReleve(texte: String) =
        regle.waitUntil(20_000) { laisser(300); contenu(texte, true) > 0 }

    /** A finger held on the node for [ms] (real time and the looper's clock), then lifted. */
    private fun appuiLong(noeud: SemanticsNodeInteraction, ms: Long = 700) {
        noeud.performTouchInput { down(center) }
        laisser(ms)
        noeud.performTouchInput { up() }
    }

    /**
     * Under Robolectric, a layout that Compose leaves pending inside an open dialog (a field's
     * label moving up, an image arriving) is run by no traversal of the dialog's window, and the
     * next wait for idle never ends (AppNotIdleException). Here the test runs those layouts frame
     * by frame, until the dialog shows [texte] and keeps nothing pending.
     */
    @OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
    private fun attendreDialogue(texte: String) {
        fun racine(v: View): ViewRootForTest? =
            v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { racine(g.getChildAt(it)) } }
        fun SemanticsNode.montre(): Boolean = config.getOrNull(SemanticsProperties.Text)?.any { texte in it.text } == true ||
            config.getOrNull(SemanticsProperties.EditableText)?.let { texte in it.text } == true ||
            config.getOrNull(SemanticsProperties.ContentDescription)?.any { texte in it } == true || children.any { it.montre() }
        val fin = System.currentTimeMillis() + 15_000
        var calme = 0
        while (calme < 5) {
            regle.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idle()
            val d = ShadowDialog.getLatestDialog()?.window?.decorView?.let(::racine)
            // Calm: nothing left to lay out by this frame's end, and the text shows.
            calme = if (d != null && !d.hasPendingMeasureOrLayout && d.semanticsOwner.unmergedRootSemanticsNode.montre()) calme + 1 else 0
            d?.measureAndLayoutForTest()
            check(System.currentTimeMillis() < fin) { "Dialogue sans « $texte »" }
            Thread.sleep(20)
        }
    }

    /** Types into the open dialog's field (the text field's own set-text action). */
    private fun saisirDialogue(texte: String) {
        regle.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).fetchSemanticsNode()
            .config[SemanticsActions.SetText].action!!(AnnotatedString(texte))
        attendreDialogue(texte)
    }

    private fun dansDialogue(texte: String) = regle.onNode(hasText(texte) and hasAnyAncestor(isDialog())).performClick()

    /** A finger holds the microphone: real time for the recording, the looper's for its levels. */
    private fun tenir(ms: Long) {
        val fin = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < fin) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    }

    private fun micro() = description("Maintenir pour enregistrer")

    /** Taps send; waits until the field is emptied (the microphone is back), i.e. the server took it. */
    private fun envoyer() {
        description("Envoyer").performClick()
        attendreDescription("Maintenir pour enregistrer")
    }

    /** Job 8: from the banner, the seller replies to the admin's message, then deletes the reply. */
    @Test fun vendeur_repond_puis_supprime() {
        comptes()
        val bonjour = ecrire("Bonjour Koffi")
        appli.lancer()
        appli.cliquer("1 nouveau message")
        appuiLong(appli.attendre("Bonjour Koffi"))
        appli.attendre("Réponse à Administrateur")
        regle.onNode(hasSetTextAction()).performTextInput("Bien reçu")
        envoyer()
        appli.attendreAbsence("Réponse à Administrateur")
        val reponse = fil().last()
        assertEquals("Bien reçu", reponse.getString("texte"))
        assertEquals(bonjour, reponse.getJSONObject("reponse").getInt("id"))

        description("Supprimer").performClick()
        attendreDialogue("Supprimer ce message ?")
        dansDialogue("Supprimer")
        appli.attendre("Message supprimé")
        assertEquals("supprime", fil().last().getString("type"))
        // The thread was read: back home, the banner is gone.
        appli.cliquer("‹")
        appli.attendre("Espace vendeur")
        appli.attendreAbsence("nouveau message")
    }

    /** The poll: apres is the last id received (a message of the admin's posted just before the
     *  seller's own send still comes), deletions of older messages and read marks arrive. */
    @Test fun releve_apres_suppressions_et_lu() {
        comptes()
        appli.lancer()
        description("Chat avec l’administrateur").performClick()
        appli.attendre("Aucun message")
        // An empty text sends nothing.
        regle.onNode(hasSetTextAction()).performTextInput("   ")
        regle.onNode(hasSetTextAction()).performImeAction()
        regle.onNode(hasSetTextAction()).performTextInput("Mon stock")
        val question = ecrire("Combien reste-t-il ?")
        envoyer()
        attendreReleve("Combien reste-t-il ?")
        assertEquals(listOf("Combien reste-t-il ?", "Mon stock"), fil().map { it.getString("texte") })
        // The admin's phone has read the thread (fil() above): my message gets its double tick.
        attendreReleve("✓✓")
        Banc.appel("DELETE", "/api/messages/$question", admin.jeton)
        attendreReleve("Message supprimé")
        appli.attendreAbsence("Combien reste-t-il ?")
    }

    /** Reply quoting: the quote's author as the reader sees it, the reply bar's cancel, the jump. */
    @Test fun citations_annulation_et_saut() {
        comptes()
        val question = ecrire("Ma question du matin", deAdmin = false)
        repeat(14) { ecrire("Ligne $it", deAdmin = it % 2 == 0) }
        ecrire("Voici la réponse", reponseA = question)
        appli.lancer()
        description("Chat avec l’administrateur").performClick()
        appli.attendre("Voici la réponse")
        // Cancelled, the reply bar goes and nothing is quoted.
        appuiLong(appli.attendre("Ligne 13"))
        appli.attendre("Réponse à Vous")
        description("Annuler la réponse").performClick()
        appli.attendreAbsence("Réponse à")
        appuiLong(appli.attendre("Ligne 12"))
        appli.attendre("Réponse à Administrateur")
        regle.onNode(hasSetTextAction()).performTextInput("Noté")
        envoyer()
        assertEquals("Ligne 12", fil().last().getJSONObject("reponse").getString("apercu"))
        // My message quotes the admin's: its quote reads the admin's name; the admin's quotes mine:
        // it reads "Vous".
        regle.waitUntil(5_000) { regle.onAllNodes(hasText("Administrateur") and hasText("Ligne 12")).fetchSemanticsNodes().size == 1 }
        assertEquals(1, regle.onAllNodes(hasText("Vous") and hasText("Ma question du matin")).fetchSemanticsNodes().size)
        // The quoted message, at the top, far above: its quote leads there.
        assertEquals(0, contenu("Ligne 0"))
        appli.cliquer("Ma question du matin")
        regle.waitUntil(5_000) { laisser(100); contenu("Ligne 0") == 1 }
    }

    /** Job 9: the microphone permission is asked first; a held note is sent with its duration and
     *  waveform, then plays and stops from its bubble. */
    @Test fun vocal_enregistre_envoye_et_ecoute() {
        comptes()
        appli.lancer()
        appli.cliquer("Prévenir l’administrateur (tickets finis)")
        appli.attendre("Aucun message")
        micro().performClick()
        val demande = shadowOf(activite()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), demande.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activite().onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        micro().performTouchInput { down(center) }
        appli.attendre("Glisser pour annuler")
        tenir(2_200)
        micro().performTouchInput { up() }
        attendreDescription("Écouter")
        val vocal = fil().single()
        assertTrue(vocal.getBoolean("vocal"))
        assertTrue(vocal.getInt("duree") in 2..3)
        // Levels were taken while the finger held: the waveform has its bars.
        assertTrue(vocal.getString("onde").split(",").size > 5)
        assertEquals("m4a-essai", Banc.appel("GET", "/api/messages/${vocal.getInt("id")}/audio", admin.jeton))

        val fichier = File(app.cacheDir, "vocal_${vocal.getInt("id")}.m4a")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fichier.absolutePath), ShadowMediaPlayer.MediaInfo(60_000, 0))
        description("Écouter").performClick()
        regle.waitUntil(10_000) { laisser(100); regle.onAllNodes(hasContentDescription("Arrêter")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("m4a-essai", fichier.readText())
        description("Arrêter").performClick()
        attendreDescription("Écouter")
    }

    /** The voice gesture: a tap sends nothing; sliding left cancels past its threshold, not before;
     *  sliding up locks past its threshold; locked, pause and resume, then send. */
    @Test fun geste_vocal_annuler_verrouiller() {
        comptes()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        appli.lancer()
        description("Chat avec l’administrateur").performClick()
        appli.attendre("Aucun message")
        micro().performClick()
        regle.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Maintenez le micro pour enregistrer" }

        val centre = micro().fetchSemanticsNode().boundsInRoot.center
        val racine = regle.onRoot()
        racine.performTouchInput { down(centre); moveBy(Offset(-100.dp.toPx(), 0f)) }
        appli.attendre("Glisser pour annuler")
        racine.performTouchInput { moveBy(Offset(-20.dp.toPx(), 0f)) }
        appli.attendreAbsence("Glisser pour annuler")
        racine.performTouchInput { up() }

        racine.performTouchInput { down(centre); moveBy(Offset(0f, -70.dp.toPx())) }
        appli.attendre("Glisser pour annuler")
        racine.performTouchInput { moveBy(Offset(0f, -20.dp.toPx())) }
        appli.attendreAbsence("Glisser pour annuler")
        racine.performTouchInput { up() }
        description("Pause").performClick()
        attendreDescription("Reprendre")
        description("Reprendre").performClick()
        attendreDescription("Pause")
        tenir(1_200)
        description("Envoyer le vocal").performClick()
        attendreDescription("Écouter")
        assertTrue(fil().single().getInt("duree") >= 1)
    }

    /** Job 10: a picked image is sent as a JPEG of at most 1600 px with its caption; its thumbnail
     *  opens full screen. */
    @Test fun photo_envoyee_avec_legende_et_plein_ecran() {
        comptes()
        appli.lancer()
        description("Chat avec l’administrateur").performClick()
        appli.attendre("Aucun message")
        description("Joindre une photo").performClick()
        choisirPhoto(jpeg(2000, 1000))
        attendreDialogue("Photo à envoyer")
        saisirDialogue("Reçu du jour")
        dansDialogue("Envoyer")
        appli.attendre("Reçu du jour")
        val photo = fil().single()
        assertTrue(photo.getBoolean("photo"))
        assertEquals("Reçu du jour", photo.getString("texte"))
        // The thumbnail is the server's copy, kept in the app's cache: PreparerPhoto's JPEG.
        attendreDescription("Photo")
        val taille = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(File(app.cacheDir, "photo_${photo.getInt("id")}.jpg").absolutePath, taille)
        assertEquals(1600 to 800, taille.outWidth to taille.outHeight)
        description("Photo").performClick()
        attendreDialogue("Photo en plein écran")
    }

    /** Job 11: the Chat tab lists the seller's thread with its last message and presence, opens it
     *  (the admin answers there); a broadcast with a photo to one zone reaches its sellers only. */
    @Test fun onglet_chat_et_diffusion() {
        comptes("admin")
        val autre = Banc.vendeur(admin, Banc.zone(admin, "Cocody"), "Adjoua Vendeuse")
        ecrire("Stock fini", deAdmin = false)
        Banc.appel("GET", "/api/compteurs?actif=1", vendeur.jeton)
        appli.lancer()
        appli.cliquer("Chat")
        appli.attendre("Stock fini")
        appli.cliquer("Koffi Vendeur")
        appli.attendre("En ligne")
        assertEquals(1, contenu("Stock fini"))
        regle.onNode(hasSetTextAction()).performTextInput("Lot envoyé")
        envoyer()
        assertEquals("Lot envoyé", fil().last().getString("texte"))
        appli.cliquer("‹")

        description("Message à tous").performClick()
        attendreDialogue("Cocody")
        dansDialogue("Cocody")
        attendreDialogue("Cocody")
        saisirDialogue("Nouveaux tarifs")
        dansDialogue("Joindre une photo")
        choisirPhoto(jpeg(300, 200))
        attendreDialogue("Photo jointe")
        dansDialogue("Envoyer")
        regle.waitUntil(10_000) { laisser(100); ShadowToast.getTextOfLatestToast() == "Message envoyé à 1 vendeur" }
        val recu = Banc.objet("GET", "/api/vendeur/messages", autre.jeton).getJSONArray("messages").getJSONObject(0)
        assertTrue(recu.getBoolean("diffusion") && recu.getBoolean("photo"))
        assertEquals("Nouveaux tarifs", recu.getString("texte"))
        assertFalse(fil().any { it.getBoolean("diffusion") })
    }
}
