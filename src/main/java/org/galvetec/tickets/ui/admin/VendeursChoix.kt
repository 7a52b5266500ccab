package org.galvetec.tickets.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.galvetec.tickets.data.Vendeur
import org.galvetec.tickets.ui.Vide

@Composable
internal fun VendeursChoix(
    liste: List<Vendeur>,
    choisi: MutableState<Vendeur?>,
) {
    // The notice does not return early; with an empty list the loop below draws nothing.
    if (liste.isEmpty()) Vide("Aucun vendeur actif. Ajoutez-en un dans l’onglet Vendeurs.")
    // Selection compares ids, so an equal seller from another list still shows as selected.
    liste.forEach { vendeur ->
        LigneVendeurChoix(
            vendeur = vendeur,
            selectionne = choisi.value?.id == vendeur.id,
            onClick = { choisi.value = vendeur },
        )
    }
}
