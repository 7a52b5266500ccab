package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import kotlinx.coroutines.launch
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Vendeur
import org.galvetec.tickets.data.Zone
import org.galvetec.tickets.ui.AvecDonnees
import org.galvetec.tickets.ui.BoutonIcone
import org.galvetec.tickets.ui.BoutonNeon
import org.galvetec.tickets.ui.ChampTexte
import org.galvetec.tickets.ui.ChiffreNeon
import org.galvetec.tickets.ui.EnTete
import org.galvetec.tickets.ui.Vide
import org.galvetec.tickets.ui.fcfa
import org.galvetec.tickets.ui.partagerTexte
import org.galvetec.tickets.ui.rememberChargeur
import org.galvetec.tickets.ui.theme.Neon
import java.util.Locale

/**
 * Builds the message shared with a newly created seller. It combines the name, phone and PIN kept
 * in accesCree, and is sent through partagerTexte when "Envoyer" is pressed.
 */
private fun texteAcces(nom: String, telephone: String, pin: String) =
    "Bonjour $nom, voici votre accès à l’application Orion Tickets :\n" +
        "Téléphone : $telephone\n" +
        "Code PIN : $pin\n" +
        "Choisissez « Vendeur » sur l’écran de connexion."

/**
 * Admin tab listing sellers, driven by one loader and five state holders, each of which opens one
 * dialog below the main column. Every successful create, edit or commission change calls
 * chargeur.rafraichir() so the list reloads from api.vendeurs().
 */
