/*
 * Shows one lot's details and its ticket grid, and lets the admin withdraw or transfer the lot's
 * unsold tickets. EcranDetailLot loads api.lot(id) through a chargeur. The loaded detail seeds a
 * lotCourant state, which the header and both dialogs read. A nullable string state picks which
 * dialog is shown. Withdrawal is confirmed by EcranDetailLotConfirmButton. Transfer lets the admin
 * choose another active seller and calls transfererLot, which asks the server and then puts the
 * new lot's screen in place of this one. CaseTicket colours each cell as sold, withdrawn or
 * available.
 */
package org.galvetec.tickets.ui.admin

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material.icons.rounded.SwapHoriz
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Lot
import org.galvetec.tickets.data.TicketLot
import org.galvetec.tickets.data.Vendeur
import org.galvetec.tickets.ui.AvecDonnees
import org.galvetec.tickets.ui.BoutonContour
import org.galvetec.tickets.ui.BoutonIcone
import org.galvetec.tickets.ui.CarteVerre
import org.galvetec.tickets.ui.Ecran
import org.galvetec.tickets.ui.EnTete
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.Navigateur
import org.galvetec.tickets.ui.PastilleTarif
import org.galvetec.tickets.ui.couleurTarif
import org.galvetec.tickets.ui.dateCourte
import org.galvetec.tickets.ui.fcfa
import org.galvetec.tickets.ui.ilYa
import org.galvetec.tickets.ui.libelleDuree
import org.galvetec.tickets.ui.message
import org.galvetec.tickets.ui.rememberChargeur
import org.galvetec.tickets.ui.theme.Neon

