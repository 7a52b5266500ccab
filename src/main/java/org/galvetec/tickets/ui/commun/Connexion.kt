/*
 * Shows the login screen, where a user picks a role, types a phone number and a secret, or taps an
 * account saved on the device to log in quickly. EcranConnexion keeps its state in remembered
 * MutableState holders and passes the holders themselves, not their values, to seConnecter and
 * ListeComptes, so that code running later can write back into the screen. seConnecter calls
 * api.connexion in the screen's coroutine scope, fills the Session on success, can save the
 * account through Comptes, and then calls surConnecte with the role; on failure it shows an error.
 * LigneCompte draws one saved account, and forgetting an account goes through a confirmation
 * dialog driven by the aOublier state.
 */
package org.galvetec.tickets.ui.commun

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Login
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.CompteEnregistre
import org.galvetec.tickets.data.Comptes
import org.galvetec.tickets.data.Session
import org.galvetec.tickets.ui.BoutonNeon
import org.galvetec.tickets.ui.ChampTexte
import org.galvetec.tickets.ui.ChiffreNeon
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.Selecteur
import org.galvetec.tickets.ui.admin.CarteFormulaire
import org.galvetec.tickets.ui.admin.LogoHud
import org.galvetec.tickets.ui.theme.Neon

// ==================== CONNEXION ====================

/**
 * Écran de connexion. Au-dessus du formulaire, les comptes déjà connus de cet
 * appareil permettent une connexion rapide.
 */
