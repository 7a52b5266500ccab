package org.galvetec.tickets

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.ToneGenerator
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToneGenerator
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

/** The conversation (text, reply, delete), voice notes, photos, the admin's Chat tab and broadcast. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [MicroEssai::class])
class ChatTest {
    @get:Rule val appli = Appli()
    private val regle get() = appli.regle
    private val app get() = appli.app

    private val admin = Banc.admin()
    private val vendeur = Banc.vendeur(admin)

    /** The app started with the seller's session. */
    private fun lancer() {
        Banc.session(vendeur)
        appli.lancer()
    }

    /** The seller opens their chat from their home's header. */
    private fun ouvrirChat() {
        lancer()
        appli.cliquer(appli.icone("Chat avec l’administrateur"))
    }

    private val filAdmin get() = "/api/admin/conversations/${vendeur.id}"

    /** The thread as the admin's phone reads it (which marks it read on the admin's side). */
    private fun fil() = Banc.liste(Banc.objet("GET", filAdmin, admin.jeton).getJSONArray("messages"))

    private fun attendreIcone(d: String) = appli.attendre(hasContentDescription(d))

    /** A real JPEG of the given size, one colour. */
    private fun jpeg(largeur: Int, hauteur: Int): ByteArray {
        val b = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888)
        Canvas(b).drawColor(Color.rgb(0, 160, 200))
        return ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /** Answers the image picker the app started with a photo of these bytes. */
    private fun choisirPhoto(octets: ByteArray) = assertEquals(Intent.ACTION_GET_CONTENT, appli.choisir(octets, "photo.jpg").action)

    /** A finger held on the node for 700 ms of the looper's clock, then lifted. */
    private fun appuiLong(noeud: SemanticsNodeInteraction) {
        noeud.performTouchInput { down(center) }
        appli.avancer(700)
        noeud.performTouchInput { up() }
    }

    /**
     * A finger holds the microphone for [ms] of real time (the recording's duration) while the
     * looper's clock keeps pace (its level every 100 ms), unlike Appli.avancer's single jump.
     */
    private fun tenir(ms: Long) {
        val fin = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < fin) { Thread.sleep(50); appli.avancer(50) }
    }

    private fun micro() = appli.icone("Maintenir pour enregistrer")

    /** Taps send; waits until the field is emptied (the microphone is back), i.e. the server took it. */
    private fun envoyer() {
        appli.cliquer(appli.icone("Envoyer"))
        attendreIcone("Maintenir pour enregistrer")
    }

    /** From the banner, the seller replies to the admin's message, then deletes the reply. */
    @Test fun vendeur_repond_puis_supprime() {
        val bonjour = Banc.ecrire(admin, "Bonjour Koffi", vendeur)
        lancer()
        appli.cliquer("1 nouveau message")
        appuiLong(appli.attendre("Bonjour Koffi"))
        appli.attendre("Réponse à Administrateur")
        regle.onNode(hasSetTextAction()).performTextInput("Bien reçu")
        envoyer()
        appli.attendreAbsence("Réponse à Administrateur")
        val reponse = fil().last()
        assertEquals("Bien reçu", reponse.getString("texte"))
        assertEquals(bonjour, reponse.getJSONObject("reponse").getInt("id"))

        appli.cliquer(appli.icone("Supprimer"))
        appli.attendre("Supprimer ce message ?")
        appli.cliquer(appli.dansDialogue("Supprimer"))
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
        ouvrirChat()
        appli.attendre("Aucun message")
        // An empty text sends nothing.
        regle.onNode(hasSetTextAction()).performTextInput("   ")
        regle.onNode(hasSetTextAction()).performImeAction()
        regle.onNode(hasSetTextAction()).performTextInput("Mon stock")
        val question = Banc.ecrire(admin, "Combien reste-t-il ?", vendeur)
        envoyer()
        // The thread's poll, every 3 s of the looper's clock, which Appli's waits let run.
        appli.attendre("Combien reste-t-il ?")
        assertEquals(listOf("Combien reste-t-il ?", "Mon stock"), fil().map { it.getString("texte") })
        // The admin's phone has read the thread (fil() above): my message gets its double tick.
        appli.attendre("✓✓")
        Banc.appel("DELETE", "/api/messages/$question", admin.jeton)
        appli.attendre("Message supprimé")
        appli.attendreAbsence("Combien reste-t-il ?")
    }

    /** Reply quoting: the quote's author as the reader sees it, the reply bar's cancel, the jump. */
    @Test fun citations_annulation_et_saut() {
        val question = Banc.ecrire(vendeur, "Ma question du matin")
        repeat(14) { Banc.ecrire(if (it % 2 == 0) admin else vendeur, "Ligne $it", vendeur) }
        Banc.ecrire(admin, "Voici la réponse", vendeur, question)
        ouvrirChat()
        appli.attendre("Voici la réponse")
        // Cancelled, the reply bar goes and nothing is quoted.
        appuiLong(appli.attendre("Ligne 13"))
        appli.attendre("Réponse à Vous")
        appli.cliquer(appli.icone("Annuler la réponse"))
        appli.attendreAbsence("Réponse à")
        appuiLong(appli.attendre("Ligne 12"))
        appli.attendre("Réponse à Administrateur")
        regle.onNode(hasSetTextAction()).performTextInput("Noté")
        envoyer()
        assertEquals("Ligne 12", fil().last().getJSONObject("reponse").getString("apercu"))
        // My message quotes the admin's: its quote reads the admin's name; the admin's quotes mine:
        // it reads "Vous".
        appli.attendreQue("citation de Ligne 12") { appli.nombre(hasText("Administrateur") and hasText("Ligne 12")) == 1 }
        assertEquals(1, appli.nombre(hasText("Vous") and hasText("Ma question du matin")))
        // The quoted message, at the top, far above: its quote leads there.
        assertEquals(0, appli.nombre("Ligne 0", exact = true))
        appli.cliquer("Ma question du matin")
        appli.attendreQue("pas de saut") { appli.nombre("Ligne 0", exact = true) == 1 }
    }

    /** The microphone permission is asked first; a held note is sent with its duration and
     *  waveform, then plays and stops from its bubble. */
    @Test fun vocal_enregistre_envoye_et_ecoute() {
        lancer()
        appli.cliquer("Prévenir l’administrateur (tickets finis)")
        appli.attendre("Aucun message")
        micro().performClick()
        val demande = shadowOf(appli.activite()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), demande.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        appli.activite().onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        micro().performTouchInput { down(center) }
        appli.attendre("Glisser pour annuler")
        // The recording's start beeps.
        val bip = ShadowToneGenerator.getPlayedTones().single()
        assertEquals(ToneGenerator.TONE_PROP_BEEP, bip.type())
        assertEquals(Duration.ofMillis(150), bip.duration())
        tenir(2_200)
        micro().performTouchInput { up() }
        attendreIcone("Écouter")
        val vocal = fil().single()
        assertTrue(vocal.getBoolean("vocal"))
        assertTrue(vocal.getInt("duree") >= 2)
        // Levels were taken while the finger held: the waveform has its bars.
        assertTrue(vocal.getString("onde").split(",").size > 5)
        assertEquals("m4a-essai", Banc.appel("GET", "/api/messages/${vocal.getInt("id")}/audio", admin.jeton))

        val fichier = File(app.cacheDir, "vocal_${vocal.getInt("id")}.m4a")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fichier.absolutePath), ShadowMediaPlayer.MediaInfo(60_000, 0))
        appli.cliquer(appli.icone("Écouter"))
        attendreIcone("Arrêter")
        assertEquals("m4a-essai", fichier.readText())
        appli.cliquer(appli.icone("Arrêter"))
        attendreIcone("Écouter")
    }

    /** Two of the admin's notes tapped one right after the other, the first still downloading: the
     *  first never plays, the second plays alone. */
    @Test fun vocal_un_seul_joue_a_la_fois() {
        val ids = List(2) {
            Banc.objet("POST", filAdmin, admin.jeton, MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("duree", "3")
                .addFormDataPart("audio", "vocal.m4a", MicroEssai.SON.toRequestBody("audio/mp4".toMediaType())).build()).getInt("id")
        }
        for (id in ids) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(app.cacheDir, "vocal_$id.m4a").absolutePath), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val joueurs = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { joueur, _ -> joueurs += joueur }
        ouvrirChat()
        appli.attendreQue("deux vocaux") { appli.nombre(hasContentDescription("Écouter")) == 2 }
        val boutons = regle.onAllNodesWithContentDescription("Écouter").fetchSemanticsNodes()
        regle.runOnUiThread { for (b in boutons) b.config[SemanticsActions.OnClick].action!!() }
        attendreIcone("Arrêter")
        Thread.sleep(500)
        appli.pomper()
        assertEquals(1, joueurs.count { shadowOf(it).state == ShadowMediaPlayer.State.STARTED })
    }

    /** The voice gesture: a tap sends nothing; sliding left cancels past its threshold, not before;
     *  sliding up locks past its threshold; locked, pause and resume, then send. */
    @Test fun geste_vocal_annuler_verrouiller() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ouvrirChat()
        appli.attendre("Aucun message")
        micro().performClick()
        appli.attendreToast("Maintenez le micro pour enregistrer")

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
        appli.cliquer(appli.icone("Pause"))
        attendreIcone("Reprendre")
        appli.cliquer(appli.icone("Reprendre"))
        attendreIcone("Pause")
        tenir(1_200)
        appli.cliquer(appli.icone("Envoyer le vocal"))
        attendreIcone("Écouter")
        assertTrue(fil().single().getInt("duree") >= 1)
    }

    /** A picked image is sent as a JPEG of at most 1600 px with its caption; its thumbnail
     *  opens full screen. */
    @Test fun photo_envoyee_avec_legende_et_plein_ecran() {
        ouvrirChat()
        appli.attendre("Aucun message")
        appli.cliquer(appli.icone("Joindre une photo"))
        choisirPhoto(jpeg(2000, 1000))
        attendreIcone("Photo à envoyer")
        appli.saisir("Légende (facultative)", "Reçu du jour")
        appli.cliquer(appli.dansDialogue("Envoyer"))
        appli.attendre("Reçu du jour")
        val photo = fil().single()
        assertTrue(photo.getBoolean("photo"))
        assertEquals("Reçu du jour", photo.getString("texte"))
        // The thumbnail is the server's copy, kept in the app's cache: PreparerPhoto's JPEG.
        attendreIcone("Photo")
        val taille = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(File(app.cacheDir, "photo_${photo.getInt("id")}.jpg").absolutePath, taille)
        assertEquals(1600 to 800, taille.outWidth to taille.outHeight)
        appli.cliquer(appli.icone("Photo"))
        attendreIcone("Photo en plein écran")
    }

    /** The Chat tab lists the seller's thread with its last message and presence, opens it
     *  (the admin answers there); a broadcast with a photo to one zone reaches its sellers only. */
    @Test fun onglet_chat_et_diffusion() {
        Banc.session(admin)
        val autre = Banc.vendeur(admin, Banc.zone(admin, "Cocody"), "Adjoua Vendeuse")
        Banc.ecrire(vendeur, "Stock fini")
        Banc.appel("GET", "/api/compteurs?actif=1", vendeur.jeton)
        appli.lancer()
        appli.cliquer("Chat")
        appli.attendre("Stock fini")
        appli.cliquer("Koffi Vendeur")
        appli.attendre("En ligne")
        assertEquals(1, appli.nombre("Stock fini", exact = true))
        regle.onNode(hasSetTextAction()).performTextInput("Lot envoyé")
        envoyer()
        assertEquals("Lot envoyé", fil().last().getString("texte"))
        appli.cliquer("‹")

        appli.cliquer(appli.icone("Message à tous"))
        appli.cliquer(appli.dansDialogue("Cocody"))
        appli.saisir("Message", "Nouveaux tarifs")
        appli.cliquer(appli.dansDialogue("Joindre une photo"))
        choisirPhoto(jpeg(300, 200))
        appli.attendre("Photo jointe")
        appli.cliquer(appli.dansDialogue("Envoyer"))
        appli.attendreToast("Message envoyé à 1 vendeur")
        val recu = Banc.objet("GET", "/api/vendeur/messages", autre.jeton).getJSONArray("messages").getJSONObject(0)
        assertTrue(recu.getBoolean("diffusion") && recu.getBoolean("photo"))
        assertEquals("Nouveaux tarifs", recu.getString("texte"))
        assertFalse(fil().any { it.getBoolean("diffusion") })
    }
}
