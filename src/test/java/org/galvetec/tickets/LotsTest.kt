package org.galvetec.tickets

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.galvetec.tickets.data.Lot
import org.galvetec.tickets.ui.admin.groupesParTarif
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowToast

/** Jobs 14 to 16: the Lots tab, the import of a lot from a PDF, the lot's detail. */
@RunWith(RobolectricTestRunner::class)
class LotsTest {
    @get:Rule val appli = Appli()

    /** An admin with one zone and a seller, whose session the app opens on the Lots tab. */
    private fun ouvrirLots(admin: Banc.Compte) {
        Banc.session(admin, "admin")
        appli.lancer()
        appli.cliquer("Lots")
        appli.attendre("Importer un lot (PDF)")
    }

    private fun activite(): Activity =
        ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()

    /** Taps the button, then answers the system picker with a document of these bytes and this name. */
    private fun choisirPdf(bouton: String, octets: ByteArray, nom: String) {
        appli.cliquer(bouton)
        val activite = activite()
        val demande = shadowOf(activite).nextStartedActivityForResult
        val attendue = ActivityResultContracts.OpenDocument().createIntent(activite, arrayOf("application/pdf"))
        assertTrue(demande.intent.filterEquals(attendue))
        assertEquals(listOf("application/pdf"), demande.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        val uri = Uri.parse("content://documents/picked/$nom")
        val resolver = shadowOf(activite.contentResolver)
        resolver.registerInputStream(uri, octets.inputStream())
        resolver.setCursor(uri, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME))
            setResults(arrayOf(arrayOf<Any>(nom)))
        })
        shadowOf(activite).receiveResult(demande.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun boutonDuDialogue(texte: String) =
        appli.regle.onNode(hasText(texte) and hasAnyAncestor(isDialog())).performClick()

    // Job 14: the lots grouped by tariff under the banner; a lot opens its detail.
    @Test fun onglet_lots_par_tarif_et_detail() {
        val admin = Banc.admin()
        val zone = Banc.zone(admin)
        val koffi = Banc.vendeur(admin, zone, "Koffi Vendeur")
        val ama = Banc.vendeur(admin, zone, "Ama Vendeuse")
        Banc.lot(admin, koffi, "lot-1000-1j.pdf")
        Banc.lot(admin, ama, "lot-500-1h.pdf")
        ouvrirLots(admin)

        appli.attendre("Lots en cours")
        appli.attendre("500 F · 1h")
        appli.attendre("1 000 F · 1 jour")
        appli.cliquer("Ama Vendeuse")
        appli.attendre("Détail du lot")
        appli.attendre("H5K7Q01")
        appli.attendre("Vendeur : Ama Vendeuse")
    }

    // Job 15: pick a PDF, preview it, choose the seller, create the lot and land on it. The same
    // codes were already given to Ama: the server's warning is what the admin is shown.
    @Test fun import_d_un_lot_depuis_un_pdf() {
        val admin = Banc.admin()
        val zone = Banc.zone(admin)
        val koffi = Banc.vendeur(admin, zone, "Koffi Vendeur")
        Banc.lot(admin, Banc.vendeur(admin, zone, "Ama Vendeuse"), "lot-500-1h.pdf")
        ouvrirLots(admin)
        appli.cliquer("Importer un lot (PDF)")

        // A file the server cannot read shows its message.
        choisirPdf("Choisir le PDF", "pas un pdf".toByteArray(), "notes.pdf")
        appli.attendre("PDF illisible")
        choisirPdf("Choisir le PDF", Banc.pdf("lot-500-1h.pdf"), "tickets-mars.pdf")
        appli.attendre("Premiers codes : H5K7Q01 · H5K7Q02 · H5K7Q03 · H5K7Q04")
        appli.attendre("tickets-mars.pdf")
        appli.attendreAbsence("PDF illisible")
        appli.attendre("5 000 F")
        appli.attendre("Profils : 1H")
        appli.cliquer("Koffi Vendeur")
        appli.cliquer("Envoyer le lot")

        appli.attendre("Détail du lot")
        appli.attendre("Vendeur : Koffi Vendeur")
        assertEquals("10 code(s) déjà présents dans un autre lot.", ShadowToast.getTextOfLatestToast())
        val lots = Banc.tableau("/api/admin/lots", admin.jeton)
        assertEquals(2, lots.length())
        assertEquals(10, Banc.disponibles(koffi).length())
    }

    // Job 16: transfer the unsold tickets to another seller, then withdraw them from the new lot.
    @Test fun detail_transferer_puis_retirer() {
        val admin = Banc.admin()
        val zone = Banc.zone(admin)
        val koffi = Banc.vendeur(admin, zone, "Koffi Vendeur")
        val ama = Banc.vendeur(admin, zone, "Ama Vendeuse")
        val lot = Banc.lot(admin, koffi, "lot-500-1h.pdf")
        Banc.disponibles(koffi).let { t -> (0 until 2).forEach { Banc.vendre(koffi, t.getJSONObject(it).getInt("id")) } }
        ouvrirLots(admin)
        appli.cliquer("Koffi Vendeur")
        appli.attendre("Vendus : 2 / 10")

        appli.cliquer("Transférer")
        appli.attendre("Transférer 8 ticket(s)")
        // The lot's own seller is not offered.
        appli.attendre("Ama Vendeuse")
        appli.regle.onAllNodesWithText("Koffi Vendeur").assertCountEquals(0)
        appli.cliquer("Ama Vendeuse")
        boutonDuDialogue("Transférer")
        appli.attendre("Vendeur : Ama Vendeuse")
        assertEquals("8 ticket(s) transféré(s) à Ama Vendeuse", ShadowToast.getTextOfLatestToast())
        assertEquals(8, Banc.disponibles(ama).length())
        assertEquals(0, Banc.disponibles(koffi).length())

        appli.cliquer("Retirer")
        appli.attendre("Retirer les tickets invendus")
        boutonDuDialogue("Retirer")
        appli.attendre("8 ticket(s) retiré(s) au vendeur")
        assertEquals("8 ticket(s) retiré(s)", ShadowToast.getTextOfLatestToast())
        assertEquals(0, Banc.disponibles(ama).length())
        val ancien = Banc.objet("GET", "/api/admin/lots/$lot", admin.jeton)
        assertEquals(2, ancien.getInt("total"))
    }

    // Withdraw and transfer are offered only while tickets remain; a finished lot says so.
    @Test fun retrait_et_transfert_tant_qu_il_reste_des_tickets() {
        val admin = Banc.admin()
        val zone = Banc.zone(admin)
        val koffi = Banc.vendeur(admin, zone, "Koffi Vendeur")
        Banc.lot(admin, koffi, "lot-1000-1j.pdf")
        Banc.disponibles(koffi).let { t -> (0 until t.length()).forEach { Banc.vendre(koffi, t.getJSONObject(it).getInt("id")) } }
        ouvrirLots(admin)
        appli.cliquer("Koffi Vendeur")
        appli.attendre("Vendus : 5 / 5")
        appli.attendre("Lot terminé le")
        appli.regle.onAllNodesWithText("Transférer").assertCountEquals(0)
        appli.regle.onAllNodesWithText("Retirer").assertCountEquals(0)
    }

    // The banner counts only the lots in progress: a finished lot adds neither tickets nor sales.
    @Test fun bandeau_des_lots_en_cours() {
        val admin = Banc.admin()
        val zone = Banc.zone(admin)
        val koffi = Banc.vendeur(admin, zone, "Koffi Vendeur")
        val ama = Banc.vendeur(admin, zone, "Ama Vendeuse")
        Banc.lot(admin, koffi, "lot-500-1h.pdf")
        Banc.disponibles(koffi).let { t -> (0 until 3).forEach { Banc.vendre(koffi, t.getJSONObject(it).getInt("id")) } }
        val fini = Banc.lot(admin, ama, "lot-1000-1j.pdf")
        Banc.vendre(ama, Banc.disponibles(ama).getJSONObject(0).getInt("id"))
        Banc.objet("POST", "/api/admin/lots/$fini/retirer", admin.jeton)
        ouvrirLots(admin)

        appli.attendre("Terminé")
        appli.regle.onNodeWithText("30 %").assertExists()
        appli.regle.onNodeWithText("1").assertExists()
        appli.regle.onNodeWithText("7").assertExists()
        appli.regle.onNodeWithText("1 500 F").assertExists()
    }

    // Lots are grouped by price and duration, shortest duration first, then the lower price.
    @Test fun groupes_par_tarif() {
        fun lot(id: Int, prix: Int, duree: String) = Lot(id, 1, 1, "Plateau", "Koffi", duree, null, null, 10, 0, 0, 0, prix, duree)
        val groupes = groupesParTarif(listOf(lot(1, 1000, "1j"), lot(2, 500, "1h"), lot(3, 200, "1h"), lot(4, 500, "1h"), lot(5, 100, "1S")))
        assertEquals(listOf(200 to "1h", 500 to "1h", 1000 to "1j", 100 to "1S"), groupes.map { it.first })
        assertEquals(listOf(2, 4), groupes[1].second.map { it.id })
    }
}