@Composable
fun EcranConnexion(session: Session, api: Api, surCreerCompte: () -> Unit = {}, surConnecte: (String) -> Unit) {
    // The remembered defaults are read only on first composition: the role comes from the session,
    // or "vendeur" when the session has none.
    val etatRole = remember { mutableStateOf(session.role ?: "vendeur") }
    var role by etatRole
    // The phone is prefilled from the session, but the secret always starts empty.
    val etatTelephone = remember { mutableStateOf(session.telephone ?: "") }
    var telephone by etatTelephone
    val etatSecret = remember { mutableStateOf("") }
    var secret by etatSecret
    val etatErreur = remember { mutableStateOf<String?>(null) }
    var erreur by etatErreur
    // Set to true by seConnecter while a login coroutine runs, and reset in its finally block.
    val etatEnCours = remember { mutableStateOf(false) }
    var enCours by etatEnCours
    // Saving the account is on by default, so a successful login stores it unless the user unticks
    // the box.
    var memoriser by remember { mutableStateOf(true) }
    // This scope is tied to the composition, so leaving the screen cancels a running login;
    // seConnecter rethrows that cancellation instead of showing it as an error.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val magasin = remember { Comptes(context) }
    // The list is a snapshot of the store and does not follow it on its own; the forget dialog
    // reassigns it after each removal.
    val comptes = remember { mutableStateOf(magasin.liste()) }
    // Le compte dont on est en train d'essayer le secret. null = connexion classique.
    val etatCompteEnCours = remember { mutableStateOf<String?>(null) }
    var compteEnCours by etatCompteEnCours
    // Compte à oublier, en attente de confirmation.
    val etatAOublier = remember { mutableStateOf<CompteEnregistre?>(null) }
    var aOublier by etatAOublier

    // The column scrolls so that the saved accounts card and the form stay reachable when together
    // they are taller than the screen.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Le logo rétrécit dès qu'il y a des comptes à proposer.
        LogoHud(if (comptes.value.isEmpty()) 190.dp else 130.dp) {
            Icon(Icons.Rounded.Wifi, contentDescription = null, tint = Neon.cyan)
        }
        Spacer(Modifier.height(14.dp))
        ChiffreNeon("Orion Tickets", Neon.texte, 32.sp)
        Libelle("Gestion des tickets Wi-Fi", couleur = Neon.doux, taille = 14.sp)
        Spacer(Modifier.height(22.dp))

        // The quick-login card is only shown when at least one account is saved.
        if (comptes.value.isNotEmpty()) {
            CarteFormulaire("Mes comptes · connexion rapide", Neon.vert) {
                // Un appui sur un compte mémorisé connecte avec le secret enregistré.
                ListeComptes(
                    comptes, magasin, scope, api, session, surConnecte, etatCompteEnCours, etatEnCours,
                    etatErreur, etatRole, etatTelephone, etatSecret, etatAOublier
                )
            }
            Spacer(Modifier.height(18.dp))
        }

        // The card title and colour follow the selected role: magenta for "admin", cyan otherwise.
        CarteFormulaire(if (role == "admin") "Accès administrateur" else "Accès vendeur", if (role == "admin") Neon.magenta else Neon.cyan) {
            val roles = listOf("vendeur" to "Vendeur", "admin" to "Administrateur")
            // Changing the role clears the secret and the error but keeps the phone, so a password
            // typed for one role never fills the other role's field.
            Selecteur(roles, role, {
                role = it; secret = ""; erreur = null
            })
            Spacer(Modifier.height(16.dp))
            ChampTexte(telephone, { telephone = it }, "Numéro de téléphone", clavier = KeyboardType.Phone)
            Spacer(Modifier.height(12.dp))
            // Un administrateur tape son mot de passe ; un vendeur, son code PIN de 6 chiffres.
            if (role == "admin") {
                ChampTexte(secret, { secret = it }, "Mot de passe", clavier = KeyboardType.Password, masque = true)
            } else {
                // Only digits are kept, up to 6: pasting "12-34 5678" leaves "123456".
                ChampTexte(secret, { secret = it.filter(Char::isDigit).take(6) }, "Code PIN (6 chiffres)", clavier = KeyboardType.NumberPassword, masque = true)
            }
            // Tapping anywhere on the row toggles the option, not just the checkbox.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable { memoriser = !memoriser },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = memoriser, onCheckedChange = { memoriser = it },
                    colors = CheckboxDefaults.colors(checkedColor = Neon.cyan, uncheckedColor = Neon.muet, checkmarkColor = Neon.surCyan)
                )
                Text("Mémoriser ce compte sur ce téléphone", color = Neon.doux, fontSize = 14.sp)
            }
            // The error line and its spacer only appear while an error message is set.
            erreur?.let { Spacer(Modifier.height(12.dp)); Text(it, color = Neon.rouge, fontSize = 14.sp) }
            Spacer(Modifier.height(24.dp))
            // The form passes the trimmed phone and the secret as typed, and no cle, so
            // seConnecter treats it as a normal login. The button is enabled once both fields are
            // non-blank, and it only spins when compteEnCours is null, so a quick login started
            // from the list does not animate this button.
            BoutonNeon("Se connecter", {
                seConnecter(
                    scope, api, session, magasin, surConnecte, etatEnCours, etatCompteEnCours, etatErreur,
                    etatRole, etatTelephone, etatSecret, role, telephone.trim(), secret, memoriser
                )
            }, icone = Icons.AutoMirrored.Rounded.Login, actif = telephone.isNotBlank() && secret.isNotBlank(), enChargement = enCours && compteEnCours == null)
        }

        // Seul l'administrateur crée son compte depuis ici.
        if (role == "admin") {
            Spacer(Modifier.height(18.dp))
            Text("Nouveau sur Orion Tickets ?", color = Neon.muet, fontSize = 13.sp)
            Text(
                "Créer mon compte administrateur",
                fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Neon.cyan,
                modifier = Modifier.clickable(onClick = surCreerCompte).padding(10.dp)
            )
        }
    }

    // The dialog is shown while an account is waiting to be forgotten. Confirming removes it from
    // the store and reloads the list; Cancel or dismissing the dialog only clears the pending
    // account.
    aOublier?.let { c ->
        AlertDialog(
            onDismissRequest = { aOublier = null },
            confirmButton = {
                TextButton(onClick = { magasin.oublier(c); comptes.value = magasin.liste(); aOublier = null }) {
                    Text("Oublier", color = Neon.rouge, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = { TextButton(onClick = { aOublier = null }) { Text("Annuler", color = Neon.muet) } },
            title = { Text("Oublier ce compte ?") },
            text = {
                // À défaut de nom, le compte se désigne par son numéro.
                val nom = c.nom.ifBlank { c.telephone }
                Text("$nom (${c.telephone}) ne sera plus proposé sur ce téléphone. Le compte lui-même n'est pas supprimé.")
            },
            containerColor = Neon.dialogue,
            titleContentColor = Neon.texte,
            textContentColor = Neon.doux
        )
    }
}

/**
 * The role, phone and secret are passed as plain values read at click time, and the state holders
 * are written to from the coroutine. cle names the saved account being tried; it is null for a
 * login from the form.
 */
fun seConnecter(
    scope: CoroutineScope, api: Api, session: Session, magasin: Comptes, surConnecte: (String) -> Unit,
    enCours: MutableState<Boolean>, compteEnCours: MutableState<String?>, erreur: MutableState<String?>,
    role: MutableState<String>, telephone: MutableState<String>, secret: MutableState<String>,
    r: String, tel: String, sec: String, garder: Boolean, cle: String? = null
) {
    scope.launch {
        // Setting compteEnCours to cle before the call lets the UI tell a form login (null) apart
        // from a quick login on a given account.
        enCours.value = true; compteEnCours.value = cle; erreur.value = null
        try {
            // A failed login is expected to throw; the exception's message becomes the error shown
            // on screen.
            val (jeton, nom) = api.connexion(r, tel, sec)
            // The session is filled before surConnecte runs, so whatever follows already has the
            // token, role, name and phone.
            session.jeton = jeton
            session.role = r
            session.nom = nom
            session.telephone = tel
            // With garder set, the secret is saved along with the role, phone and name returned by
            // the server.
            if (garder) magasin.enregistrer(r, tel, nom, sec)
            surConnecte(r)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // When the exception has no message, a generic text is shown instead.
            erreur.value = e.message ?: "Connexion impossible"
            // Un numéro rentré à la main reste dans les champs pour une deuxième
            // tentative ; un compte appuyé, lui, affiche son secret à retaper.
            if (cle != null) { role.value = r; telephone.value = tel; secret.value = "" }
        } finally { enCours.value = false; compteEnCours.value = null }
    }
}

/**
 * Draws one saved account as a rounded row: magenta with an admin icon when the role is "admin",
 * cyan with a shop icon for any other role. The whole row is only clickable when actif is true.
 * While enCours is true, a progress indicator takes the place of the forget button.
 */
@Composable
internal fun LigneCompte(
    c: CompteEnregistre,
    enCours: Boolean,
    actif: Boolean,
    surClic: () -> Unit,
    surOublier: () -> Unit
) {
    val admin = c.role == "admin"
    val forme = RoundedCornerShape(14.dp)
    Row(
        Modifier.fillMaxWidth()
            .clip(forme)
            .background((if (admin) Neon.magenta else Neon.cyan).copy(alpha = 0.08f))
            .border(1.dp, (if (admin) Neon.magenta else Neon.cyan).copy(alpha = 0.45f), forme)
            .clickable(enabled = actif, onClick = surClic)
            .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val couleur = if (admin) Neon.magenta else Neon.cyan
        Box(
            Modifier.size(42.dp).clip(CircleShape)
                .background(couleur.copy(alpha = 0.18f))
                .border(1.5.dp, couleur, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                if (admin) Icons.Rounded.AdminPanelSettings else Icons.Rounded.Storefront,
                contentDescription = null, modifier = Modifier.size(22.dp), tint = couleur
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // When the name is blank the phone is shown instead, on a single line cut with an
            // ellipsis.
            Text(
                c.nom.ifBlank { c.telephone }, fontWeight = FontWeight.Bold, color = Neon.texte,
                fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // The second line shows the role label and the phone, for example "VENDEUR ·
            // 0612345678".
            Text(
                "${if (admin) "ADMINISTRATEUR" else "VENDEUR"} · ${c.telephone}",
                color = if (admin) Neon.magenta else Neon.cyan, fontSize = 12.sp, maxLines = 1
            )
        }
        // Pendant la connexion, un indicateur remplace le bouton Oublier.
        if (enCours) {
            CircularProgressIndicator(Modifier.size(22.dp).padding(end = 4.dp), color = couleur, strokeWidth = 2.dp)
            Spacer(Modifier.width(12.dp))
        } else {
            // The forget button only calls surOublier; the caller is responsible for asking for
            // confirmation before anything is removed.
            IconButton(onClick = surOublier) {
                Icon(Icons.Rounded.DeleteOutline, null, tint = Neon.muet)
            }
        }
    }
}
