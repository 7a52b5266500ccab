package org.galvetec.tickets

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import org.galvetec.tickets.data.Comptes
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Logging in as admin or seller, and the admin's sign-up. */
@RunWith(RobolectricTestRunner::class)
class ConnexionTest {
    @get:Rule val appli = Appli()

    @Test fun admin_mauvais_puis_bon_mot_de_passe() {
        val admin = Banc.admin()
        appli.lancer()
        appli.connecter(admin, "mauvais")
        // The server's message, under the form.
        appli.attendre("Téléphone ou mot de passe incorrect")
        appli.connecter(admin)
        appli.attendre("Tableau de bord")
        val session = appli.app.session
        assertEquals("admin" to "Awa Admin", session.role to session.nom)
    }

    /** The PIN field keeps digits only, six at most: a pasted "12 - 34 - 56" and a 7th digit still log in. */
    @Test fun vendeur_pin_filtre() {
        val vendeur = Banc.vendeur(Banc.admin())
        appli.lancer()
        appli.connecter(vendeur, vendeur.secret.chunked(2).joinToString(" - ") + "9")
        appli.attendre("Bonjour, Koffi Vendeur")
    }

    @Test fun inscription_admin() {
        val existant = Banc.admin()
        appli.lancer()
        appli.cliquer("Administrateur")
        appli.cliquer("Créer mon compte administrateur")
        appli.saisir("Votre nom", "Bintou Gérante")
        appli.saisir("Numéro de téléphone (identifiant)", existant.telephone)
        appli.saisir("Mot de passe", "abc")
        appli.attendre("Au moins 6 caractères.")
        appli.saisir("Mot de passe", "secret1")
        appli.saisir("Confirmer le mot de passe", "secret2")
        appli.attendre("Les deux mots de passe ne sont pas identiques.")
        val bouton = appli.regle.onNode(hasText("Créer mon compte") and hasClickAction())
        bouton.assertIsNotEnabled()
        appli.saisir("Confirmer le mot de passe", "secret1")
        appli.cliquer(bouton)
        // A number that already has an admin account: the server's message.
        appli.attendre("Ce numéro a déjà un compte administrateur")
        val telephone = Banc.telephone()
        appli.saisir("Numéro de téléphone (identifiant)", telephone)
        appli.cliquer(bouton)
        appli.attendre("Tableau de bord")
        // The server knows the account, and the device keeps it for quick login.
        Banc.objet("POST", "/api/auth/admin", corps = JSONObject().put("telephone", telephone).put("mot_de_passe", "secret1"))
        assertEquals(listOf("admin:$telephone"), Comptes(appli.app).liste().map { it.cle })
    }
}
