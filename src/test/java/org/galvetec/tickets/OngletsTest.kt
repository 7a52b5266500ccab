/*
 * Drives each admin tab of the app end to end under Robolectric. A Banc helper seeds accounts,
 * sales, payment declarations and messages on the server, lancer opens an admin session and starts
 * the app, and the Appli rule clicks, types and waits on the Compose screen. Assertions then check
 * several things: what is shown, the toasts, the shared files and the clipboard, and, through
 * Banc.tableau with the admin's token, what the server stored. Each test builds its own data
 * before lancer, so the tabs show it on opening.
 */
package org.galvetec.tickets

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Admin tabs, each from MainActivity against the server of stubs/. */
@RunWith(RobolectricTestRunner::class)
class OngletsTest {
    /**
     * Shared by every test and helper here: the Appli rule starts the activity, reads the share
     * intents and waits on the screen.
     */
    @get:Rule val appli = Appli()

    /**
     * Order matters: the session is stored before the app starts, so the app opens on the admin's
     * home rather than on the login screen, as the waits that follow expect.
     */
    private fun lancer(admin: Banc.Compte) {
        Banc.session(admin)
        appli.lancer()
    }

    /** Sends the access dialog's text, which carries the PIN: the server takes it for [tel], and the dialog closes. */
    private fun envoyerAcces(tel: String) {
        appli.cliquer("Envoyer")
        // The PIN is taken from the text handed to the share sheet, as the six digits after the
        // label; if the label or the digits are missing, find returns null and the !! fails the
        // test right there.
        val pin = Regex("Code PIN : (\\d{6})").find(appli.partage().getStringExtra(Intent.EXTRA_TEXT)!!)!!.groupValues[1]
        Banc.objet("POST", "/api/auth/vendeur", corps = JSONObject().put("telephone", tel).put("pin", pin))
        appli.cliquer("Fermer")
    }

    /**
     * One 500 F ticket is sold but only 300 F is declared, and that shortfall makes the gap line
     * name the seller and leaves one payment waiting. Each link is followed, then the back arrow
     * or Accueil returns to the dashboard before the next one, ending with logout.
     */
    @Test fun tableau_de_bord_et_ses_liens() {
        val (admin, vendeur) = Banc.ventes(1)
        Banc.declarer(vendeur, 300)
        Banc.ecrire(vendeur, "Bonjour")
        lancer(admin)
        appli.attendre("500 F · 1 t.")
        appli.attendre("1 versement(s) à confirmer")
        appli.attendre("Écart : Koffi Vendeur")
        appli.attendre("Plateau")
        appli.cliquer(appli.icone("Rapports"))
        appli.attendre("Ventes et versements")
        appli.cliquer("‹")
        appli.cliquer(appli.icone("Notifications"))
        appli.attendre("Versement déclaré")
        appli.cliquer("‹")
        // The unread count comes from the seller's Bonjour written above, and the link leads to
        // the sellers' conversation list.
        appli.cliquer("1 nouveau message")
        appli.attendre("Vos vendeurs")
        appli.cliquer("Accueil")
        appli.cliquer("1 versement(s) à confirmer")
        appli.attendre("Confirmer la réception")
        appli.cliquer("Accueil")
        appli.deconnecter()
    }

    /**
     * Two tickets of 500 F give a gross 1 000 F. The 10 % commission is 50 F a ticket, so 100 F in
     * all, and the net to pay is 1 000 − 100 = 900 F. No sales fall in the earlier window, hence
     * the 0 F comparisons.
     */
    @Test fun inventaire_face_a_la_periode_precedente() {
        // 10 %: each 500 F ticket leaves 50 F to the seller.
        lancer(Banc.ventes(2, pct = 10.0).first)
        appli.cliquer("Inventaire")
        appli.attendre("7 derniers jours · chiffre brut")
        appli.attendre("1 000 F")
        appli.attendre("2 tickets · commissions 100 F")
        appli.attendre("7 jours précédents : 0 F")
        appli.cliquer("Net à verser")
        appli.attendre("900 F")
        // Switching to the day period changes both the title and the comparison label, which
        // becomes the previous day (Veille).
        appli.cliquer("Aujourd’hui")
        appli.attendre("Aujourd’hui · net à verser")
        appli.attendre("Veille : 0 F")
    }

