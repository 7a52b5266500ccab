package org.galvetec.tickets

import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.galvetec.tickets.data.Lot
import org.galvetec.tickets.ui.admin.groupesParTarif
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The Lots tab, the import of a lot from a PDF, the lot's detail. */
@RunWith(RobolectricTestRunner::class)
class LotsTest {
    @get:Rule val appli = Appli()

    /** An admin with two sellers in one zone. */
    private val admin = Banc.admin()
    private val zone = Banc.zone(admin)
    private val koffi = Banc.vendeur(admin, zone)
    private val ama = Banc.vendeur(admin, zone, "Ama Vendeuse")

    /** The admin's session opens the app on the Lots tab. */
    private fun ouvrirLots() {
        Banc.session(admin)
        appli.lancer()
        appli.cliquer("Lots")
        appli.attendre("Importer un lot (PDF)")
    }

    /** Taps "Choisir le PDF", then answers the system picker, which must ask for a PDF, with a document of these bytes and this name. */
    private fun choisirPdf(octets: ByteArray, nom: String) {
        appli.cliquer("Choisir le PDF")
        val demande = appli.choisir(octets, nom)
        assertTrue(demande.filterEquals(ActivityResultContracts.OpenDocument().createIntent(appli.app, arrayOf("application/pdf"))))
        assertEquals(listOf("application/pdf"), demande.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
    }

    // The lots grouped by tariff under the banner; a lot opens its detail.
    @Test fun onglet_lots_par_tarif_et_detail() {
        Banc.lot(admin, koffi, "lot-1000-1j.pdf")
        Banc.lot(admin, ama)
        ouvrirLots()

        appli.attendre("Lots en cours")
        appli.attendre("500 F · 1h")
        appli.attendre("1 000 F · 1 jour")
        appli.cliquer("Ama Vendeuse")
        appli.attendre("Détail du lot")
        appli.attendre("H5K7Q01")
        appli.attendre("Vendeur : Ama Vendeuse")
    }

    // Pick a PDF, preview it, choose the seller, create the lot and land on it. The same
    // codes were already given to Ama: the server's warning is what the admin is shown.
    @Test fun import_d_un_lot_depuis_un_pdf() {
        Banc.lot(admin, ama)
        ouvrirLots()
        appli.cliquer("Importer un lot (PDF)")

        // A file the server cannot read shows its message.
        choisirPdf("pas un pdf".toByteArray(), "notes.pdf")
        appli.attendre("PDF illisible")
        choisirPdf(Banc.pdf("lot-500-1h.pdf"), "tickets-mars.pdf")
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
        assertEquals(2, Banc.tableau("/api/admin/lots", admin.jeton).size)
        assertEquals(10, Banc.disponibles(koffi).size)
    }

    // Transfer the unsold tickets to another seller, then withdraw them from the new lot.
    @Test fun detail_transferer_puis_retirer() {
        val lot = Banc.lot(admin, koffi)
        Banc.vendre(koffi, 2)
        ouvrirLots()
        appli.cliquer("Koffi Vendeur")
        appli.attendre("Vendus : 2 / 10")

        appli.cliquer("Transférer")
        appli.attendre("Transférer 8 ticket(s)")
        // The lot's own seller is not offered.
        appli.attendre("Ama Vendeuse")
        appli.regle.onAllNodesWithText("Koffi Vendeur").assertCountEquals(0)
        appli.cliquer("Ama Vendeuse")
        appli.cliquer(appli.dansDialogue("Transférer"))
        appli.attendre("Vendeur : Ama Vendeuse")
        assertEquals("8 ticket(s) transféré(s) à Ama Vendeuse", ShadowToast.getTextOfLatestToast())
        assertEquals(8, Banc.disponibles(ama).size)
        assertEquals(0, Banc.disponibles(koffi).size)

        appli.cliquer("Retirer")
        appli.attendre("Retirer les tickets invendus")
        appli.cliquer(appli.dansDialogue("Retirer"))
        appli.attendre("8 ticket(s) retiré(s) au vendeur")
        assertEquals("8 ticket(s) retiré(s)", ShadowToast.getTextOfLatestToast())
        assertEquals(0, Banc.disponibles(ama).size)
        val ancien = Banc.objet("GET", "/api/admin/lots/$lot", admin.jeton)
        assertEquals(2, ancien.getInt("total"))
    }

    // Withdraw and transfer are offered only while tickets remain; a finished lot says so.
    @Test fun retrait_et_transfert_tant_qu_il_reste_des_tickets() {
        Banc.lot(admin, koffi, "lot-1000-1j.pdf")
        Banc.vendre(koffi, 5)
        ouvrirLots()
        appli.cliquer("Koffi Vendeur")
        appli.attendre("Vendus : 5 / 5")
        appli.attendre("Lot terminé le")
        appli.regle.onAllNodesWithText("Transférer").assertCountEquals(0)
        appli.regle.onAllNodesWithText("Retirer").assertCountEquals(0)
    }

    // The banner counts only the lots in progress: a finished lot adds neither tickets nor sales.
    @Test fun bandeau_des_lots_en_cours() {
        Banc.lot(admin, koffi)
        Banc.vendre(koffi, 3)
        val fini = Banc.lot(admin, ama, "lot-1000-1j.pdf")
        Banc.vendre(ama)
        Banc.objet("POST", "/api/admin/lots/$fini/retirer", admin.jeton)
        ouvrirLots()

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
