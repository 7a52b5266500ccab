package org.galvetec.tickets

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 3 and 4: the unread counters, their badges and banner, and the notifications screen. */
@RunWith(RobolectricTestRunner::class)
class CompteursTest {
    @get:Rule val appli = Appli()

    /** The number drawn over the header button with this description, or null when it has none. */
    private fun badge(description: String): String? {
        val bouton = appli.regle.onNodeWithContentDescription(description).fetchSemanticsNode().boundsInRoot
        return appli.regle.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().firstOrNull { it.boundsInRoot.overlaps(bouton) }
            ?.config?.get(SemanticsProperties.Text)?.joinToString()
    }

    private fun attendreBadge(description: String, nombre: String?) =
        appli.regle.waitUntil(15_000) { badge(description) == nombre }

    /** A seller who sold one 500 F ticket and declares it, which notifies the admin. */
    private fun versement(admin: Banc.Compte, vendeur: Banc.Compte): JSONObject {
        Banc.lot(admin, vendeur)
        Banc.vendre(vendeur, Banc.disponibles(vendeur).getJSONObject(0).getInt("id"))
        return Banc.objet("POST", "/api/vendeur/versements", vendeur.jeton, JSONObject().put("montant", 500).put("mode", "especes"))
    }

    @Test fun compteurs_badges_et_banniere() {
        val admin = Banc.admin()
        val vendeur = Banc.vendeur(admin, Banc.zone(admin), "Koffi Vendeur")
        Banc.session(admin, "admin")
        appli.lancer()
        appli.attendre("Tableau de bord")
        assertNull(badge("Notifications"))
        Banc.appel("POST", "/api/vendeur/messages", vendeur.jeton, JSONObject().put("texte", "Bonjour"))
        versement(admin, vendeur)
        // The next poll, 10 s later, brings 1 message and 1 notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        appli.attendre("1 nouveau message", 15_000)
        attendreBadge("Notifications", "2")
        appli.regle.onNode(hasContentDescription("Chat") and hasText("1")).assertExists()
    }

    /**
     * The seller's payment was confirmed and the admin wrote: opening the notifications lists the
     * notification and clears its count, while the unread message still counts.
     */
    @Test fun notifications_lues_a_l_ouverture() {
        val admin = Banc.admin()
        val vendeur = Banc.vendeur(admin, Banc.zone(admin), "Koffi Vendeur")
        val id = versement(admin, vendeur).getInt("id")
        Banc.appel("POST", "/api/admin/versements/$id/confirmer", admin.jeton)
        Banc.appel("POST", "/api/admin/conversations/${vendeur.id}", admin.jeton, JSONObject().put("texte", "Merci"))
        Banc.session(vendeur, "vendeur")
        appli.lancer()
        attendreBadge("Notifications", "2")
        attendreBadge("Chat avec l’administrateur", "1")
        appli.regle.onNodeWithContentDescription("Notifications").performClick()
        appli.attendre("Versement confirmé")
        appli.attendre("Votre versement de 500 F a été confirmé.")
        appli.attendre("1 nouveau message")
        appli.regle.waitUntil(15_000) { Banc.objet("GET", "/api/compteurs", vendeur.jeton).getInt("notifications") == 0 }
        appli.cliquer("‹")
        appli.attendre("Bonjour, Koffi Vendeur")
        attendreBadge("Notifications", "1")
    }
}
