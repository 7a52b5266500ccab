package org.galvetec.tickets

import android.app.Activity
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.galvetec.tickets.ui.admin.periode
import org.galvetec.tickets.ui.admin.periodeInventaire
import org.galvetec.tickets.ui.admin.pourcentage
import org.galvetec.tickets.ui.admin.texteCommission
import org.galvetec.tickets.ui.partagerScript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules the admin tabs rest on: report periods, payment gaps, script files, commissions. */
@RunWith(RobolectricTestRunner::class)
class ReglesOngletsTest {
    @get:Rule val appli = Appli()

    @Test fun periodes_des_rapports_et_de_l_inventaire() {
        val auj = LocalDate.now()
        // Inclusive ranges that end today.
        assertEquals(auj.toString() to auj.toString(), periode("jour"))
        assertEquals(auj.minusDays(6).toString() to auj.toString(), periode("7"))
        assertEquals(auj.minusDays(29).toString() to auj.toString(), periode("30"))
        assertEquals(auj.withDayOfMonth(1).toString() to auj.toString(), periode("mois"))
        assertEquals(periode("7"), periode("inconnu"))
        // The Inventaire compares with the window of the same length just before.
        assertEquals("Veille", periodeInventaire("jour").comparaison)
        assertEquals("7 jours précédents", periodeInventaire("7").comparaison)
        assertEquals("30 derniers jours", periodeInventaire("30").titre)
        assertEquals(if (auj.dayOfMonth == 1) "Veille" else "${auj.dayOfMonth} jours précédents", periodeInventaire("mois").comparaison)
    }

    @Test fun ecart_d_un_versement() = runBlocking {
        val (admin, vendeur) = Banc.ventes(2)
        // The seller owes 1 000 F at each declaration: the gap is what a payment leaves out.
        Banc.declarer(vendeur, 700)
        Banc.declarer(vendeur, 1000)
        Banc.session(admin)
        val attente = appli.app.api.versements("en_attente")
        assertEquals(listOf(1000 to 0, 700 to 300), attente.map { it.montant to it.ecart })
    }

    @Test fun nom_du_fichier_de_script() {
        val ecran = Robolectric.buildActivity(Activity::class.java).setup().get()
        fun fichier(zone: String): String? {
            partagerScript(ecran, zone, ":global orionZone \"$zone\"")
            return appli.fichierPartage().first.lastPathSegment
        }
        // Runs of other characters than plain letters and digits become one dash, none at either end.
        assertEquals("lys-e-2.rsc", fichier(" Élysée #2 "))
        assertEquals("zone.rsc", fichier("Éé"))
    }

    @Test fun chiffres_de_commission() {
        // "The seller keeps N tickets out of M".
        assertEquals(15.0, pourcentage("7,5", "50")!!, 0.0)
        assertEquals(0.0, pourcentage("0", "50")!!, 0.0)
        assertNull(pourcentage("46", "50"))  // above 90 %
        assertNull(pourcentage("51", "50"))
        assertNull(pourcentage("5", "0"))
        assertNull(pourcentage("7.5.1", "50"))
        // Whole tickets give whole percentages, shown with their count out of 50.
        assertEquals("14 % (7 tickets sur 50)", texteCommission(pourcentage("7", "50")!!))
        assertEquals("58 % (29 tickets sur 50)", texteCommission(pourcentage("29", "50")!!))
        assertEquals("15 %", texteCommission(15.0))
        assertEquals("12,5 %", texteCommission(12.5))
    }
}
