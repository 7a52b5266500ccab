package org.galvetec.tickets

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The seller's home (codes, QR, sales seen on the next poll) and declaring a payment. */
@RunWith(RobolectricTestRunner::class)
class VendeurTest {
    @get:Rule val appli = Appli()

    private val admin = Banc.admin()
    private val vendeur = Banc.vendeur(admin)

    /** The seller gets the lots (500 F · 1h: H5K7Q01..10; 1000 F · 1j: J9M3W01..05), sells [vendus], then opens the app. */
    private fun lancer(vararg vendus: String, lots: List<String> = listOf("lot-500-1h.pdf")) {
        lots.forEach { Banc.lot(admin, vendeur, it) }
        vendus.forEach { vendre(it) }
        Banc.session(vendeur)
        appli.lancer()
        appli.attendre("Montant à verser")
    }

    private fun vendre(code: String) = Banc.vendre(vendeur, code = code)

    /** 10 s of the main looper's clock: the home's next poll. */
    private fun releve() = appli.avancer(10_000)

    /** A code's QR, sent by message; the sale the server records reaches the open dialog and the sold tab. */
    @Test fun qr_envoi_puis_vente_vue_au_releve() {
        lancer()
        appli.cliquer("H5K7Q02")
        appli.attendre("Le client scanne ce QR code")
        appli.cliquer("Envoyer par message")
        assertEquals("Votre code Wi-Fi : H5K7Q02\nDurée : 1h · Prix : 500 F", appli.partage().getStringExtra(Intent.EXTRA_TEXT))

        vendre("H5K7Q02")
        releve()
        appli.attendre("Vente verrouillée")
        appli.cliquer("Terminé")
        appli.attendre("+1")
        appli.cliquer("Vendus (1)")
        appli.attendre("Nouveau")
        assertEquals(1, appli.nombre("H5K7Q02"))
    }

    /** Only the sales added since the last poll are new, for 60 s; a QR dialog turns sold only for its own ticket. */
    @Test fun ventes_nouvelles_entre_deux_releves() {
        lancer("H5K7Q01")
        appli.attendre("Vendus (1)")
        assertEquals(0, appli.nombre("+1"))
        appli.cliquer("H5K7Q03")
        vendre("H5K7Q04")
        releve()
        appli.attendre("+1")
        assertEquals(1, appli.nombre("Le client scanne ce QR code"))
        assertEquals(0, appli.nombre("Vente verrouillée"))
        appli.cliquer("Fermer")
        appli.cliquer("Vendus (2)")
        assertEquals(1, appli.nombre("Nouveau", exact = true))
        assertEquals(1, appli.nombre("Vendu", exact = true))

        appli.avancer(61_000)
        appli.attendreAbsence("Nouveau")
        assertEquals(2, appli.nombre("Vendu", exact = true))
        assertEquals(0, appli.nombre("+1"))
    }

    /** Stock by tariff: the first 8 codes, "Voir les N tickets", a tariff's filter and "Tout afficher". */
    @Test fun stock_par_tarif_et_filtre() {
        lancer(lots = listOf("lot-500-1h.pdf", "lot-1000-1j.pdf"))
        appli.attendre("Disponibles (15)")
        assertEquals(8, appli.nombre("H5K7Q0"))
        assertEquals(0, appli.nombre("J9M3W"))
        appli.cliquer("1 jour")
        appli.attendre("Tout afficher")
        assertEquals(5, appli.nombre("J9M3W"))
        assertEquals(0, appli.nombre("H5K7Q"))
        appli.cliquer("Tout afficher")
        appli.attendre("H5K7Q01")
        assertEquals(0, appli.nombre("J9M3W"))
        appli.cliquer("Voir les 15 tickets")
        appli.attendre("J9M3W05")
        assertEquals(10, appli.nombre("H5K7Q"))
    }

