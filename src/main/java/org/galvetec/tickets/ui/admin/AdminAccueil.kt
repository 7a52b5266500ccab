/*
 * Builds the admin home screen: AdminAccueil shows the content for the tab index held in
 * navigateur.ongletAdmin and puts BarreNav beneath it. Tapping the bar, the message banner or the
 * pending-payments card writes a new index into that same field, and the `when` block then shows
 * the matching tab. The Accueil tab passes api.tableauDeBord to a loader with a 30 000 ms interval
 * and hands the loaded TableauDeBord to ContenuTableau. ContenuTableau sums the zone figures,
 * guards each ratio against a zero denominator and lays out stat tiles, a progress ring, the HUD
 * panel, the tariff grid, the pending-payments card, alerts and one card per zone. Unread counts
 * come from navigateur.compteurs and appear as badges on the bar and the header.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.ConfirmationNumber
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Session
import org.galvetec.tickets.data.TableauDeBord
import org.galvetec.tickets.ui.AvecDonnees
import org.galvetec.tickets.ui.Anneau
import org.galvetec.tickets.ui.BarreProgression
import org.galvetec.tickets.ui.BoutonIcone
import org.galvetec.tickets.ui.CarteVerre
import org.galvetec.tickets.ui.ChiffreNeon
import org.galvetec.tickets.ui.EnTete
import org.galvetec.tickets.ui.Ecran
import org.galvetec.tickets.ui.GrilleTarifs
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.Navigateur
import org.galvetec.tickets.ui.Pastille
import org.galvetec.tickets.ui.PastilleNombre
import org.galvetec.tickets.ui.Point
import org.galvetec.tickets.ui.Vide
import org.galvetec.tickets.ui.dateDuJour
import org.galvetec.tickets.ui.fcfa
import org.galvetec.tickets.ui.ilYa
import org.galvetec.tickets.ui.rememberChargeur
import org.galvetec.tickets.ui.commun.BanniereMessages
import org.galvetec.tickets.ui.theme.Neon

/** Navigation par barre du bas. */
private val ONGLETS = listOf(
    "Accueil" to Icons.Rounded.Dashboard,
    "Inventaire" to Icons.Rounded.Insights,
    "Lots" to Icons.Rounded.ConfirmationNumber,
    "Versements" to Icons.Rounded.Payments,
    "Vendeurs" to Icons.Rounded.Group,
    "Zones" to Icons.Rounded.Wifi,
    "Chat" to Icons.Rounded.Forum,
)

/** Index de l'onglet Chat dans la barre du bas admin (pour le badge de non-lus). */
const val ONGLET_CHAT = 6

/** Coque admin : contenu de l'onglet courant, barre de navigation en bas. */
@Composable
fun AdminAccueil(api: Api, session: Session, navigateur: Navigateur, deconnecter: () -> Unit) {
    // The Box takes all the height the bar leaves over, so the bar stays at the bottom whatever
    // the tab content measures.
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            // Indexes 0 to 5 follow the order of ONGLETS. Every other value, including 6
            // (ONGLET_CHAT), falls to the chat tab, so reordering ONGLETS means updating this
            // mapping and ONGLET_CHAT too.
            when (navigateur.ongletAdmin) {
                0 -> OngletTableau(api, session, navigateur, deconnecter)
                1 -> OngletInventaire(api)
                2 -> OngletLots(api, navigateur)
                3 -> OngletVersements(api)
                4 -> OngletVendeurs(api)
                5 -> OngletZones(api)
                else -> OngletChat(api, navigateur)
            }
        }
        // Only the chat index gets a badge, fed from the unread message count. The callback writes
        // the tapped index back into navigateur.ongletAdmin, which switches the content above.
        BarreNav(ONGLETS, navigateur.ongletAdmin, mapOf(ONGLET_CHAT to navigateur.compteurs.messages)) { navigateur.ongletAdmin = it }
    }
}

