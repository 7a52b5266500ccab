/*
 * Shows one row per saved account, each with an open action and a forget action. Opening logs in
 * at once with the secret that comptes keeps for that account; when none is kept, it fills the
 * shared login form with the account's role and phone and asks for the password again. Forgetting
 * only sets aOublier to that account. All rows share one set of form and progress states.
 */
package org.galvetec.tickets.ui.commun

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.CompteEnregistre
import org.galvetec.tickets.data.Comptes
import org.galvetec.tickets.data.Session

@Composable
fun ColumnScope.ListeComptes(
    enregistres: MutableState<List<CompteEnregistre>>,
    comptes: Comptes,
    scope: CoroutineScope,
    api: Api,
    session: Session,
    surConnecte: (String) -> Unit,
    compteEnCours: MutableState<String?>,
    enCours: MutableState<Boolean>,
    erreur: MutableState<String?>,
    role: MutableState<String>,
    telephone: MutableState<String>,
    secret: MutableState<String>,
    aOublier: MutableState<CompteEnregistre?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Reading enregistres.value here makes the list recompose when the saved accounts change.
        for (compte in enregistres.value) {
            // Only the row whose cle matches compteEnCours is shown as in progress.
            val encours = compteEnCours.value == compte.cle
            // Every row is disabled while any login is running, not just the active one.
            val libre = !enCours.value
            // Connexion directe si le secret est gardé, sinon on pré-remplit le formulaire.
            val ouvrir = remember(comptes, compte, scope, api, session, surConnecte) {
                {
                    val gardé = comptes.secret(compte)
                    if (gardé != null) {
                        // Logs in with the saved role and phone plus the kept secret, writing into
                        // the same state objects the manual form uses.
                        seConnecter(
                            scope, api, session, comptes, surConnecte,
                            enCours, compteEnCours, erreur, role, telephone, secret,
                            compte.role, compte.telephone, gardé, true, compte.cle
                        )
                    } else {
                        // Pas de secret gardé : on prépare le formulaire.
                        role.value = compte.role
                        telephone.value = compte.telephone
                        secret.value = ""
                        erreur.value = "Retapez le mot de passe."
                    }
                }
            }
            // The lambda is rebuilt only when compte changes.
            val demanderOublier = remember(compte) {
                { aOublier.value = compte }
            }
            LigneCompte(compte, encours, libre, ouvrir, demanderOublier)
        }
    }
}
