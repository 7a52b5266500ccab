/*
 * Summarises lot sales as a HUD banner showing the overall sold ratio, the number of lots in
 * progress, the tickets left and the amount sold in those lots.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.runtime.Composable
import org.galvetec.tickets.data.Lot
import org.galvetec.tickets.ui.fcfa
import org.galvetec.tickets.ui.theme.Neon

@Composable
internal fun BandeauLots(total: Int, vendus: Int, enCours: List<Lot>) {
    BandeauHud(
        titre = "Lots",
        progression = if (total > 0) vendus / total.toFloat() else 0f,
        valeur = if (total > 0) "${vendus * 100 / total} %" else "—",
        libelle = "vendus",
        couleur = Neon.cyan,
        stats = listOf(
            StatHud("Lots en cours", "${enCours.size}", Neon.cyan),
            StatHud("Tickets restants", "${total - vendus}", Neon.vert),
            StatHud("Vendu (lots en cours)", fcfa(enCours.sumOf { it.montantVendu }), Neon.magenta),
        ),
    )
}
