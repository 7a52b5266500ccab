package org.galvetec.tickets

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inspector.WindowInspector
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * FileProvider keeps each authority's roots in a static cache, while Robolectric gives each test a
 * new cache folder: without this, a share after another test's share finds no root.
 */
internal fun oublierRacinesFileProvider() = FileProvider::class.java.getDeclaredField("sCache")
    .run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }

/** Admin tabs (jobs 12, 13, 17 to 20), each from MainActivity against the server of stubs/. */
@RunWith(RobolectricTestRunner::class)
class OngletsTest {
    @get:Rule val appli = Appli()
    private val regle get() = appli.regle
    private val application: Application = ApplicationProvider.getApplicationContext()

    @Before fun partages() = oublierRacinesFileProvider()

    /** Admin with a zone "Plateau" and a seller who sold [ventes] tickets of 500 F. */
    private fun ventes(ventes: Int, pct: Double = 0.0): Pair<Banc.Compte, Banc.Compte> {
        val admin = Banc.admin()
        val vendeur = Banc.vendeur(admin, Banc.zone(admin), pct = pct)
        Banc.lot(admin, vendeur)
        val dispo = Banc.disponibles(vendeur)
        repeat(ventes) { Banc.vendre(vendeur, dispo.getJSONObject(it).getInt("id")) }
        return admin to vendeur
    }

    private fun declarer(vendeur: Banc.Compte, montant: Int) =
        Banc.objet("POST", "/api/vendeur/versements", vendeur.jeton, JSONObject().put("montant", montant).put("mode", "especes"))

    private fun lancer(admin: Banc.Compte) {
        Banc.session(admin, "admin")
        appli.lancer()
        regle.mainClock.autoAdvance = false
    }

    /**
     * Robolectric never draws a dialog's window, and Compose lays a change out as it draws: once a
     * dialog changes (a field, a loader), Compose's own idle wait would never end. So these tests
     * move the clocks by hand, lay the windows out themselves and wait on their own.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun pomper() = repeat(20) {
        regle.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        WindowInspector.getGlobalWindowViews().flatMap(::racines).forEach { it.measureAndLayoutForTest() }
    }

    private fun racines(vue: View): List<ViewRootForTest> = if (vue is ViewRootForTest) listOf(vue)
        else (vue as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { racines(g.getChildAt(it)) } }.orEmpty()

    /** Waits (real time: the server answers over the network) until the condition holds. */
    private fun attendreQue(quoi: String, condition: () -> Boolean) {
        val fin = System.currentTimeMillis() + 15_000
        while (true) {
            pomper()
            if (condition()) return
            check(System.currentTimeMillis() < fin) { "$quoi (dernier message : ${ShadowToast.getTextOfLatestToast()})" }
            Thread.sleep(20)
        }
    }

