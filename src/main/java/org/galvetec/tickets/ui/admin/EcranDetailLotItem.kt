package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material.icons.rounded.Undo
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.galvetec.tickets.data.DetailLot
import org.galvetec.tickets.data.Lot
import org.galvetec.tickets.ui.BoutonContour
import org.galvetec.tickets.ui.BoutonPrincipal
import org.galvetec.tickets.ui.CarteVerre
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.PastilleTarif
import org.galvetec.tickets.ui.couleurTarif
import org.galvetec.tickets.ui.dateCourte
import org.galvetec.tickets.ui.formatPrix
import org.galvetec.tickets.ui.theme.Neon

@Composable
private fun EcranDetailLot(
    lotId: String,
    retourListe: () -> Unit,
    majLot: (Lot) -> Unit
) {
    val lots = rememberLots()
    val tickets = rememberTicketsLot(lots, lotId)
    val lotInitial = lots.firstOrNull { it.id == lotId }
    // Keyed on both lotId and lots, so any refresh of the lot list resets this back to the
    // matching entry from the new list and discards any earlier assignment.
    var lotCourant by remember(lotId, lots) { mutableStateOf(lotInitial) }
    // Keyed on lotId only, so an open dialog survives a refresh of the lot list. Null means no
    // dialog; otherwise it holds "transferer" or "retirer".
    var dialogue by remember(lotId) { mutableStateOf<String?>(null) } // null | "transferer" | "retirer"
    val lot = lotCourant

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        RetourEntete("Détail du lot", retourListe)
        if (lot == null) {
            Text("Lot introuvable", color = Neon.doux)
            // Only the Column lambda is left, so the header and its back action stay on screen
            // when the lot id matches nothing.
            return@Column
        }
        // Rebuilt on every recomposition from the current lot and its tickets.
        val detail = DetailLot(lot, tickets)

        ConteneurRacine(grille = true) {
            // En-tête du lot
            item(key = lot.id) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PastilleTarif(lot.prix, lot.duree, couleurTarif(lot.prix))
                        Spacer(Modifier.width(10.dp))
                        Text("${lot.zone} · ${lot.vendeur}", color = Neon.doux, fontSize = 14.sp)
                    }
                    CarteVerre(Modifier.fillMaxWidth()) {
                        Text("Zone : ${lot.zone}", color = Neon.texte)
                        Text("Tarif : ${formatPrix(lot.prix)} • ${lot.duree.libelle}", color = Neon.texte)
                        Text("Vendeur : ${lot.vendeur}", color = Neon.doux)
                    }
                    if (lot.termineLe != null) Text("Lot terminé le ${dateCourte(lot.termineLe)}", color = Neon.vert, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // Transfert ou retrait, tant qu'il reste des tickets
                    if (lot.restants > 0) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The lot being shown is pinned into lotCourant before the dialog
                            // opens, so the dialog works on the lot as displayed when the button
                            // was pressed.
                            BoutonContour("Transférer", { lotCourant = lot; dialogue = "transferer" }, Modifier.weight(1f), icone = Icons.Rounded.SwapHoriz)
                            BoutonContour("Retirer", { lotCourant = lot; dialogue = "retirer" }, Modifier.weight(1f), couleur = Neon.ambre, icone = Icons.Rounded.RemoveCircleOutline)
                        }
                    }
                    // Counts withdrawn tickets that never sold. For example, 3 tickets with
                    // retireLe set, one of them with venduLe set, gives 2.
                    val nbRetires = detail.tickets.count { it.retireLe != null && it.venduLe == null }
                    if (nbRetires > 0) Libelle("$nbRetires ticket(s) retiré(s) au vendeur", couleur = Neon.ambre)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Tickets", fontWeight = FontWeight.SemiBold, fontSize = 16.sp, color = Neon.texte, modifier = Modifier.weight(1f))
                        // This legend matches the accents used below: green for sold, the plain
                        // border colour for available.
                        Box(Modifier.size(10.dp).background(Neon.vert, RoundedCornerShape(3.dp)))
                        Libelle(" Vendu   ")
                        Box(Modifier.size(10.dp).border(1.dp, Neon.bord, RoundedCornerShape(3.dp)))
                        Libelle(" Disponible")
                    }
                }
            }

            // Carte de chaque ticket, clé = id du ticket.
            items(items = detail.tickets, key = { it.id }) { t ->
                var ticketOuvert by remember { mutableStateOf(false) }
                // The order of checks matters: a sold ticket stays green even if retireLe is also
                // set; only an unsold, withdrawn ticket gets the error colour.
                val accent = if (t.estVendu) Vert else if (t.retireLe != null) Erreur else Neon.bord
                CarteOrion(modifier = Modifier.fillMaxWidth(), accent = accent) {
                    // The status label only separates sold from the rest, so a withdrawn, unsold
                    // ticket reads "Disponible".
                    EnteteRepliable("Ticket no ${t.numero}", if (t.estVendu) "Vendu" else "Disponible", ouvert = ticketOuvert, onClick = { ticketOuvert = !ticketOuvert }) {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            val client = t.client
                            if (client != null) {
                                Text("Client : ${client.prenom} ${client.nom} (${client.telephone}, ${Demo.nomZone(client.zoneId)})", color = Neon.texte)
                                Text(
                                    "Acheté le ${dateCourte(t.venduLe)} pour ${formatPrix(t.prixVente ?: lot.prix)} à ${Demo.nomAgence(t.agenceId)}",
                                    color = Neon.doux
                                )
                                if (t.retireLe != null) {
                                    Text("Retiré pour fraude (rendu ${dateCourte(t.retireLe).lowercase()} au vendeur)", color = Erreur, fontWeight = FontWeight.Bold)
                                    // Undoing a withdrawal is offered only while the lot is still
                                    // open.
                                    if (lot.termineLe == null) {
                                        BoutonContour("Annuler le retrait (réactiver)", { }, Modifier.fillMaxWidth(), couleur = Vert, icone = Icons.Rounded.Undo)
                                    }
                                } else {
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        BoutonContour("Correctifs", {}, Modifier.weight(1f), couleur = Neon.ambre, icone = Icons.Rounded.Edit)
                                        BoutonContour("Retirer", {}, Modifier.weight(1f), couleur = Erreur, icone = Icons.Rounded.RemoveCircleOutline)
                                    }
                                }
                            } else {
                                Text("En attente de vente", color = Neon.doux, modifier = Modifier.weight(1f))
                                BoutonPrincipal("Vendre ce ticket", { }, Modifier.fillMaxWidth())
                            }
                        }
                    }
                }
            }
        }
    }
}
