package org.galvetec.tickets.ui

/** État d'un chargement : en cours, une valeur, ou une erreur lisible. */
sealed interface Etat<out T> {
    /**
     * EnCours and Erreur are Etat<Nothing>. Because T is covariant, they fit any Etat<T>.
     */
    data object EnCours : Etat<Nothing>
    data class Ok<T>(val valeur: T) : Etat<T>
    data class Erreur(val message: String) : Etat<Nothing>
}