/** Écran d'un lot : en-tête, retrait ou transfert des invendus, grille des tickets. */
@Composable
fun EcranDetailLot(
    api: Api,
    nav: Navigateur,
    id: Int
) {
    val contexte = LocalContext.current
    val scope = rememberCoroutineScope()
    // id is the chargeur's key, so opening another lot reloads.
    val chargeur = rememberChargeur(id) { api.lot(id) }
    // Keyed on id only, so an open dialog survives a refresh of the lot. Null means no
    // dialog; otherwise it holds "transferer" or "retirer".
    val dialogueEtat = remember(id) { mutableStateOf<String?>(null) }
    // Delegated view of dialogueEtat. The helper buttons take dialogueEtat itself so they can
    // close the dialog.
    var dialogue by dialogueEtat // null | "transferer" | "retirer"

    Column(Modifier.fillMaxSize()) {
        // Back goes through the navigator to the previous screen.
        EnTete("Détail du lot", onRetour = nav::retour) {
            BoutonIcone(Icons.Rounded.Refresh, "Actualiser", chargeur.rafraichir)
        }
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        // The grid and both dialogs are composed inside this block, so they exist only once a
        // detail has been received.
        AvecDonnees(chargeur) { detail ->
        // Keyed on both id and detail, so any refresh of the lot resets this back to the
        // lot from the new detail and discards any earlier assignment.
        var lotCourant by remember(id, detail) { mutableStateOf(detail.lot) }
        // Plain local copy, so the header reads one value of lotCourant for this composition.
        val lot = lotCourant

        // Adaptive columns at least 76 dp wide, as many as fit with 6 dp gaps. For example, about
        // 336 dp of width holds 4.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(76.dp),
            contentPadding = PaddingValues(bottom = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // En-tête du lot
            item(key = "lot-${lot.id}", span = { GridItemSpan(maxLineSpan) }) {
                // This header item spans the full row, so the lot's information sits above the
                // ticket cells.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Price pill, coloured from the price by couleurTarif.
                        PastilleTarif(lot.prix, lot.duree, couleurTarif(lot.prix))
                        Spacer(Modifier.width(10.dp))
                        Text("${lot.zone} · ${lot.vendeur}", color = Neon.doux, fontSize = 14.sp)
                    }
                    CarteVerre(Modifier.fillMaxWidth()) {
                        Text("Zone : ${lot.zone}", color = Neon.texte)
                        Text("Tarif : ${fcfa(lot.prix)} • ${libelleDuree(lot.duree)}", color = Neon.texte)
                        Text("Vendeur : ${lot.vendeur}", color = Neon.doux)
                        // Sold count over total, then the sold amount over the lot's full value,
                        // both formatted by fcfa.
                        Text("Vendus : ${lot.vendus} / ${lot.total} · ${fcfa(lot.montantVendu)} sur ${fcfa(lot.montantTotal)}", color = Neon.doux)
                        // Import date, then how long ago the last sync ran, from
                        // detail.derniereSynchro.
                        Libelle("Importé le ${dateCourte(lot.creeLe)} · synchro MikroTik ${ilYa(detail.derniereSynchro)}")
                    }
                    // Shown only for a finished lot. The buttons below depend on restants alone,
                    // so they can still appear here.
                    if (lot.termineLe != null) Text("Lot terminé le ${dateCourte(lot.termineLe)}", color = Neon.vert, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // Transfert ou retrait, tant qu'il reste des tickets
                    if (lot.restants > 0) {
                        // Both buttons take weight(1f), so they share the width equally.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The lot being shown is pinned into lotCourant before the dialog
                            // opens, so the dialog works on the lot as displayed when the button
                            // was pressed.
                            BoutonContour("Transférer", { lotCourant = lot; dialogue = "transferer" }, Modifier.weight(1f), icone = Icons.Rounded.SwapHoriz)
                            // Amber sets Retirer apart from Transférer. Both pin the lot before
                            // they open a dialog.
                            BoutonContour("Retirer", { lotCourant = lot; dialogue = "retirer" }, Modifier.weight(1f), couleur = Neon.ambre, icone = Icons.Rounded.RemoveCircleOutline)
                        }
                    }
                    // Counts withdrawn tickets that never sold. For example, 3 tickets with
                    // retireLe set, one of them with venduLe set, gives 2.
                    val nbRetires = detail.tickets.count { it.retireLe != null && it.venduLe == null }
                    // Counts the same tickets CaseTicket draws in red.
                    if (nbRetires > 0) Libelle("$nbRetires ticket(s) retiré(s) au vendeur", couleur = Neon.ambre)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) pushes the legend to the row's right end.
                        Text("Tickets", fontWeight = FontWeight.SemiBold, fontSize = 16.sp, color = Neon.texte, modifier = Modifier.weight(1f))
                        // This legend matches the accents used below: green for sold, the plain
                        // border colour for available.
                        // Red marks a withdrawn ticket that never sold.
                        Box(Modifier.size(10.dp).background(Neon.vert, RoundedCornerShape(3.dp)))
                        Libelle(" Vendu   ")
                        Box(Modifier.size(10.dp).background(Neon.rouge, RoundedCornerShape(3.dp)))
                        Libelle(" Retiré   ")
                        // Available is drawn as an outline only, like the plain-border cells.
                        Box(Modifier.size(10.dp).border(1.dp, Neon.bord, RoundedCornerShape(3.dp)))
                        Libelle(" Disponible")
                    }
                }
            }

            // Case de chaque ticket, clé = numéro du ticket.
            items(
                detail.tickets.size,
                key = ItemKeyLambda({ (it as TicketLot).numero }, detail.tickets),
                span = ItemSpanLambda({ _, _ -> GridItemSpan(1) }, detail.tickets),
                contentType = ItemContentTypeLambda({ "ticket" }, detail.tickets),
            ) { i -> ItemContentLambda(detail.tickets)(this, i) }
        }

        // The string state selects the dialog. null, or any other value, shows none.
        when (dialogue) {
            "retirer" -> AlertDialog(
                onDismissRequest = { dialogue = null },
                title = { Text("Retirer les tickets invendus") },
                text = { Text("Les ${lotCourant.restants} ticket(s) non vendus de ce lot seront retirés à ${lotCourant.vendeur}.") },
                containerColor = Neon.dialogue,
                titleContentColor = Neon.texte,
                textContentColor = Neon.doux,
                confirmButton = { EcranDetailLotConfirmButton(scope, api, lotCourant, contexte, chargeur, dialogueEtat) },
                dismissButton = { EcranDetailLotCancelButton(dialogueEtat) },
            )
            "transferer" -> {
                // Loaded when the transfer dialog is composed. It keeps active sellers other than
                // the lot's owner. For example, sellers 1, 2 and 3, with 2 owning the lot and 3
                // inactive, leave only 1.
                val vendeurs = rememberChargeur { api.vendeurs().filter { it.actif && it.id != lotCourant.vendeurId } }
                // null keeps Transférer disabled. The selection is dropped on close, since the
                // dialog leaves composition.
                val choisi = remember { mutableStateOf<Vendeur?>(null) }
                AlertDialog(
                    onDismissRequest = { dialogue = null },
                    title = { Text("Transférer ${lotCourant.restants} ticket(s)") },
                    text = {
                        Column(
                            Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text("Les tickets non vendus forment un nouveau lot pour le vendeur choisi.")
                            // choisi is passed down so the list can set the chosen seller.
                            AvecDonnees(vendeurs) { liste -> VendeursChoix(liste, choisi) }
                        }
                    },
                    containerColor = Neon.dialogue,
                    titleContentColor = Neon.texte,
                    textContentColor = Neon.doux,
                    confirmButton = {
                        TextButton(
                            onClick = {
                                val l = lotCourant
                                choisi.value?.let { v ->
                                    dialogue = null
                                    // lotCourant is copied into l and the dialog is closed before
                                    // launch, so the transfer uses the lot shown at the tap even
                                    // if a refresh arrives meanwhile.
                                    scope.launch { transfererLot(api, l, v, contexte, nav) }
                                }
                            },
                            enabled = choisi.value != null,
                        ) { Text("Transférer") }
                    },
                    dismissButton = { EcranDetailLotCancelButton(dialogueEtat) },
                )
            }
        }
        }
        }
    }
}

