package org.galvetec.tickets

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.ApiException
import org.galvetec.tickets.data.Session
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 2: logging out from either home, and a refused token sending back to login. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule val appli = Appli()
    private val session get() = Session(ApplicationProvider.getApplicationContext())

    private fun deconnecter() {
        appli.regle.onNodeWithContentDescription("Se déconnecter").performClick()
        appli.attendre("Se connecter")
        assertNull(session.jeton)
    }

    @Test fun deconnexion_des_deux_accueils() {
        val admin = Banc.admin()
        val vendeur = Banc.vendeur(admin, Banc.zone(admin), "Koffi Vendeur")
        Banc.session(vendeur, "vendeur")
        appli.lancer()
        appli.attendre("Bonjour, Koffi Vendeur")
        deconnecter()
        // The login screen keeps the last role and number.
        appli.regle.onNodeWithText("Numéro de téléphone").assert(hasText(vendeur.telephone))
        appli.cliquer("Administrateur")
        appli.regle.onNodeWithText("Numéro de téléphone").performTextReplacement(admin.telephone)
        appli.regle.onNodeWithText("Mot de passe").performTextReplacement(admin.secret)
        appli.cliquer("Se connecter")
        appli.attendre("Tableau de bord")
        deconnecter()
    }

    /** The admin blocks the seller: their token is refused (401) on the next call, which logs out. */
    @Test fun jeton_refuse_retour_connexion() {
        val admin = Banc.admin()
        val vendeur = Banc.vendeur(admin, Banc.zone(admin), "Koffi Vendeur")
        Banc.session(vendeur, "vendeur")
        appli.lancer()
        appli.attendre("Bonjour, Koffi Vendeur")
        Banc.appel("PATCH", "/api/admin/vendeurs/${vendeur.id}", admin.jeton, JSONObject().put("actif", false))
        appli.regle.onNodeWithContentDescription("Notifications").performClick()
        appli.attendre("Se connecter")
        assertNull(session.jeton)
    }

    /** Only a 401 to a held token is an expired session; a refused login is just its message. */
    @Test fun expiration_seulement_avec_jeton() {
        val admin = Banc.admin()
        val api = Api(session)
        var expirations = 0
        api.surSessionExpiree = { expirations++ }
        val refus = assertThrows(ApiException::class.java) { runBlocking { api.connexion("admin", admin.telephone, "mauvais") } }
        assertEquals("Téléphone ou mot de passe incorrect" to 0, refus.message to expirations)
        session.jeton = "jeton-inconnu"
        assertThrows(ApiException::class.java) { runBlocking { api.compteurs() } }
        assertEquals(1, expirations)
    }
}
