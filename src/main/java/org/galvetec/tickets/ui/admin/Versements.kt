/*
 * Shows the versements declared by sellers, filtered by a three-way statut selector, and lets the
 * admin confirm or flag the ones still pending. OngletVersements owns the screen state: the
 * selected statut, the id of the versement with an action in flight, and the versement whose flag
 * dialog is open. The rows and the dialog's confirm button receive these state objects together
 * with the loader and the API. agir runs one action in the screen's coroutine scope, shows a
 * message and refreshes the loader. CarteVersement draws a single card from a versement and two
 * callbacks, with no access to the API.
 */
package org.galvetec.tickets.ui.admin

import android.content.Context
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Versement
import org.galvetec.tickets.ui.AvecDonnees
import org.galvetec.tickets.ui.Chargeur
import org.galvetec.tickets.ui.BoutonContour
import org.galvetec.tickets.ui.BoutonIcone
import org.galvetec.tickets.ui.BoutonNeon
import org.galvetec.tickets.ui.CarteVerre
import org.galvetec.tickets.ui.ChampTexte
import org.galvetec.tickets.ui.EnTete
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.Pastille
import org.galvetec.tickets.ui.Selecteur
import org.galvetec.tickets.ui.Vide
import org.galvetec.tickets.ui.dateCourte
import org.galvetec.tickets.ui.fcfa
import org.galvetec.tickets.ui.message
import org.galvetec.tickets.ui.rememberChargeur
import org.galvetec.tickets.ui.theme.Neon

@Composable
fun OngletVersements(api: Api) {
    val contexte = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as the MutableState itself, not only its value, because the whole object is handed to
    // the bandeau below; "en_attente" is the tab shown first.
    val statutEtat = remember { mutableStateOf("en_attente") }
    var statut by statutEtat
    // The current statut is both a key and the argument of api.versements, so the fetch always
    // asks for the selected tab.
    val chargeur = rememberChargeur(statut, 30_000L) { api.versements(statut) }
    // Id of the versement whose action is running, or null when none; agir sets and clears it, and
    // the rows read it.
    val occupe = remember { mutableStateOf<Int?>(null) }
    // A non-null value opens the flag dialog at the bottom of this function; setting it back to
    // null closes it.
    val aSignalerEtat = remember { mutableStateOf<Versement?>(null) }
    var aSignaler by aSignalerEtat

    Column(Modifier.fillMaxSize()) {
        EnTete("Versements", "Déclarés par vos vendeurs") {
            BoutonIcone(Icons.Rounded.Refresh, "Actualiser", chargeur.rafraichir)
        }
        Selecteur(
            listOf("en_attente" to "À confirmer", "confirme" to "Confirmés", "signale" to "Signalés"),
            statut,
            { statut = it },
            Modifier.padding(horizontal = 16.dp),
        )
        Spacer(Modifier.height(12.dp))
        AvecDonnees(chargeur) { liste ->
            val sansEcart = liste.count { it.ecart <= 0 }
            // sansEcart counts entries whose ecart is zero or negative, so an overpaid versement
            // counts as having no gap. The bandeau is wrapped once here so both branches below
            // show the same header.
            val bandeau: @Composable () -> Unit = { VersementsBandeau(liste, sansEcart, statutEtat)() }
            // With an empty list the bandeau is still shown, followed by a message chosen by
            // statut; any statut other than the first two falls back to the flagged wording.
            if (liste.isEmpty()) {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    bandeau()
                }
                Vide(
                    when (statut) {
                        "en_attente" -> "Aucun versement à confirmer."
                        "confirme" -> "Aucun versement confirmé."
                        else -> "Aucun versement signalé."
                    },
                )
            } else {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(
                        start = 16.dp,
                        end = 16.dp, bottom = 24.dp,
                    ),
                ) {
                    // The bandeau is the list's first item, so it scrolls away with the cards.
                    item { OngletVersementsBandeauItem(bandeau)(this) }
                    // Keys are the versement ids, so rows keep their state across refreshes; two
                    // entries with the same id would make LazyColumn throw.
                    items(liste.size, key = { liste[it].id }) { i ->
                        OngletVersementsItem(liste, scope, contexte, chargeur, api, occupe, aSignalerEtat)(this, i)
                    }
                }
            }
        }
    }

    // Dialogue de signalement : le motif est facultatif et limité à 300 caractères.
    aSignaler?.let { versement ->
        val note = remember(versement.id) { mutableStateOf("") }
        // The note is remembered per versement id, so opening the dialog for another versement
        // starts with an empty motif.
        var motif by note
        // Shown while aSignaler is set. The confirm button sends the motif as typed (empty when
        // none) and closes the dialog at once; the outcome comes later as a message from agir.
        AlertDialog(
            onDismissRequest = { aSignaler = null },
            title = { Text("Signaler ce versement") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("${versement.vendeur} · ${fcfa(versement.montant)}. Le vendeur sera prévenu.")
                    // take(300) also cuts pasted text, so the motif never exceeds 300 characters.
                    ChampTexte(motif, { motif = it.take(300) }, "Motif (facultatif)")
                }
            },
            containerColor = Neon.dialogue,
            titleContentColor = Neon.texte,
            textContentColor = Neon.doux,
            confirmButton = {
                OngletVersementsSignalerButton(scope, contexte, chargeur, versement, api, note, aSignalerEtat, occupe)()
            },
            dismissButton = { TextButton(onClick = { aSignaler = null }) { Text("Annuler") } },
        )
    }
}

