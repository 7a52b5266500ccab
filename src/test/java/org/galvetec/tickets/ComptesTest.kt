package org.galvetec.tickets

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import org.galvetec.tickets.data.CompteEnregistre
import org.galvetec.tickets.data.Comptes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The accounts kept on the device for quick login. */
@RunWith(RobolectricTestRunner::class)
class ComptesTest {
    @get:Rule val appli = Appli()
    private val comptes get() = Comptes(appli.app)

    @Test fun memoriser_reconnecter_oublier() {
        val admin = Banc.admin("Awa Admin")
        appli.lancer()
        // "Mémoriser" is ticked from the start.
        appli.connecter(admin)
        appli.attendre("Tableau de bord")
        appli.deconnecter()
        appli.attendre("Mes comptes · connexion rapide")
        // A tap on the kept account logs in with its secret.
        appli.cliquer("Awa Admin")
        appli.attendre("Tableau de bord")
        appli.deconnecter()
        // Logging in again kept one account, not two.
        assertEquals(listOf("admin:${admin.telephone}"), comptes.liste().map { it.cle })
        appli.cliquer(appli.regle.onNode(hasClickAction() and hasParent(hasText("Awa Admin"))))
        appli.cliquer("Oublier")
        appli.attendreAbsence("Mes comptes · connexion rapide")
        assertEquals(emptyList<CompteEnregistre>(), comptes.liste())
    }

    /** A kept account without a secret, or with one the server now refuses, fills the form instead. */
    @Test fun compte_sans_secret_ou_refuse() {
        val admin = Banc.admin("Awa Admin")
        comptes.enregistrer("vendeur", "0700000009", "Koffi", "")
        comptes.enregistrer("admin", admin.telephone, "Awa Admin", "ancien1")
        appli.lancer()
        appli.cliquer("Koffi")
        appli.attendre("Retapez le mot de passe.")
        appli.regle.onNodeWithText("Numéro de téléphone").assert(hasText("0700000009"))
        appli.cliquer("Awa Admin")
        appli.attendre("Téléphone ou mot de passe incorrect")
        appli.attendre("Accès administrateur")
        appli.regle.onNodeWithText("Numéro de téléphone").assert(hasText(admin.telephone))
        appli.connecter(admin)
        appli.attendre("Tableau de bord")
        assertEquals("secret1", comptes.secret(comptes.liste().first()))
    }

    /** One account per role and number; saving the same key again replaces it and puts it first. */
    @Test fun cle_et_remplacement() {
        val c = comptes
        c.enregistrer("vendeur", "0700000001", "Koffi", "123456")
        c.enregistrer("admin", "0700000001", "Awa", "secret1")
        c.enregistrer("vendeur", "0700000001", "Koffi K.", "654321")
        assertEquals(listOf("vendeur:0700000001" to "Koffi K.", "admin:0700000001" to "Awa"), c.liste().map { it.cle to it.nom })
        assertEquals("654321", c.secret(CompteEnregistre("vendeur", "0700000001", "", "")))
        // An account kept without its secret has none to offer.
        c.enregistrer("admin", "0700000002", "Awa", "")
        assertNull(c.secret(c.liste().first()))
        c.oublier(CompteEnregistre("vendeur", "0700000001", "", ""))
        assertEquals(listOf("admin:0700000002", "admin:0700000001"), c.liste().map { it.cle })
    }
}
