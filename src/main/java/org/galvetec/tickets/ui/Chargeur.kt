package org.galvetec.tickets.ui

/** Un chargeur rattaché à son rafraîchissement. */
class Chargeur<T>(
    val etat: Etat<T>,
    val rafraichir: () -> Unit,
)