@Composable
fun OngletVendeurs(api: Api) {
    val contexte = LocalContext.current
    val portee = rememberCoroutineScope()

    // Shared loader: the refresh button, the add dialog, the edit dialog and the commission dialog
    // all reload through it rather than patching the list locally.
    val chargeur = rememberChargeur { api.vendeurs() }

    // ajout opens DialogueAjoutVendeur, selection opens the detail dialog, and aModifier and
    // vendeurCommission open the edit and commission dialogs; a null value means that dialog is
    // closed.
    var ajout by remember { mutableStateOf(false) }
    val selectionEtat = remember { mutableStateOf<Vendeur?>(null) }
    var selection by selectionEtat
    val accesCreeEtat = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    var accesCree by accesCreeEtat   // nom, tel, PIN
    val commissionEtat = remember { mutableStateOf<Vendeur?>(null) }
    var vendeurCommission by commissionEtat
    val aModifierEtat = remember { mutableStateOf<Vendeur?>(null) }
    var aModifier by aModifierEtat

    Column(modifier = Modifier.fillMaxSize()) {
        EnTete("Vendeurs", "Ajoutez autant de vendeurs que vous voulez") {
            BoutonIcone(Icons.Rounded.Refresh, "Actualiser", { chargeur.rafraichir() })
        }
        Box(modifier = Modifier.padding(horizontal = 16.dp)) {
            BoutonNeon("Ajouter un vendeur", { ajout = true }, icone = Icons.Rounded.PersonAdd)
        }
        Spacer(Modifier.height(12.dp))
        AvecDonnees(chargeur) { vendeurs ->
            val actifs = vendeurs.filter(Vendeur::actif)
            // Vendeurs actifs qui n'ont rien à verser.
            val aJour = actifs.count { it.aVerser == 0 }
            // Defined once so the same "N actifs, M à jour" line appears in both the empty branch
            // and as the first LazyColumn item.
            val bandeau: @Composable () -> Unit = {
                Text("${actifs.size} actifs, $aJour à jour", color = Neon.muet, fontSize = 13.sp)
            }
            when {
                // With no sellers the banner still shows, reading "0 actifs, 0 à jour", above the
                // empty-state message.
                vendeurs.isEmpty() -> {
                    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                        bandeau()
                    }
                    Vide("Aucun vendeur pour le moment.")
                }
                else -> LazyColumn(
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item { bandeau() }
                    // Keys are seller ids so rows keep their identity across refreshes; LazyColumn
                    // requires these keys to be distinct. Tapping a row only stores it in
                    // selection, which opens the detail dialog.
                    items(vendeurs, key = Vendeur::id) { v ->
                        Column(modifier = Modifier.fillMaxWidth().clickable(onClick = SelectionVendeurAction(v, selectionEtat))) {
                            Text(v.nom, color = Neon.texte, fontSize = 15.sp)
                            Text(v.telephone, color = Neon.muet, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }

    if (ajout) {
        // On success the add dialog is closed first, then the returned name, phone and PIN are
        // held in accesCree to show them once, and the list is reloaded.
        DialogueAjoutVendeur(
            api = api,
            surFermer = { ajout = false },
            surCree = { v, pin ->
                ajout = false
                accesCree = Triple(v.nom, v.telephone, pin)
                chargeur.rafraichir()
            },
        )
    }

    // The PIN (new seller, or new PIN from VendeurCarte) lives only in this state; closing or
    // dismissing sets accesCree to null, after which this screen cannot show it again.
    accesCree?.let { (nom, tel, pin) ->
        AlertDialog(
            onDismissRequest = { accesCree = null },
            confirmButton = {
                TextButton(onClick = { partagerTexte(contexte, texteAcces(nom, tel, pin), "Envoyer l’accès") }) {
                    Text("Envoyer")
                }
            },
            dismissButton = { TextButton(onClick = { accesCree = null }) { Text("Fermer") } },
            title = { Text("Accès de $nom") },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                    Text("Code PIN", color = Neon.muet, fontSize = 13.sp)
                    // Groups the PIN in threes for reading, e.g. "123456" becomes "123 456" and
                    // "12345" becomes "123 45".
                    ChiffreNeon(pin.chunked(3).joinToString(" "), Neon.cyan, 38.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Le vendeur se connecte avec son numéro ($tel) et ce code. " +
                            "Notez-le : il ne sera plus affiché.",
                        fontSize = 13.sp,
                    )
                }
            },
            containerColor = Neon.dialogue, titleContentColor = Neon.texte, textContentColor = Neon.doux,
        )
    }

    // Each action button of VendeurCarte clears selection before setting aModifier,
    // vendeurCommission or accesCree, so the detail dialog closes as the next one opens and two
    // dialogs never stack.
    selection?.let { v ->
        AlertDialog(
            onDismissRequest = { selection = null },
            confirmButton = { TextButton(onClick = { selection = null }) { Text("Fermer") } },
            title = { Text(v.nom) },
            text = {
                VendeurCarte(v, portee, api, contexte, chargeur, selectionEtat, aModifierEtat, commissionEtat, accesCreeEtat)
            },
            containerColor = Neon.dialogue, titleContentColor = Neon.texte, textContentColor = Neon.doux,
        )
    }

    // State is keyed on v.id, so editing another seller restarts the fields from that seller's
    // stored name and phone instead of keeping stale input.
    aModifier?.let { v ->
        val nomEtat = remember(v.id) { mutableStateOf(v.nom) }
        var nom by nomEtat
        val telEtat = remember(v.id) { mutableStateOf(v.telephone) }
        var tel by telEtat
        val envoi = remember(v.id) { mutableStateOf(false) }
        val erreurEtat = remember(v.id) { mutableStateOf<String?>(null) }
        val erreur by erreurEtat
        AlertDialog(
            onDismissRequest = { aModifier = null },
            // Sends the trimmed name and phone; on failure the dialog stays open with the message
            // in erreur.
            confirmButton = {
                BoutonEnregistrer(v, portee, envoi, erreurEtat, api, nomEtat, telEtat, contexte, chargeur, aModifierEtat)
            },
            dismissButton = { TextButton(onClick = { aModifier = null }) { Text("Annuler") } },
            title = { Text("Modifier le vendeur") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Input is capped at 60 characters for the name and 20 for the phone on every
                    // keystroke.
                    ChampTexte(nom, { nom = it.take(60) }, "Nom du vendeur")
                    ChampTexte(tel, { tel = it.take(20) }, "Téléphone (identifiant)", clavier = KeyboardType.Phone)
                    // Shown as soon as the trimmed phone differs from the stored one, because the
                    // phone is the seller's login identifier.
                    if (tel.trim() != v.telephone) {
                        Text(
                            "Le vendeur devra se connecter avec ce nouveau numéro (même code PIN).",
                            color = Neon.ambre, fontSize = 12.sp,
                        )
                    }
                    erreur?.let { Text(it, color = Neon.rouge, fontSize = 13.sp) }
                }
            },
            containerColor = Neon.dialogue, titleContentColor = Neon.texte, textContentColor = Neon.doux,
        )
    }

    vendeurCommission?.let { v ->
        var garde by remember(v.id) { mutableStateOf(ticketsGardes(v.commissionPct, 50)) }
        var base by remember(v.id) { mutableStateOf("50") }
        val envoi = remember(v.id) { mutableStateOf(false) }
        // Recomputed on every recomposition from the two text fields; a null result disables
        // saving.
        val pct = pourcentage(garde, base)
        AlertDialog(
            onDismissRequest = { vendeurCommission = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        // Sends the percentage derived from the fields. A failure is reported in
                        // a message rather than inline, and the dialog stays open.
                        portee.launch { changerCommissionVendeur(api, v, pct, contexte, chargeur, envoi, commissionEtat) }
                    },
                    enabled = pct != null && !envoi.value,
                ) { ChangerCommissionLabel(envoi) }
            },
            dismissButton = { TextButton(onClick = { vendeurCommission = null }) { Text("Annuler") } },
            title = { Text("Commission de ${v.nom}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    ChampCommission(garde, { garde = it }, base, { base = it })
                    Text(
                        "S’applique aux tickets pas encore vendus. Les ventes déjà faites ne changent pas.",
                        color = Neon.muet, fontSize = 12.sp,
                    )
                }
            },
            containerColor = Neon.dialogue, titleContentColor = Neon.texte, textContentColor = Neon.doux,
        )
    }
}