    /**
     * Two tickets make 1 000 F owed at each declaration, so the 800 F payment shows a gap of −200
     * F and the 1 000 F one shows as conforming.
     */
    @Test fun versements_confirmer_et_signaler() {
        val (admin, vendeur) = Banc.ventes(2)
        Banc.declarer(vendeur, 800)
        Banc.declarer(vendeur, 1000)
        lancer(admin)
        appli.cliquer("Versements")
        appli.attendre("Écart −200 F")
        appli.attendre("Conforme")
        // Newest first: the 1000 F payment, which matches what was expected.
        appli.cliquer(appli.regle.onAllNodesWithText("Confirmer la réception")[0])
        appli.attendreToast("Versement confirmé")
        appli.attendre("0 / 1")
        // Only the 800 F payment remains to confirm, so the single Signaler button belongs to it;
        // the dialog has its own Signaler button, hence dansDialogue.
        appli.cliquer("Signaler")
        appli.saisir("Motif (facultatif)", "Il manque 200 F")
        appli.cliquer(appli.dansDialogue("Signaler"))
        appli.attendreToast("Versement signalé")
        appli.attendre("Aucun versement à confirmer.")
        appli.cliquer("Signalés")
        appli.attendre("Motif : Il manque 200 F")
        appli.cliquer("Confirmés")
        appli.attendre("1 000 F")
        // The server lists payments newest first too, so index 1 is the reported 800 F payment
        // that carries the admin's note.
        val statuts = Banc.tableau("/api/admin/versements", admin.jeton)
        assertEquals(listOf(1000 to "confirme", 800 to "signale"), statuts.map { it.getInt("montant") to it.getString("statut") })
        assertEquals("Il manque 200 F", statuts[1].getString("note_admin"))
        // The dashboard follows: nothing left to confirm.
        appli.cliquer("Accueil")
        appli.attendre("Vendu aujourd’hui")
        appli.attendreAbsence("versement(s) à confirmer")
    }

    /**
     * Créer stays disabled with only a phone number entered. Commission is typed as tickets out of
     * 50: 5 tickets gives 5 / 50 = 10 %, and later 10 tickets gives 20 %, which the server stores
     * as commission_pct 20.0.
     */
    @Test fun vendeurs_creer_modifier_commission_pin_bloquer() {
        val admin = Banc.admin()
        Banc.zone(admin)
        val tel = Banc.telephone()
        lancer(admin)
        appli.cliquer("Vendeurs")
        appli.cliquer("Ajouter un vendeur")
        appli.cliquer("Plateau")
        appli.saisir("Téléphone (identifiant)", tel)
        appli.dansDialogue("Créer").assertIsNotEnabled()
        appli.saisir("Nom", "Moussa")
        appli.saisir("Tickets", "5")
        appli.attendre("= 10 % (5 tickets sur 50)")
        appli.cliquer(appli.dansDialogue("Créer"))
        appli.attendre("Accès de Moussa")
        envoyerAcces(tel)

        appli.cliquer("Moussa")
        appli.attendre("Commission : 10 % (5 tickets sur 50)")
        // Clearing the name must disable Enregistrer, so an empty name cannot be saved.
        appli.cliquer("Modifier le nom / le numéro")
        appli.saisir("Nom du vendeur", "")
        appli.dansDialogue("Enregistrer").assertIsNotEnabled()
        appli.saisir("Nom du vendeur", "Moussa Traoré")
        appli.cliquer(appli.dansDialogue("Enregistrer"))
        appli.attendreToast("Vendeur modifié")

        appli.cliquer("Moussa Traoré")
        appli.cliquer("Commission du vendeur")
        appli.saisir("Tickets", "10")
        appli.cliquer(appli.dansDialogue("Enregistrer"))
        appli.attendreToast("Commission de Moussa Traoré : 20 % (10 tickets sur 50)")

        appli.cliquer("Moussa Traoré")
        // A new PIN reopens the same access dialog, and the fresh code is checked against the
        // server the same way as the first.
        appli.cliquer("Nouveau code PIN")
        appli.attendre("Accès de Moussa Traoré")
        envoyerAcces(tel)

        appli.cliquer("Moussa Traoré")
        appli.cliquer("Bloquer ce vendeur")
        appli.attendreToast("Moussa Traoré est bloqué")
        // The only seller is now blocked, so the active count falls to zero, while the server
        // still lists them with actif false.
        appli.attendre("0 actifs")
        val v = Banc.tableau("/api/admin/vendeurs", admin.jeton)[0]
        assertEquals("Moussa Traoré", v.getString("nom"))
        assertEquals(20.0, v.getDouble("commission_pct"), 0.0)
        assertFalse(v.getBoolean("actif"))
        appli.cliquer("Moussa Traoré")
        appli.attendre("Débloquer ce vendeur")
    }

