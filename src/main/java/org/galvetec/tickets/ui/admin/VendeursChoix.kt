/*
 * Lists sellers as tappable rows and writes the tapped seller into the shared choisi state for the
 * caller to read. Each row compares its id with the current choice to decide its highlight, so
 * tapping another seller replaces the previous pick and moves the highlight.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.galvetec.tickets.data.Vendeur
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.Vide
import org.galvetec.tickets.ui.theme.Neon

/**
 * Holds no state of its own. The caller owns choisi, and a pick stays set until another row is
 * tapped.
 */
@Composable
internal fun VendeursChoix(
    liste: List<Vendeur>,
    choisi: MutableState<Vendeur?>,
) {
    // An empty list shows a hint. The forEach below then draws nothing, so no else branch is
    // needed.
    if (liste.isEmpty()) Vide("Aucun vendeur actif. Ajoutez-en un dans l’onglet Vendeurs.")
    liste.forEach { vendeur ->
        LigneVendeurChoix(
            vendeur = vendeur,
            selectionne = choisi.value?.id == vendeur.id,
            onClick = { choisi.value = vendeur },
        )
    }
}

/** Ligne d'un vendeur à choisir : nom, zone et tickets en main, surlignée si [selectionne]. */
@Composable
internal fun LigneVendeurChoix(vendeur: Vendeur, selectionne: Boolean, onClick: () -> Unit) {
    // Selection changes background, border and name colour together. clip comes before background
    // and clickable so the fill and the click feedback follow the rounded corners. Padding after
    // clickable keeps the whole padded area tappable.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(if (selectionne) Neon.cyan.copy(alpha = 0.12f) else Neon.carte)
            .border(1.dp, if (selectionne) Neon.cyan else Neon.bord, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the name column the free width and pushes the ticket count to the row's
        // end.
        Column(Modifier.weight(1f)) {
            Text(
                vendeur.nom, color = if (selectionne) Neon.cyan else Neon.texte,
                fontWeight = if (selectionne) FontWeight.Bold else FontWeight.Normal,
            )
            Libelle(vendeur.zone)
        }
        // Shows the seller's remaining ticket count, muted, whether or not the row is selected.
        Libelle("${vendeur.ticketsRestants} ticket(s) en main", couleur = Neon.doux)
    }
}
