package org.galvetec.tickets.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import org.galvetec.tickets.data.Rapport

/** Contenu de l'onglet Inventaire pour le rapport chargé, selon le type choisi et la période. */
internal fun OngletContenu(periode: Periode, type: MutableState<String>) =
    @Composable { r: Rapport ->
        ContenuInventaire(r, type.value, periode)
    }

/**
 * Passed unchanged to ContenuInventaire; as a data class, two periods are equal only when both
 * dates and both labels match.
 */
internal data class Periode(
    val du: LocalDate,
    val au: LocalDate,
    val titre: String,
    val comparaison: String,
)
