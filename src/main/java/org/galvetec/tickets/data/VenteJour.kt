package org.galvetec.tickets.data

/** Performance d'un jour. */
data class VenteJour(
    val jour: String,
    val montant: Int,
    val tickets: Int
)