/** « 15,5 » → « 15,5 % », « 15,0 » → « 15 % » ; le nombre de tickets sur 50 est ajouté quand il est entier. */
fun texteCommission(pct: Double): String {
    // Whole values drop the decimal (15.0 → "15"); other values get one decimal with a French
    // comma (12.345 → "12,3").
    val partie = if (pct % 1.0 == 0.0) { pct.toInt().toString() }
    else { "%.1f".format(Locale.FRANCE, pct) }
    // The "tickets sur 50" part is added only when the share of 50 is whole: 20 % gives "20 % (10
    // tickets sur 50)", but 15 % gives 7.5 and so only "15 %".
    val surCinquante = pct * 50 / 100
    val combien = if (surCinquante % 1.0 == 0.0) { "${surCinquante.toInt()} tickets sur 50" }
    else { null }
    return if (combien != null) "$partie % ($combien)" else "$partie %"
}

/** Nombre de tickets gardés sur `sur` pour un pourcentage donné. */
private fun ticketsGardes(pct: Double, sur: Int): String {
    // Locale.US gives a dot decimal, which pourcentage parses back directly. A pct of 0 or less
    // returns "0"; for example 15 % of 50 gives 7.5 and returns "7.5".
    val n = sur * pct / 100
    return if (pct <= 0.0) "0"
    else if (n % 1.0 == 0.0) n.toInt().toString()
    else "%.1f".format(Locale.US, n)
}

/** Convertit « le vendeur garde N tickets sur M » en pourcentage ; null si la saisie est
 *  invalide ou dépasse 90 %. */
internal fun pourcentage(garde: String, sur: String): Double? {
    // The comma is turned into a dot so French input like "7,5" parses. Input with two separators,
    // such as "7.5.1", fails and returns null.
    val g = garde.replace(',', '.').toDoubleOrNull() ?: return null
    // The base field only ever receives digits from ChampCommission, so no comma handling is
    // needed here.
    val s = sur.toDoubleOrNull() ?: return null
    // Rejects a zero base, which would divide by zero, and a kept count that is negative or larger
    // than the base, which would mean more than 100 %.
    if (s <= 0 || g < 0 || g > s) return null
    // Example: garde "7,5" over "50" gives 15.0; garde "46" over "50" gives 92.0, which is above
    // 90 and returns null.
    val pct = g * 100 / s
    return if (pct <= 90.0) pct else null
}

/**
 * Two linked fields for "keeps N tickets out of M", followed by a live preview. The preview is
 * computed with pourcentage on the raw strings, the same check the callers use to enable saving.
 */
