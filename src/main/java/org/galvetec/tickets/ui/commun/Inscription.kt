/*
 * Shows an administrator sign-up form and, when the button is pressed, runs `api.inscription` in a
 * coroutine tied to the screen. Field values live in remembered state, and the validity checks are
 * recomputed from them on every recomposition. On success, the returned token and account name go
 * into the shared `Session` with role "admin", the credentials are stored through `Comptes`, and
 * then `surInscrit` is called. On failure, the exception message is shown inside the form and the
 * session is left unchanged.
 */
package org.galvetec.tickets.ui.commun

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Comptes
import org.galvetec.tickets.data.Session
import org.galvetec.tickets.ui.BoutonNeon
import org.galvetec.tickets.ui.ChampTexte
import org.galvetec.tickets.ui.EnTete
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.admin.CarteFormulaire
import org.galvetec.tickets.ui.admin.LogoHud
import org.galvetec.tickets.ui.theme.Neon

// Inscription d'un nouveau compte administrateur depuis l'appli.

@Composable
fun EcranInscription(session: Session, api: Api, surRetour: () -> Unit, surInscrit: () -> Unit) {
    var nom by remember { mutableStateOf("") }
    var telephone by remember { mutableStateOf("") }
    var motDePasse by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var erreur by remember { mutableStateOf<String?>(null) }
    var enCours by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Both warnings stay false while their field is empty, so nothing is flagged before typing
    // starts; with password "abc12" and empty confirmation, `tropCourt` is true and `differents`
    // is false.
    val differents = confirmation.isNotEmpty() && confirmation != motDePasse
    val tropCourt = motDePasse.isNotEmpty() && motDePasse.length < 6
    // This is the stricter gate for the button: a name of only spaces fails `isNotBlank`, and the
    // confirmation must match the password exactly, so "secret1" against "secret1 " is rejected.
    val valide = nom.isNotBlank() && telephone.isNotBlank() && motDePasse.length >= 6 && confirmation == motDePasse

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        EnTete("Créer mon compte", "Administrateur", surRetour)
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                LogoHud(150.dp) { Icon(Icons.Rounded.PersonAdd, contentDescription = null, tint = Neon.magenta) }
            }
            Libelle(
                "Gérez vos zones Wi-Fi, vos vendeurs et vos tickets. Gratuit, sans intervention.",
                couleur = Neon.doux, taille = 14.sp,
            )
            CarteFormulaire("Nouveau compte administrateur", Neon.magenta) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // `take(60)` silently truncates, so pasting 70 characters keeps only the first
                    // 60; the other fields are capped the same way at 20 and 100.
                    ChampTexte(nom, { nom = it.take(60) }, "Votre nom")
                    ChampTexte(
                        telephone, { telephone = it.take(20) }, "Numéro de téléphone (identifiant)",
                        clavier = KeyboardType.Phone,
                    )
                    ChampTexte(
                        motDePasse, { motDePasse = it.take(100) }, "Mot de passe",
                        masque = true, clavier = KeyboardType.Password,
                    )
                    if (tropCourt) Text("Au moins 6 caractères.", color = Neon.ambre, fontSize = 13.sp)
                    ChampTexte(
                        confirmation, { confirmation = it.take(100) }, "Confirmer le mot de passe",
                        masque = true, clavier = KeyboardType.Password,
                    )
                    if (differents) Text("Les deux mots de passe ne sont pas identiques.", color = Neon.ambre, fontSize = 13.sp)
                    // Holds the message from the last failed attempt and stays visible until the
                    // next press clears it.
                    erreur?.let { Text(it, color = Neon.rouge, fontSize = 14.sp) }
                    Spacer(Modifier.height(8.dp))
                    // The button is enabled only while `valide` holds, and it shows its loading
                    // state while `enCours` is true.
                    BoutonNeon(
                        "Créer mon compte",
                        onClick = {
                            scope.launch {
                                // Setting the busy flag and clearing the old error before the
                                // network call means a retry never shows a stale message; the
                                // `finally` block resets `enCours` on success, failure and
                                // cancellation alike.
                                enCours = true; erreur = null
                                // `CancellationException` is rethrown so that leaving the screen
                                // cancels the coroutine instead of displaying an error; every
                                // other exception becomes the message, with a fixed fallback when
                                // it has none.
                                try {
                                    // Name and phone are trimmed before sending, while both
                                    // passwords are sent exactly as typed; the result is
                                    // destructured as token first, then account name.
                                    val (jeton, nomCompte) = api.inscription(
                                        nom.trim(), telephone.trim(), motDePasse, confirmation,
                                    )
                                    // The session is written only after `inscription` returns, so
                                    // a thrown error leaves it as it was.
                                    session.jeton = jeton
                                    session.role = "admin"
                                    session.nom = nomCompte
                                    // The trimmed phone is stored, matching what was sent, so the
                                    // saved identifier equals the one the server registered.
                                    session.telephone = telephone.trim()
                                    // Saves role, phone, returned account name and password, so
                                    // the new account is recorded before `surInscrit` moves on.
                                    Comptes(context).enregistrer("admin", telephone.trim(), nomCompte, motDePasse)
                                    surInscrit()
                                } catch (e: CancellationException) { throw e }
                                catch (e: Exception) { erreur = e.message ?: "Inscription impossible" }
                                finally { enCours = false }
                            }
                        },
                        icone = Icons.Rounded.PersonAdd,
                        actif = valide,
                        enChargement = enCours,
                    )
                    Libelle(
                        "Vous vous connecterez ensuite avec ce numéro et ce mot de passe.",
                        taille = 12.sp,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}
