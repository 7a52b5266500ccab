package org.galvetec.tickets

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The unread counters, their badges and banner, and the notifications screen. */
@RunWith(RobolectricTestRunner::class)
class CompteursTest {
    @get:Rule val appli = Appli()

    /**
     * The number of the badge that BoutonIcone draws beside its header button, or null when it has
     * none: the badge is the node that follows the button in their parent's semantics.
     */
    private fun badge(description: String): String? {
        val bouton = appli.icone(description).fetchSemanticsNode()
        val freres = bouton.parent!!.children
        return freres.getOrNull(freres.indexOfFirst { it.id == bouton.id } + 1)?.config?.getOrNull(SemanticsProperties.Text)?.joinToString()
    }

    private fun attendreBadge(description: String, nombre: String) = appli.attendreQue("pas de badge $nombre sur $description") { badge(description) == nombre }

    @Test fun compteurs_badges_et_banniere() {
        // The seller sold a 500 F ticket: declaring it will notify the admin.
        val (admin, vendeur) = Banc.ventes(1)
        Banc.session(admin)
        appli.lancer()
        appli.attendre("Tableau de bord")
        assertNull(badge("Notifications"))
        Banc.ecrire(vendeur, "Bonjour")
        Banc.declarer(vendeur, 500)
        // The next poll, 10 s later, brings 1 message and 1 notification.
        appli.avancer(10_000)
        appli.attendre("1 nouveau message")
        attendreBadge("Notifications", "2")
        appli.regle.onNode(hasContentDescription("Chat") and hasText("1")).assertExists()
    }

    /**
     * The seller's payment was confirmed and the admin wrote: opening the notifications lists the
     * notification and clears its count, while the unread message still counts.
     */
    @Test fun notifications_lues_a_l_ouverture() {
        val (admin, vendeur) = Banc.ventes(1)
        val id = Banc.declarer(vendeur, 500).getInt("id")
        Banc.appel("POST", "/api/admin/versements/$id/confirmer", admin.jeton)
        Banc.ecrire(admin, "Merci", vendeur)
        Banc.session(vendeur)
        appli.lancer()
        attendreBadge("Notifications", "2")
        attendreBadge("Chat avec l’administrateur", "1")
        appli.cliquer(appli.icone("Notifications"))
        appli.attendre("Versement confirmé")
        appli.attendre("Votre versement de 500 F a été confirmé.")
        appli.attendre("1 nouveau message")
        appli.attendreQue("notifications toujours non lues") { Banc.objet("GET", "/api/compteurs", vendeur.jeton).getInt("notifications") == 0 }
        appli.cliquer("‹")
        appli.attendre("Bonjour, Koffi Vendeur")
        attendreBadge("Notifications", "1")
    }
}
