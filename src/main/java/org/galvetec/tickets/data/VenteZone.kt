package org.galvetec.tickets.data

/** Ventes d'une zone. */
data class VenteZone(
    val zone: String,
    val montant: Int,
    val tickets: Int,
    val commission: Int = 0
) {
    /** Montant net après commission. */
    val net: Int get() = montant - commission
}