    /** The commission card shows once the seller has a rate; each sale's commission is fixed at its own rate. */
    @Test fun commission_au_taux_de_chaque_vente() {
        lancer("H5K7Q01", "H5K7Q02")
        assertEquals(0, appli.nombre("MA COMMISSION"))
        Banc.objet("PATCH", "/api/admin/vendeurs/${vendeur.id}", admin.jeton, JSONObject().put("commission_pct", 12.5))
        vendre("H5K7Q03")
        releve()
        appli.attendre("MA COMMISSION · 12,5 %")
        // 1500 sold (card and tariff tile), floor(500 × 12.5 %) = 62 for the seller (none on the two
        // sales at 0 %), 1438 owed (card and balance).
        assertEquals(2, appli.nombre("1 500 F", exact = true))
        assertEquals(1, appli.nombre("62 F", exact = true))
        assertEquals(2, appli.nombre("1 438 F", exact = true))
    }

    /** A mobile money payment; the home shows it pending with the balance unchanged until the admin confirms. */
    @Test fun declarer_un_versement_mobile_money() {
        lancer("H5K7Q01", "H5K7Q02")
        appli.cliquer("Déclarer un versement")
        appli.attendre("Montant versé")
        appli.cliquer("Mobile Money")
        appli.cliquer("Orange")
        appli.saisir("N° de transaction", "MP2406.1234")
        appli.cliquer("Valider le versement")
        appli.attendre("Mes derniers versements")
        assertEquals("Versement déclaré", ShadowToast.getTextOfLatestToast())
        appli.attendre("1 000 F · Orange")
        appli.attendre("En attente")
        assertEquals(2, appli.nombre("1 000 F", exact = true))

        val v = Banc.tableau("/api/vendeur/versements", vendeur.jeton)[0]
        assertEquals(listOf(1000, "mobile_money", "Orange", "MP2406.1234", "en_attente"),
            listOf(v.getInt("montant"), v.getString("mode"), v.getString("operateur"), v.getString("reference"), v.getString("statut")))

        // Once the admin confirms it, the next poll shows it confirmed and nothing left to pay.
        Banc.objet("POST", "/api/admin/versements/${v.getInt("id")}/confirmer", admin.jeton)
        releve()
        appli.attendre("Confirmé")
        appli.regle.onNodeWithText("Déclarer un versement").assertIsNotEnabled()
    }

    /** The declare button: nothing owed, the amount (1..owed), a reference for mobile money; the server's refusal shows. */
    @Test fun conditions_du_bouton_declarer() {
        lancer()
        val declarer = appli.regle.onNodeWithText("Déclarer un versement")
        declarer.assertIsNotEnabled()
        vendre("H5K7Q01")
        vendre("H5K7Q02")
        val premier = Banc.declarer(vendeur, 400)
        releve()
        appli.attendre("Tickets restants")
        appli.attendreQue("bouton inactif") { runCatching { declarer.assertIsEnabled() }.isSuccess }
        appli.cliquer("Déclarer un versement")

        appli.attendre("Montant versé")
        val valider = appli.regle.onNodeWithText("Valider le versement")
        valider.assertIsEnabled()
        appli.saisir("Montant versé", "")
        valider.assertIsNotEnabled()
        appli.saisir("Montant versé", "1001")
        appli.attendre("Le montant dépasse ce que vous devez (1 000 F).")
        valider.assertIsNotEnabled()
        appli.saisir("Montant versé", "1 000")
        valider.assertIsEnabled()
        appli.cliquer("Mobile Money")
        valider.assertIsNotEnabled()
        appli.saisir("N° de transaction", "   ")
        valider.assertIsNotEnabled()
        appli.saisir("N° de transaction", "MP1")
        valider.assertIsEnabled()
        appli.cliquer("Espèces au gérant")
        valider.assertIsEnabled()

        // The admin confirms the first payment meanwhile: only 600 F is left to pay.
        Banc.objet("POST", "/api/admin/versements/${premier.getInt("id")}/confirmer", admin.jeton)
        appli.cliquer("Valider le versement")
        appli.attendre("Montant invalide : entre 1 et 600 F")
        assertEquals(1, appli.nombre("Valider le versement"))
        assertEquals(1, Banc.tableau("/api/vendeur/versements", vendeur.jeton).size)
    }
}
