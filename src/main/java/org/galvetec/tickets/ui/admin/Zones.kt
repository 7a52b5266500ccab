/*
 * Shows the admin tab that lists zones, creates new ones and displays each zone's MikroTik install
 * script. The list comes from api.zones() through a loader that reloads every 60 s or when the
 * refresh button is pressed, and AvecDonnees renders it. Three pieces of state drive three
 * dialogs: a flag for the add dialog, a Zone for the regenerate confirmation, and a (zone name,
 * script) pair for the script dialog. Creation and regeneration both end by filling that pair, so
 * one script dialog serves both paths, and closing it sets the pair back to null.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Zone
import org.galvetec.tickets.ui.AvecDonnees
import org.galvetec.tickets.ui.BoutonContour
import org.galvetec.tickets.ui.BoutonIcone
import org.galvetec.tickets.ui.BoutonNeon
import org.galvetec.tickets.ui.ChampTexte
import org.galvetec.tickets.ui.EnTete
import org.galvetec.tickets.ui.rememberChargeur
import org.galvetec.tickets.ui.message
import org.galvetec.tickets.ui.partagerScript
import org.galvetec.tickets.ui.theme.Neon

/** Zones : chaque zone = un MikroTik. On crée la zone, on récupère son script d'installation. */
@Composable
fun OngletZones(api: Api) {
    // Read here because the onClick lambdas and coroutines below are not composable and cannot
    // read LocalContext themselves.
    val ctx = LocalContext.current
    // This scope is tied to the composition, so work launched from the dialogs is cancelled if the
    // tab leaves the screen.
    val scope = rememberCoroutineScope()
    // Rechargement automatique toutes les 60 s.
    val etat = rememberChargeur(intervalleMs = 60_000L) { api.zones() }

    // Each state is kept as a MutableState object as well as a delegated var, so helpers such as
    // the create button can receive the same state that the dialogs read and write to it.
    val ajoutEtat = remember { mutableStateOf(false) }
    var ajoutOuvert by ajoutEtat
    // Null hides the script dialog. A pair of zone name and script text shows it.
    val scriptEtat = remember { mutableStateOf<Pair<String, String>?>(null) }
    var script by scriptEtat     // (nom de zone, script)
    // Setting a zone here opens the regenerate confirmation for that zone. Confirming or
    // cancelling sets it back to null.
    val aRegenererEtat = remember { mutableStateOf<Zone?>(null) }
    var aRegenerer by aRegenererEtat

    Column(Modifier.fillMaxSize()) {
        EnTete("Zones", "Une zone = un MikroTik") {
            // Reloads on demand without waiting for the 60 s cycle.
            BoutonIcone(Icons.Rounded.Refresh, "Actualiser", etat.rafraichir)
        }
        Box(Modifier.padding(horizontal = 16.dp)) {
            BoutonNeon("Ajouter une zone", { ajoutOuvert = true }, icone = Icons.Rounded.Add)
        }
        Spacer(Modifier.height(12.dp))

        // The list content receives aRegenererEtat, the state that opens the confirmation dialog
        // below when it is set to a zone.
        AvecDonnees(etat) { OngletZonesListContent(aRegenererEtat)(it) }
    }

    // Ajouter une zone : saisir le nom, valider.
    if (ajoutOuvert) {
        // These states are remembered inside the if, so the typed name and the busy flag are
        // dropped when the dialog closes. A reopened dialog starts empty.
        val nomEtat = remember { mutableStateOf("") }
        var nom by nomEtat
        val enCours = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { ajoutOuvert = false },
            // Creates the zone, then closes this dialog, shows the new zone's script and reloads
            // the list right away instead of waiting for the next 60 s reload.
            confirmButton = {
                OngletZonesCreateButton(scope, api, etat, ctx, nomEtat, enCours, ajoutEtat, scriptEtat)()
            },
            dismissButton = { TextButton(onClick = { ajoutOuvert = false }) { Text("Annuler") } },
            title = { Text("Nouvelle zone") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Donnez un nom à la zone (le quartier ou le lieu du MikroTik).", fontSize = 13.sp)
                    // Longer input is cut to 60 characters. For example, pasting 75 characters
                    // keeps only the first 60.
                    ChampTexte(nom, { nom = it.take(60) }, "Nom de la zone")
                }
            },
            containerColor = Neon.dialogue, titleContentColor = Neon.texte, textContentColor = Neon.doux,
        )
    }

    // Re-générer un script : confirmation.
    aRegenerer?.let { z ->
        AlertDialog(
            onDismissRequest = { aRegenerer = null },
            confirmButton = {
                TextButton(onClick = {
                    aRegenerer = null
                    scope.launch { nouveauScriptZone(z, api, ctx, scriptEtat) }
                }) { Text("Générer") }
            },
            dismissButton = { TextButton(onClick = { aRegenerer = null }) { Text("Annuler") } },
            title = { Text("Nouveau script pour ${z.nom} ?") },
            text = {
                Text(
                    "Une nouvelle clé sera créée et l’ancien script ne fonctionnera plus : " +
                        "installez le nouveau sur le MikroTik de cette zone.",
                    fontSize = 13.sp,
                )
            },
            containerColor = Neon.dialogue, titleContentColor = Neon.texte, textContentColor = Neon.doux,
        )
    }

    // Affichage du script : partager ou copier.
    script?.let { (nomZone, contenu) ->
        DialogueScript(nomZone, contenu) { script = null }
    }
}

/**
 * Shows a generated script with install steps and two ways to export it. It never closes itself:
 * both "Fermer" and a dismiss call surFermer, which the caller uses to reset its script state to
 * null.
 */
@Composable
private fun DialogueScript(nomZone: String, texteScript: String, surFermer: () -> Unit) {
    val ctx = LocalContext.current
    // Captured here because the copy button's onClick runs outside composition.
    val pressePapier = LocalClipboardManager.current
    AlertDialog(
        onDismissRequest = surFermer,
        confirmButton = { TextButton(onClick = surFermer) { Text("Fermer") } },
        title = { Text("Script de $nomZone") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "1. Envoyez ce fichier sur votre PC (WhatsApp, e-mail…).\n" +
                        "2. Glissez-le dans Winbox › Files du MikroTik de cette zone.\n" +
                        "3. Dans New Terminal : /import file-name=<nom du fichier>\n" +
                        "4. Puis supprimez le fichier : il contient la clé secrète.",
                    fontSize = 13.sp,
                )
                // Passes the zone name along with the full script text to partagerScript.
                BoutonNeon("Partager le fichier .rsc", { partagerScript(ctx, nomZone, texteScript) },
                    icone = Icons.Rounded.Share)
                // Copies the whole script unchanged, then confirms with a short "Script copié"
                // message.
                BoutonContour("Copier le texte",
                    { pressePapier.setText(AnnotatedString(texteScript)); message(ctx, "Script copié") },
                    Modifier.fillMaxWidth(), icone = Icons.Rounded.ContentCopy)
            }
        },
        containerColor = Neon.dialogue, titleContentColor = Neon.texte, textContentColor = Neon.doux,
    )
}
