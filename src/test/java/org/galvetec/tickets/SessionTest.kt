package org.galvetec.tickets

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.ApiException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Logging out from either home, and a refused token sending back to login. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule val appli = Appli()
    private val session get() = appli.app.session

    @Test fun deconnexion_des_deux_accueils() {
        val admin = Banc.admin()
        val vendeur = Banc.vendeur(admin)
        Banc.session(vendeur)
        appli.lancer()
        appli.attendre("Bonjour, Koffi Vendeur")
        appli.deconnecter()
        // The login screen keeps the last role and number.
        appli.regle.onNodeWithText("Numéro de téléphone").assert(hasText(vendeur.telephone))
        appli.connecter(admin)
        appli.attendre("Tableau de bord")
        appli.deconnecter()
    }

    /** The admin blocks the seller: their token is refused (401) on the next call, which logs out. */
    @Test fun jeton_refuse_retour_connexion() {
        val admin = Banc.admin()
        val vendeur = Banc.vendeur(admin)
        Banc.session(vendeur)
        appli.lancer()
        appli.attendre("Bonjour, Koffi Vendeur")
        Banc.appel("PATCH", "/api/admin/vendeurs/${vendeur.id}", admin.jeton, JSONObject().put("actif", false))
        appli.cliquer(appli.icone("Notifications"))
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