/** Transfère les tickets restants du lot au [vendeur], puis ouvre le nouveau lot à la place de celui-ci. */
internal suspend fun transfererLot(api: Api, lot: Lot, vendeur: Vendeur, context: Context, nav: Navigateur) {
    // The result pair holds the new lot's id and the number of tickets moved.
    try {
        val (nouveau, transferes) = api.transfererTickets(lot.id, vendeur.id)
        message(context, "$transferes ticket(s) transféré(s) à ${vendeur.nom}")
        // retour then aller puts the new lot's screen in place of this one, so Back from the new
        // lot skips the old one.
        nav.retour()
        nav.aller(Ecran.AdminLot(nouveau))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other failure is shown through message, with the exception text or a default when
        // there is none.
        message(context, e.message ?: "Transfert impossible")
    }
}

/** Case d'un ticket de la grille : numéro et code, teintée selon son état. */
@Composable
internal fun CaseTicket(lot: TicketLot) {
    // The order of checks matters: a sold ticket stays green even if retireLe is also
    // set; only an unsold, withdrawn ticket gets the error colour.
    val accent = if (lot.venduLe != null) Neon.vert else if (lot.retireLe != null) Neon.rouge else Neon.bord
    // Available cells get the card background. Sold or withdrawn cells get a 14% tint of their
    // accent colour.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(if (accent == Neon.bord) Neon.carte else accent.copy(alpha = 0.14f))
            .border(1.dp, accent, RoundedCornerShape(10.dp)).padding(vertical = 6.dp, horizontal = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Number coloured by state, with the softer text colour in place of the border colour for
        // available tickets.
        Text("no ${lot.numero}", color = if (accent == Neon.bord) Neon.doux else accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        // The code stays on one line.
        Text(lot.code, color = Neon.texte, fontSize = 12.sp, maxLines = 1)
    }
}