    /**
     * The file name is the zone name lowercased with spaces turned into dashes, so Zone Nord 2
     * gives zone-nord-2.rsc. The copied text must equal the shared file's content exactly.
     */
    @Test fun zones_creer_script_partager_copier() {
        val admin = Banc.admin()
        lancer(admin)
        appli.cliquer("Zones")
        appli.cliquer("Ajouter une zone")
        appli.dansDialogue("Créer").assertIsNotEnabled()
        appli.saisir("Nom de la zone", "Zone Nord 2")
        appli.cliquer(appli.dansDialogue("Créer").assertIsEnabled())
        appli.attendre("Script de Zone Nord 2")
        appli.cliquer("Partager le fichier .rsc")
        val (uri, octets) = appli.fichierPartage()
        assertEquals("zone-nord-2.rsc", uri.lastPathSegment)
        val script = String(octets)
        assertTrue(script, script.contains(":global orionZone \"Zone Nord 2\""))
        appli.cliquer("Copier le texte")
        val presse = appli.app.getSystemService(ClipboardManager::class.java)!!
        assertEquals(script, presse.primaryClip!!.getItemAt(0).text.toString())
        appli.cliquer("Fermer")

        // Regenerating keeps the zone but changes its key: the orionCle values of the scripts
        // copied before and after must differ, while the server still has the zone named Zone Nord
        // 2.
        appli.cliquer("Nouveau script (nouvelle clé)")
        appli.attendre("Nouveau script pour Zone Nord 2 ?")
        appli.cliquer("Générer")
        appli.attendre("Script de Zone Nord 2")
        appli.cliquer("Copier le texte")
        val nouveau = presse.primaryClip!!.getItemAt(0).text.toString()
        val cle = Regex(":global orionCle \"(\\w+)\"")
        assertTrue(cle.find(nouveau)!!.groupValues[1] != cle.find(script)!!.groupValues[1])
        assertEquals("Zone Nord 2", Banc.tableau("/api/admin/zones", admin.jeton)[0].getString("nom"))
    }

    /**
     * The 500 F declared is not confirmed yet, so the report shows 0 F confirmed. On the day
     * period the per-day chart disappears, and both exports use today's date as their start and
     * end.
     */
    @Test fun rapports_export_pdf_et_excel() {
        val (admin, vendeur) = Banc.ventes(1)
        Banc.declarer(vendeur, 500)
        lancer(admin)
        appli.cliquer(appli.icone("Rapports"))
        appli.attendre("Confirmé : 0 F")
        appli.attendre("Ventes par jour")
        appli.cliquer("Aujourd’hui")
        appli.attendreAbsence("Ventes par jour")
        val jour = LocalDate.now()
        appli.cliquer("PDF")
        val (pdf, octetsPdf) = appli.fichierPartage()
        assertEquals("rapport-$jour-au-$jour.pdf", pdf.lastPathSegment)
        // Content is checked by its signature: a PDF starts with %PDF, and an .xlsx file is a ZIP
        // archive, which starts with PK.
        assertEquals("%PDF", String(octetsPdf, 0, 4))
        appli.cliquer("Excel")
        val (xlsx, octetsXlsx) = appli.fichierPartage()
        assertEquals("rapport-$jour-au-$jour.xlsx", xlsx.lastPathSegment)
        assertEquals("PK", String(octetsXlsx, 0, 2))
    }
}