/** Barre de navigation du bas, avec indicateur de sélection et pastilles de compteur. */
@Composable
fun BarreNav(
    items: List<Pair<String, ImageVector>>,
    selection: Int,
    badges: Map<Int, Int> = emptyMap(),
    surSelection: (Int) -> Unit,
) {
    // Width of the selection bar drawn above the icon of the current item.
    val largeurPastille = 36.dp
    // Translucent dark background, with a 1 dp line in Neon.bord drawn along the top edge as a
    // separator.
    Row(
        Modifier.fillMaxWidth()
            .background(Color(0xEB0A0F22))
            .drawBehind { drawLine(Neon.bord, Offset(0f, 0f), Offset(size.width, 0f), 1.dp.toPx()) }
            .padding(horizontal = 4.dp),
    ) {
        // Each item has weight 1f, so all items share the width equally. The list index is the
        // value passed to surSelection.
        items.forEachIndexed { i, (label, icone) ->
            val sel = i == selection
            val c = if (sel) Neon.cyan else Neon.muet
            Column(
                Modifier.weight(1f).clickable { surSelection(i) }.padding(bottom = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Unselected items still get this 2 dp box, only transparent, so every icon sits
                // at the same height.
                Box(Modifier.width(largeurPastille).height(2.dp).background(if (sel) Neon.cyan else Color.Transparent))
                Spacer(Modifier.height(8.dp))
                Box {
                    Icon(icone, label, Modifier.size(22.dp), c)
                    // A missing entry or a count of zero or less shows no badge. A count of 3
                    // draws PastilleNombre(3) at the icon's top right corner, moved 10 dp right
                    // and 6 dp up.
                    val nb = badges[i] ?: 0
                    if (nb > 0) Box(Modifier.align(Alignment.TopEnd).offset(10.dp, (-6).dp)) { PastilleNombre(nb) }
                }
                // With more than six items the label drops to 9 sp. The seven ONGLETS entries take
                // that branch, and maxLines = 1 keeps labels from wrapping.
                Text(label, color = c, fontSize = if (items.size > 6) 9.sp else 10.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
            }
        }
    }
}

/** Onglet Accueil : en-tête + tableau de bord. */
@Composable
private fun OngletTableau(api: Api, session: Session, navigateur: Navigateur, deconnecter: () -> Unit) {
    // The loader is given the dashboard fetch and an interval of 30 000 ms. AvecDonnees below
    // renders from it.
    val chargeur = rememberChargeur(intervalleMs = 30_000L) { api.tableauDeBord() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        EnTete("Tableau de bord", dateDuJour()) {
            BoutonIcone(Icons.Rounded.BarChart, "Rapports", { navigateur.aller(Ecran.AdminRapports) }, Neon.magenta)
            // The notification badge uses the total of all counters, not only messages.
            BoutonIcone(Icons.Rounded.Notifications, "Notifications", { navigateur.aller(Ecran.Notifications) }, nombreBadge = navigateur.compteurs.total)
            BoutonIcone(Icons.AutoMirrored.Rounded.Logout, "Se déconnecter", deconnecter, Neon.muet)
        }
        // The banner leads to the Chat tab.
        Box(Modifier.padding(horizontal = 16.dp)) { BanniereMessages(navigateur.compteurs, { navigateur.ongletAdmin = ONGLET_CHAT }) }
        // The gap below the banner is added only when there are unread messages.
        if (navigateur.compteurs.messages > 0) Spacer(Modifier.height(12.dp))
        AvecDonnees(chargeur) { tb -> ContenuTableau(tb, navigateur) }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Renders the dashboard from an already loaded TableauDeBord and derives the lot progress shared
 * by the ring and the HUD.
 */
@Composable
private fun ContenuTableau(tb: TableauDeBord, navigateur: Navigateur) {
    val totalEnCours = tb.zones.sumOf { it.ticketsEnCours }
    val vendusEnCours = tb.zones.sumOf { it.vendusEnCours }
    // The share of tickets sold across all current lots. With zones holding 120 tickets and 30
    // sold, it gives 0.25. Without any current lot it is 0 rather than a division by zero.
    val avancement = if (totalEnCours > 0) vendusEnCours.toFloat() / totalEnCours else 0f
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Mise en avant : trois statistiques (principales, à gauche) + anneau des lots (à droite).
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                TuileChiffre("Vendu aujourd’hui", fcfa(tb.venduAujourdhui), Neon.cyan)
                TuileChiffre("À encaisser", fcfa(tb.aEncaisser), Neon.magenta)
                TuileChiffre("Tickets en stock", tb.stock.toString(), Neon.vert)
            }
            CarteNeon(Modifier.weight(1f).fillMaxHeight(), padding = 12.dp) {
                // This box takes the card's leftover height and centres the ring. The two labels
                // below keep their natural height.
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    Anneau(
                        progression = avancement,
                        couleur = Neon.cyan,
                        taille = 128.dp,
                        contenu = { ChiffreNeon("${(avancement * 100).toInt()} %", Neon.cyan, 24.sp) },
                    )
                }
                Libelle("Lots en cours : $vendusEnCours / $totalEnCours", couleur = Neon.doux, taille = 11.sp)
                Libelle("Encaissé auj. : ${fcfa(tb.encaisseAujourdhui)}", couleur = Neon.doux, taille = 11.sp)
            }
        }
        PanneauHud(
            avancement = avancement,
            avancementEncaisse = if (tb.venduAujourdhui > 0) tb.encaisseAujourdhui.toFloat() / tb.venduAujourdhui else 0f,
            venduAuj = tb.venduAujourdhui, ticketsAuj = tb.ticketsVendusAujourdhui,
            encaisse = tb.encaisseAujourdhui, aEncaisser = tb.aEncaisser,
            stock = tb.stock, vendusEnCours = vendusEnCours, ticketsEnCours = totalEnCours,
            enLigne = tb.zones.count { it.enLigne }, totalZones = tb.zones.size,
        )
        // Tariffs with nothing sold and nothing in stock are left out of the grid.
        GrilleTarifs("Stock et ventes par tarif", tb.parTarif.filter { it.vendus + it.enStock > 0 })
        // The card appears only when at least one payment is waiting.
        if (tb.attenteNombre > 0) {
            // Tapping opens tab 3, which the `when` in AdminAccueil maps to OngletVersements.
            CarteVerre(Modifier.fillMaxWidth(), bordure = Neon.magenta.copy(alpha = 0.5f), padding = 14.dp, onClick = { navigateur.ongletAdmin = 3 }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("${tb.attenteNombre} versement(s) à confirmer", color = Neon.texte, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Libelle("Appuyez pour voir et confirmer")
                    }
                    ChiffreNeon(fcfa(tb.attenteMontant), Neon.magenta, 18.sp)
                }
            }
        }
        // One card for each alert, in the order the dashboard sends them.
        tb.alertes.forEach { alerte ->
            CarteVerre(Modifier.fillMaxWidth(), padding = 12.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(alerte.titre, color = Neon.texte, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Libelle(alerte.message, couleur = Neon.doux)
                    }
                    Spacer(Modifier.width(8.dp))
                    // Only the type "hors_ligne" gets the red offline chip. Every other type is
                    // labelled as a gap, in amber.
                    if (alerte.type == "hors_ligne") Pastille("Hors ligne", Neon.rouge) else Pastille("Écart", Neon.ambre)
                }
            }
        }
        ChiffreNeon("Zones", Neon.cyan, 26.sp, Modifier.padding(top = 8.dp))
        // The heading stays in place, and this placeholder replaces the zone cards when the list
        // is empty.
        if (tb.zones.isEmpty()) Vide("Aucune zone. Ajoutez vos MikroTik dans l’onglet Zones.")
        tb.zones.forEach { zone ->
            val fraction = if (zone.ticketsEnCours > 0) zone.vendusEnCours.toFloat() / zone.ticketsEnCours else 0f
            CarteNeon(Modifier.fillMaxWidth(), padding = 16.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Green dot when the zone is online, red otherwise.
                    Point(if (zone.enLigne) Neon.vert else Neon.rouge, 10.dp)
                    Spacer(Modifier.width(12.dp))
                    Text(zone.nom, Modifier.weight(1f), color = Neon.texte, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text(fcfa(zone.venduAujourdhui), color = Neon.texte, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(14.dp))
                // The shadow uses magenta ambient and cyan spot colours for the glow around the
                // bar.
                BarreProgression(
                    fraction,
                    Modifier.shadow(10.dp, RoundedCornerShape(5.dp), ambientColor = Neon.magenta, spotColor = Neon.cyan),
                    hauteur = 10.dp,
                )
                Spacer(Modifier.height(10.dp))
                // With current lots the label reads like "10/50 tickets · ", otherwise "Aucun lot
                // en cours · ". Both are followed by the age of the last sync as formatted by
                // ilYa.
                Libelle("${if (zone.ticketsEnCours > 0) "${zone.vendusEnCours}/${zone.ticketsEnCours} tickets · " else "Aucun lot en cours · "}MikroTik ${ilYa(zone.derniereSynchro)}", couleur = Neon.doux, taille = 14.sp)
            }
        }
    }
}

/**
 * One stat tile: a muted label over a large neon value that has already been formatted. All three
 * tiles in the left column of the highlight row use it.
 */
@Composable
private fun TuileChiffre(libelle: String, valeur: String, couleur: Color) {
    CarteNeon(Modifier.fillMaxWidth(), padding = 14.dp) {
        Text(libelle, color = Neon.doux, fontSize = 14.sp)
        ChiffreNeon(valeur, couleur, 24.sp)
    }
}
