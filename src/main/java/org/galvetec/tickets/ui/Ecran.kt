/*
 * Lists the navigation screens as a closed, sealed set, so a `when` over Ecran must handle every
 * case. Objects stand for screens with no argument, and data classes carry theirs.
 */
package org.galvetec.tickets.ui

/** Écrans de navigation. */
sealed interface Ecran {
    data object Connexion : Ecran
    data object Inscription : Ecran
    data object VendeurAccueil : Ecran
    data object VendeurDeclarer : Ecran
    /**
     * vendeurId may be null, so this screen can be opened with only nom.
     */
    data class Conversation(val vendeurId: Int?, val nom: String) : Ecran
    data object Notifications : Ecran
    data object AdminAccueil : Ecran
    data object AdminImport : Ecran
    /**
     * Carries the id of the lot to show.
     */
    data class AdminLot(val id: Int) : Ecran
    data object AdminRapports : Ecran
}