    private fun voit(texte: String) = regle.onAllNodesWithText(texte, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun attendre(texte: String) = attendreQue("« $texte » absent") { voit(texte) }
    private fun attendreAbsence(texte: String) = attendreQue("« $texte » toujours là") { !voit(texte) }
    private fun attendreToast(texte: String) = attendreQue("pas de toast « $texte »") { ShadowToast.getTextOfLatestToast() == texte }

    private fun cliquer(noeud: SemanticsNodeInteraction) { noeud.performClick(); pomper() }

    /** Taps the last node with exactly this text (a tab comes after its title, a dialog after the screen). */
    private fun cliquer(texte: String) { attendre(texte); cliquer(regle.onAllNodesWithText(texte).onLast()) }

    private fun cliquerIcone(description: String) = cliquer(regle.onNodeWithContentDescription(description))

    /** Types into the field through its SetText action, without focus (a focused field keeps a dialog busy). */
    private fun saisir(champ: String, texte: String) {
        regle.onNode(hasSetTextAction() and hasText(champ)).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(texte)) }
        pomper()
    }

    private fun dansDialogue(texte: String) = regle.onNode(hasText(texte) and hasAnyAncestor(isDialog()))

    /** The intent a share opened: a chooser around ACTION_SEND */
    private fun partage(): Intent {
        lateinit var choix: Intent
        attendreQue("pas de partage") { shadowOf(application).nextStartedActivity?.also { choix = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, choix.action)
        @Suppress("DEPRECATION") val envoi = choix.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, envoi.action)
        return envoi
    }

    /** The shared file: its Uri (through the app's FileProvider) and its bytes read back. */
    private fun fichierPartage(): Pair<Uri, ByteArray> {
        @Suppress("DEPRECATION") val uri = partage().getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("org.galvetec.tickets.fichiers", uri.authority)
        return uri to application.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    @Test fun tableau_de_bord_et_ses_liens() {
        val (admin, vendeur) = ventes(1)
        declarer(vendeur, 300)
        Banc.objet("POST", "/api/vendeur/messages", vendeur.jeton, JSONObject().put("texte", "Bonjour"))
        lancer(admin)
        attendre("500 F · 1 t.")
        attendre("1 versement(s) à confirmer")
        attendre("Écart : Koffi Vendeur")
        attendre("Plateau")
        cliquerIcone("Rapports")
        attendre("Ventes et versements")
        cliquer("‹")
        cliquerIcone("Notifications")
        attendre("Versement déclaré")
        cliquer("‹")
        cliquer("1 nouveau message")
        attendre("Vos vendeurs")
        cliquer("Accueil")
        cliquer("1 versement(s) à confirmer")
        attendre("Confirmer la réception")
        cliquer("Accueil")
        cliquerIcone("Se déconnecter")
        attendre("Se connecter")
    }

    @Test fun inventaire_face_a_la_periode_precedente() {
        // 10 %: each 500 F ticket leaves 50 F to the seller.
        lancer(ventes(2, pct = 10.0).first)
        cliquer("Inventaire")
        attendre("7 derniers jours · chiffre brut")
        attendre("1 000 F")
        attendre("2 tickets · commissions 100 F")
        attendre("7 jours précédents : 0 F")
        cliquer("Net à verser")
        attendre("900 F")
        cliquer("Aujourd’hui")
        attendre("Aujourd’hui · net à verser")
        attendre("Veille : 0 F")
    }

    @Test fun versements_confirmer_et_signaler() {
        val (admin, vendeur) = ventes(2)
        declarer(vendeur, 800)
        declarer(vendeur, 1000)
        lancer(admin)
        cliquer("Versements")
        attendre("Écart −200 F")
        attendre("Conforme")
        // Newest first: the 1000 F payment, which matches what was expected.
        cliquer(regle.onAllNodesWithText("Confirmer la réception")[0])
        attendreToast("Versement confirmé")
        attendre("0 / 1")
        cliquer("Signaler")
        saisir("Motif (facultatif)", "Il manque 200 F")
        cliquer(dansDialogue("Signaler"))
        attendreToast("Versement signalé")
        attendre("Aucun versement à confirmer.")
        cliquer("Signalés")
        attendre("Motif : Il manque 200 F")
        cliquer("Confirmés")
        attendre("1 000 F")
        val statuts = Banc.tableau("/api/admin/versements", admin.jeton).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        assertEquals(listOf(1000 to "confirme", 800 to "signale"), statuts.map { it.getInt("montant") to it.getString("statut") })
        assertEquals("Il manque 200 F", statuts[1].getString("note_admin"))
        // The dashboard follows: nothing left to confirm.
        cliquer("Accueil")
        attendre("Vendu aujourd’hui")
        attendreAbsence("versement(s) à confirmer")
    }

    @Test fun vendeurs_creer_modifier_commission_pin_bloquer() {
        val admin = Banc.admin()
        Banc.zone(admin)
        val tel = Banc.telephone()
        lancer(admin)
        cliquer("Vendeurs")
        cliquer("Ajouter un vendeur")
        cliquer("Plateau")
        saisir("Téléphone (identifiant)", tel)
        dansDialogue("Créer").assertIsNotEnabled()
        saisir("Nom", "Moussa")
        saisir("Tickets", "5")
        attendre("= 10 % (5 tickets sur 50)")
        cliquer(dansDialogue("Créer"))
        attendre("Accès de Moussa")
        cliquer("Envoyer")
        val pin = Regex("Code PIN : (\\d{6})").find(partage().getStringExtra(Intent.EXTRA_TEXT)!!)!!.groupValues[1]
        Banc.objet("POST", "/api/auth/vendeur", corps = JSONObject().put("telephone", tel).put("pin", pin))
        cliquer("Fermer")

        cliquer("Moussa")
        attendre("Commission : 10 % (5 tickets sur 50)")
        cliquer("Modifier le nom / le numéro")
        saisir("Nom du vendeur", "")
        dansDialogue("Enregistrer").assertIsNotEnabled()
        saisir("Nom du vendeur", "Moussa Traoré")
        cliquer(dansDialogue("Enregistrer"))
        attendreToast("Vendeur modifié")

        cliquer("Moussa Traoré")
        cliquer("Commission du vendeur")
        saisir("Tickets", "10")
        cliquer(dansDialogue("Enregistrer"))
        attendreToast("Commission de Moussa Traoré : 20 % (10 tickets sur 50)")

        cliquer("Moussa Traoré")
        cliquer("Nouveau code PIN")
        attendre("Accès de Moussa Traoré")
        cliquer("Envoyer")
        val nouveau = Regex("Code PIN : (\\d{6})").find(partage().getStringExtra(Intent.EXTRA_TEXT)!!)!!.groupValues[1]
        Banc.objet("POST", "/api/auth/vendeur", corps = JSONObject().put("telephone", tel).put("pin", nouveau))
        cliquer("Fermer")

        cliquer("Moussa Traoré")
        cliquer("Bloquer ce vendeur")
        attendreToast("Moussa Traoré est bloqué")
        attendre("0 actifs")
        val v = Banc.tableau("/api/admin/vendeurs", admin.jeton).getJSONObject(0)
        assertEquals("Moussa Traoré", v.getString("nom"))
        assertEquals(20.0, v.getDouble("commission_pct"), 0.0)
        assertFalse(v.getBoolean("actif"))
        cliquer("Moussa Traoré")
        attendre("Débloquer ce vendeur")
    }

    @Test fun zones_creer_script_partager_copier() {
        val admin = Banc.admin()
        lancer(admin)
        cliquer("Zones")
        cliquer("Ajouter une zone")
        dansDialogue("Créer").assertIsNotEnabled()
        saisir("Nom de la zone", "Zone Nord 2")
        cliquer(dansDialogue("Créer").assertIsEnabled())
        attendre("Script de Zone Nord 2")
        cliquer("Partager le fichier .rsc")
        val (uri, octets) = fichierPartage()
        assertEquals("zone-nord-2.rsc", uri.lastPathSegment)
        val script = String(octets)
        assertTrue(script, script.contains(":global orionZone \"Zone Nord 2\""))
        cliquer("Copier le texte")
        val presse = application.getSystemService(ClipboardManager::class.java)!!
        assertEquals(script, presse.primaryClip!!.getItemAt(0).text.toString())
        cliquer("Fermer")

        cliquer("Nouveau script (nouvelle clé)")
        attendre("Nouveau script pour Zone Nord 2 ?")
        cliquer("Générer")
        attendre("Script de Zone Nord 2")
        cliquer("Copier le texte")
        val nouveau = presse.primaryClip!!.getItemAt(0).text.toString()
        val cle = Regex(":global orionCle \"(\\w+)\"")
        assertTrue(cle.find(nouveau)!!.groupValues[1] != cle.find(script)!!.groupValues[1])
        assertEquals("Zone Nord 2", Banc.tableau("/api/admin/zones", admin.jeton).getJSONObject(0).getString("nom"))
    }

    @Test fun rapports_export_pdf_et_excel() {
        val (admin, vendeur) = ventes(1)
        declarer(vendeur, 500)
        lancer(admin)
        cliquerIcone("Rapports")
        attendre("Confirmé : 0 F")
        attendre("Ventes par jour")
        cliquer("Aujourd’hui")
        attendreAbsence("Ventes par jour")
        val jour = LocalDate.now()
        cliquer("PDF")
        val (pdf, octetsPdf) = fichierPartage()
        assertEquals("rapport-$jour-au-$jour.pdf", pdf.lastPathSegment)
        assertEquals("%PDF", String(octetsPdf, 0, 4))
        cliquer("Excel")
        val (xlsx, octetsXlsx) = fichierPartage()
        assertEquals("rapport-$jour-au-$jour.xlsx", xlsx.lastPathSegment)
        assertEquals("PK", String(octetsXlsx, 0, 2))
    }
}