/** Lance une action sur un versement, puis recharge la liste et annonce le résultat. */
internal fun agir(
    scope: CoroutineScope, contexte: Context, chargeur: Chargeur<List<Versement>>,
    occupe: MutableState<Int?>, versement: Versement, faire: suspend () -> Unit, succes: String,
) {
    // Runs in the screen's scope, so the coroutine is cancelled when the screen leaves
    // composition.
    scope.launch {
        // Marking the id first lets the row show its busy state for the whole call.
        occupe.value = versement.id
        try {
            // The success message and the refresh come only after faire returns; a throw skips
            // both.
            faire()
            message(contexte, succes)
            chargeur.rafraichir()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops normally instead of being reported
            // as a failed action.
            throw e
        } catch (e: Exception) {
            // Any other error is shown as its own message, or as "Action impossible" when it has
            // none; the list is not reloaded in that case.
            message(contexte, e.message ?: "Action impossible")
        } finally {
            // Cleared in every case, including failure and cancellation, so the buttons never stay
            // locked; only if still this versement's, as another action may have started since.
            if (occupe.value == versement.id) occupe.value = null
        }
    }
}

// ─── Une ligne de versement ────────────────────────────────────────────

/**
 * Carte d'un versement, avec les actions de confirmation et de signalement
 * tant qu'il est en attente.
 */
@Composable
internal fun CarteVersement(
    versement: Versement, occupe: Boolean,
    surConfirmer: () -> Unit, surSignaler: () -> Unit,
) {
    val ecart = versement.ecart
    // Order matters: a confirmed versement gets the green border even with a positive ecart. For
    // example, statut "confirme" with ecart 500 gives green, while statut "en_attente" with ecart
    // 500 gives amber.
    val contour = when {
        versement.statut == "confirme" -> Neon.vert.copy(alpha = .45f)
        ecart > 0 || versement.statut == "signale" -> Neon.ambre.copy(alpha = .45f)
        else -> Neon.bord
    }
    CarteVerre(Modifier.fillMaxWidth(), bordure = contour, padding = 14.dp) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text("${versement.zone} · ${versement.vendeur}",
                    color = Neon.texte, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // The reference is appended with a separator only when present; null gives an
                // empty suffix.
                Libelle("${dateCourte(versement.declareLe)} · ${versement.libelleMode}${versement.reference?.let { " · $it" }.orEmpty()}")
            }
            Text(fcfa(versement.montant), color = Neon.texte, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Libelle("Attendu par le MikroTik : ${fcfa(versement.attendu)}", Modifier.weight(1f))
            // Only a positive ecart counts as a gap: ecart 2 000 shows "Écart −" followed by 2 000
            // formatted, while zero or a negative value shows "Conforme".
            if (ecart > 0) Pastille("Écart −${fcfa(ecart)}", Neon.ambre)
            else Pastille("Conforme", Neon.vert)
        }
        // The motif line appears only when noteAdmin is non-null.
        versement.noteAdmin?.let {
            Spacer(Modifier.height(6.dp))
            Libelle("Motif : $it", couleur = Neon.ambre)
        }
        // Only "en_attente" gets action buttons; "signale" and any other statut show neither
        // buttons nor the confirmed line.
        when (versement.statut) {
            "en_attente" -> {
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        BoutonNeon("Confirmer la réception", surConfirmer,
                            icone = Icons.Rounded.Check, enChargement = occupe)
                    }
                    // While occupe is true, the confirm button shows its loading state and this
                    // one is disabled.
                    BoutonContour("Signaler", surSignaler, couleur = Neon.ambre, icone = Icons.Rounded.Warning,
                        actif = !occupe)
                }
            }
            "confirme" -> {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Check, null, tint = Neon.vert)
                    Spacer(Modifier.width(6.dp))
                    Text("Confirmé", color = Neon.vert, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