@Composable
private fun ChampCommission(
    garde: String, surGarde: (String) -> Unit,
    sur: String, surSur: (String) -> Unit,
) {
    Text("Commission : le vendeur garde", color = Neon.muet, fontSize = 13.sp)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The kept count allows digits, dot and comma, up to 5 characters, so decimals like "7,5"
        // are possible; the base allows whole numbers only.
        ChampTexte(
            garde, { surGarde(it.filter { c -> c.isDigit() || c == '.' || c == ',' }.take(5)) },
            "Tickets", modifier = Modifier.weight(1f), clavier = KeyboardType.Decimal,
        )
        Text("sur", color = Neon.doux)
        ChampTexte(
            sur, { surSur(it.filter(Char::isDigit).take(5)) },
            "Sur", modifier = Modifier.weight(1f), clavier = KeyboardType.Number,
        )
    }
    val pct = pourcentage(garde, sur)
    when {
        // The null case covers every rejection from pourcentage, including an empty base, a kept
        // count above the base, or more than 90 %.
        pct == null -> Text("Valeur invalide (90 % au maximum).", color = Neon.rouge, fontSize = 12.sp)
        pct == 0.0 -> Text("Pas de commission : le vendeur verse tout.", color = Neon.muet, fontSize = 12.sp)
        else -> {
            // Exemple chiffré sur un paquet de tickets à 100 F.
            val s = sur.toIntOrNull() ?: 50
            // Worked example at 100 F per ticket: a base of 50 at 15 % gives paquet 5000, ilGarde
            // 750 and 4250 paid over; toInt() truncates any fraction of a franc.
            val paquet = s * 100
            val ilGarde = (paquet * pct / 100).toInt()
            Text(
                "= ${texteCommission(pct)}. Ex. : $s tickets de 100 F vendus = ${fcfa(paquet)} " +
                    "→ il garde ${fcfa(ilGarde)}, il vous verse ${fcfa(paquet - ilGarde)}.",
                color = Neon.ambre, fontSize = 12.sp,
            )
        }
    }
}

/**
 * Creation dialog. It loads zones with its own loader, requires a name, phone, zone and valid
 * commission, and returns the created seller and its PIN to the caller through surCree.
 */
@Composable
private fun DialogueAjoutVendeur(api: Api, surFermer: () -> Unit, surCree: (Vendeur, String) -> Unit) {
    val portee = rememberCoroutineScope()
    val zones = rememberChargeur { api.zones() }
    val nomEtat = remember { mutableStateOf("") }
    var nom by nomEtat
    val telEtat = remember { mutableStateOf("") }
    var tel by telEtat
    val zoneEtat = remember { mutableStateOf<Zone?>(null) }
    val zone by zoneEtat
    // The commission starts at 0 out of 50, so by default the seller keeps nothing.
    val gardeEtat = remember { mutableStateOf("0") }
    var garde by gardeEtat
    val surEtat = remember { mutableStateOf("50") }
    var sur by surEtat
    val erreurEtat = remember { mutableStateOf<String?>(null) }
    val erreur by erreurEtat
    val envoi = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = surFermer,
        confirmButton = {
            TextButton(
                onClick = {
                    // On success the parent closes this dialog through surCree.
                    zone?.let { z ->
                        portee.launch {
                            CreerVendeurAction(api, z, surCree, envoi, erreurEtat, nomEtat, telEtat, gardeEtat, surEtat).invoke()
                        }
                    }
                },
                enabled = nom.isNotBlank() && tel.isNotBlank() && zone != null &&
                    pourcentage(garde, sur) != null && !envoi.value,
            ) { with(BoutonCreerLibelle(envoi)) { Contenu() } }
        },
        dismissButton = { TextButton(onClick = surFermer) { Text("Annuler") } },
        title = { Text("Nouveau vendeur") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ChampTexte(nom, { nom = it.take(60) }, "Nom")
                ChampTexte(tel, { tel = it.take(20) }, "Téléphone (identifiant)", clavier = KeyboardType.Phone)
                Text("Zone", color = Neon.muet, fontSize = 13.sp)
                // Each zone is a row with its name, the chosen one highlighted; tapping it sets
                // zone, which is what unlocks the "Créer" button.
                AvecDonnees(zones) { liste -> ListeZonesContenu(zoneEtat).Contenu(liste) }
                ChampCommission(garde, { garde = it }, sur, { sur = it })
                erreur?.let { Text(it, color = Neon.rouge, fontSize = 13.sp) }
            }
        },
        containerColor = Neon.dialogue, titleContentColor = Neon.texte, textContentColor = Neon.doux,
    )
}
