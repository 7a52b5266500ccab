package org.galvetec.tickets.data

/**
 * Per-seller sales. Commission defaults to 0, so net then equals montant.
 */
data class VenteVendeur(
    val vendeur: String,
    val zone: String,
    val montant: Int,
    val tickets: Int,
    val declare: Int,
    val aVerser: Int,
    val commission: Int = 0
) {
    /** Gain net du vendeur = montant total − commission. */
    val net: Int get() = montant - commission
}
