/*
 * Builds the tab's banner from the versement list: maps the status in statutEtat to a label,
 * derives the conforme ratio, and passes the count, total amount and positive gaps to BandeauHud.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.galvetec.tickets.data.Versement
import org.galvetec.tickets.ui.fcfa
import org.galvetec.tickets.ui.theme.Neon

// Bannière de l'onglet : libellé du statut, progression des conformes et totaux.
internal class VersementsBandeau(
    private val liste: List<Versement>,
    private val conformes: Int,
    private val statutEtat: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        val statut = statutEtat.value
        // Any status other than the two listed, including an unknown one, shows as Signalés.
        val etiquette = when (statut) {
            "en_attente" -> "À confirmer"
            "confirme" -> "Confirmés"
            else -> "Signalés"
        }
        // An empty list gives 0 instead of dividing by zero; for example, 3 conformes out of 4
        // gives 0.75.
        val progression = if (liste.isNotEmpty()) conformes.toFloat() / liste.size else 0f
        // Écarts sums only positive ecart values, so an ecart of -500 adds 0.
        BandeauHud(
            titre = etiquette,
            progression = progression,
            valeur = liste.size.toString(),
            libelle = "versement(s)",
            couleur = Neon.magenta,
            stats = listOf(
                StatHud("Montant total", fcfa(liste.sumOf { it.montant }), Neon.magenta),
                StatHud("Conformes", "$conformes / ${liste.size}", Neon.vert),
                StatHud("Écarts", fcfa(liste.sumOf { v -> maxOf(v.ecart, 0) }), Neon.ambre),
            ),
        )
    }
}
