/*
 * Builds the seller's screens: a home screen with stock, sales and payments, and a form to declare
 * a payment to the manager. The home screen gets a Triple of three Api calls (profile, tickets in
 * hand, sold tickets) from rememberChargeur, with a 10 000 ms interval. It compares the sold ids
 * of each new result with the previous set to raise a timed alert. A QR dialog opened on a stock
 * ticket turns into a sold stamp once that ticket appears among the sold ones. The declaration
 * form checks the amount and mode locally, then hands the sending and error state to the
 * Api.declarer extension.
 */
package org.galvetec.tickets.ui.vendeur

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Session
import org.galvetec.tickets.data.TicketVendeur
import org.galvetec.tickets.ui.BoutonContour
import org.galvetec.tickets.ui.BoutonIcone
import org.galvetec.tickets.ui.BoutonNeon
import org.galvetec.tickets.ui.AvecDonnees
import org.galvetec.tickets.ui.EnTete
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.TitreSection
import org.galvetec.tickets.ui.Vide
import org.galvetec.tickets.ui.GrilleTarifs
import org.galvetec.tickets.ui.PastilleTarif
import org.galvetec.tickets.ui.cle
import org.galvetec.tickets.ui.dureeEnMinutes
import org.galvetec.tickets.ui.libelleDuree
import org.galvetec.tickets.ui.couleurTarifOrdre
import org.galvetec.tickets.ui.fcfa
import org.galvetec.tickets.ui.partagerTexte
import org.galvetec.tickets.ui.Navigateur
import org.galvetec.tickets.ui.Ecran
import org.galvetec.tickets.ui.Etat
import org.galvetec.tickets.ui.rememberChargeur
import org.galvetec.tickets.ui.admin.BandeauHud
import org.galvetec.tickets.ui.admin.StatHud
import org.galvetec.tickets.ui.commun.BanniereMessages
import org.galvetec.tickets.ui.theme.Neon
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.FilterQuality
import org.galvetec.tickets.ui.ChiffreNeon
import org.galvetec.tickets.ui.qrCode
import androidx.compose.foundation.shape.CircleShape
import org.galvetec.tickets.ui.dateCourte
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.QrCode2
import org.galvetec.tickets.ui.CarteVerre
import org.galvetec.tickets.ui.Pastille
import androidx.compose.material.icons.rounded.Check
import org.galvetec.tickets.data.Versement
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException
import android.content.Context
import org.galvetec.tickets.ui.message
import org.galvetec.tickets.ui.CarteTarifs
import org.galvetec.tickets.ui.ChampTexte
import org.galvetec.tickets.ui.Selecteur
import org.galvetec.tickets.data.Moi
import org.galvetec.tickets.ui.admin.texteCommission

/**
 * Seller home screen; all UI state below is remembered here and passed down, so rows and dialogs
 * only report taps through lambdas.
 */
@Composable fun VendeurAccueil(api: Api, session: Session, nav: Navigateur, deconnecter: () -> Unit) {
    // The Triple is destructured at AvecDonnees as (moi, dispos, vendus), so the order of the
    // three calls must match that destructuring.
    val chargeur = rememberChargeur(intervalleMs = 10_000L) { Triple(api.moi(), api.mesTickets(), api.mesTicketsVendus()) }
    var onglet by remember { mutableStateOf("dispo") }            // dispo | vendus
    // The list filter compares this key with prix, a pipe and duree joined as a string, so it only
    // matches if cle() builds that same string for the chosen tariff.
    var tarifChoisi by remember { mutableStateOf<String?>(null) } // filtre (tarif+durée)
    // Lifts the cap of eight stock rows; nothing in this screen sets it back to false, so it stays
    // on until the composable leaves the composition.
    var tousLesTickets by remember { mutableStateOf(false) }
    // QR affiché sur appui et ticket vendu correspondant.
    var ticketQr by remember { mutableStateOf<TicketVendeur?>(null) }
    // Holds the sold version of the ticket whose QR is open; it is cleared whenever another QR is
    // opened or the dialog closes.
    var venduQr by remember { mutableStateOf<TicketVendeur?>(null) }
    // Détection des nouvelles ventes : compare les vendus à chaque rafraîchissement.
    var connus by remember { mutableStateOf<Set<Int>?>(null) }
    // Ids of sales that appeared since the previous refresh; its size feeds the tab badge and each
    // sold row checks membership to highlight itself.
    var nouveaux by remember { mutableStateOf(setOf<Int>()) }
    // Drives the pulsing of the Vendus tab; tapping either tab also clears it early, but nouveaux
    // stays until the effect ends.
    var clignote by remember { mutableStateOf(false) }
    // Null whenever the loader is not in the Ok state. That null is a new key, so the running
    // effect is cancelled, its finally clears the alert, and the new run returns at once without
    // touching connus.
    val vendusActuels = (chargeur.etat as? Etat.Ok)?.valeur?.third
    // The key is compared by equality, so a refresh that returns an equal list does not restart
    // the effect and does not cut a running alert short.
    LaunchedEffect(vendusActuels) {
        val vu = vendusActuels ?: return@LaunchedEffect
        val ids = vu.map { it.id }.toSet()
        val deja = connus
        connus = ids
        // Without this baseline, every ticket already sold at first load would be flagged as new.
        if (deja == null) return@LaunchedEffect  // premier passage : socle, pas d'alerte
        // Only additions count: with deja = {1, 2} and ids = {1, 2, 5}, ajoutes = {5}; with ids =
        // {1} nothing is flagged.
        val ajoutes = ids - deja
        if (ajoutes.isNotEmpty()) {
            nouveaux = ajoutes
            // Si le QR affiché correspond à une vente, le transmet comme vendu.
            ticketQr?.let { q -> vu.firstOrNull { it.id == q.id }?.let { venduQr = it } }
            clignote = true
            // The tab blinks for 8 s, then the rows stay highlighted until 60 s in total have
            // passed, or until a restart cancels these delays.
            try {
                delay(8_000)
                clignote = false
                delay(52_000)
            } finally {
                // A newer sale restarts the effect and cancels these delays. This finally then
                // empties nouveaux before the new run sets it, so only the latest additions stay
                // highlighted.
                clignote = false
                nouveaux = emptySet()
            }
        }
    }
    // Read here, during composition, because the share callbacks below run outside it and need the
    // Android context.
    val contexte = LocalContext.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // With nom null the text is "Bonjour, ", and trim then trimEnd(',') leave "Bonjour"; with
        // a name N it reads "Bonjour, N".
        EnTete("Bonjour, ${session.nom ?: ""}".trim().trimEnd(','), "Espace vendeur") {
            BoutonIcone(Icons.Rounded.Forum, "Chat avec l’administrateur",
                { nav.aller(Ecran.Conversation(null, "Administrateur")) }, Neon.magenta, nombreBadge = nav.compteurs.messages)
            BoutonIcone(Icons.Rounded.Notifications, "Notifications", { nav.aller(Ecran.Notifications) }, nombreBadge = nav.compteurs.total)
            BoutonIcone(Icons.AutoMirrored.Rounded.Logout, "Se déconnecter", deconnecter, Neon.muet)
        }
        AvecDonnees(chargeur) { (moi, dispos, vendus) ->
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                BanniereMessages(nav.compteurs, { nav.aller(Ecran.Conversation(null, "Administrateur")) })
                // Statistique principale : lot en cours + montant à verser + tickets vendus/restants.
                val total = moi.ticketsVendus + moi.ticketsRestants
                // The first lot not marked termine is taken as the current one; later open lots
                // are ignored.
                val lot = moi.lots.firstOrNull { !it.termine }
                // Example: an open lot at 12 of 40 gives 0.3; with no open lot, 30 sold and 10
                // remaining give 0.75; a zero total gives 0 instead of a division by zero.
                val progression = when {
                    lot != null && lot.total > 0 -> lot.vendus / lot.total.toFloat()
                    total > 0 -> moi.ticketsVendus / total.toFloat()
                    else -> 0f
                }
                // Shows "vendus/total" for the current lot, or just the overall sold count when
                // there is no usable lot.
                val avancement = if (lot != null && lot.total > 0) "${lot.vendus}/${lot.total}" else "${moi.ticketsVendus}"
                BandeauHud(
                    titre = moi.zone,
                    progression = progression, valeur = avancement, libelle = "vendus",
                    couleur = Neon.cyan,
                    stats = listOf(
                        StatHud("Montant à verser", fcfa(moi.aVerser), Neon.magenta),
                        StatHud("Tickets vendus", "${moi.ticketsVendus}", Neon.vert),
                        StatHud("Tickets restants", "${moi.ticketsRestants}", Neon.cyan)))
                // The commission card appears only for a strictly positive percentage.
                if (moi.commissionPct > 0) CarteCommission(moi)

                // This condition is repeated for the warning and for the button below, so both
                // appear or vanish together.
                if (moi.ticketsRestants == 0)
                    Libelle("Aucun ticket en main. Versez l’argent pour recevoir un nouveau lot.", couleur = Neon.ambre)
                if (moi.ticketsRestants == 0)
                    BoutonContour("Prévenir l’administrateur (tickets finis)", { nav.aller(Ecran.Conversation(null, "Administrateur")) }, Modifier.fillMaxWidth(), Neon.ambre, Icons.Rounded.Forum)
                // The button stays disabled while nothing is owed, which matches the declaration
                // form, where an amount of 1 or more up to aVerser is required.
                BoutonNeon("Déclarer un versement", { nav.aller(Ecran.VendeurDeclarer) }, actif = moi.aVerser > 0, icone = Icons.Rounded.Add)

                // Grille des disponibilités par tarif+durée (cliquez pour filtrer la liste).
                GrilleTarifs("Mes tickets par tarif", moi.parTarif.filter { it.vendus + it.enStock > 0 },
                    tarifChoisi, { t -> tarifChoisi = if (tarifChoisi == t.cle()) null else t.cle(); onglet = "dispo" })

                // Onglets : stock disponible / tickets vendus.
                OngletsTickets(onglet, dispos.size, moi.ticketsVendus, nouveaux.size, clignote) { onglet = it; clignote = false }
                // A tap on a tariff tile in the grid above toggles the filter and also switches to
                // this tab; tapping the same tile again clears the filter.
                if (onglet == "dispo") {
                    // Without a filter, all stock tickets are listed.
                    val lignes = tarifChoisi?.let { c -> dispos.filter { "${it.prix}|${it.duree}" == c } } ?: dispos
                    // This header only appears while a filter is active, and its action clears it.
                    if (tarifChoisi != null) TitreSection("Tarif choisi", "Tout afficher") { tarifChoisi = null }
                    if (lignes.isEmpty()) Vide("Aucun ticket disponible.")
                    // The cap of eight applies to individual tickets before grouping, so a group
                    // can show fewer rows than its header count.
                    val montrer = if (tousLesTickets || tarifChoisi != null) lignes else lignes.take(8)
                    // Groupe par tarif + durée, trié par durée puis prix.
                    val montreTarifs = dispos.map { it.prix to it.duree }.distinct()
                        .sortedWith(compareBy({ dureeEnMinutes(it.second) }, { it.first }))
                    // Groups are ordered by duration in minutes, then by price, the same order as
                    // montreTarifs, so headers follow the colour order.
                    montrer.groupBy { it.prix to it.duree }.toList()
                        .sortedWith(compareBy({ dureeEnMinutes(it.first.second) }, { it.first.first }))
                        .forEach { (cle, ligne) ->
                        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The colour index comes from montreTarifs, built from all stock and
                            // not from the shown rows. A tariff therefore keeps its colour when
                            // filtered or capped: with three tariffs, the second always gets
                            // couleurTarifOrdre(1).
                            PastilleTarif(cle.first, libelleDuree(cle.second), couleurTarifOrdre(montreTarifs.indexOf(cle)))
                            Spacer(Modifier.width(8.dp))
                            // The count is taken from the whole stock, so under the eight-row cap
                            // a header may say 5 while fewer rows follow.
                            Libelle("${dispos.count { it.prix == cle.first && it.duree == cle.second }} disponible(s)")
                        }
                        // venduQr is cleared before ticketQr is set, so a sold stamp kept from an
                        // earlier ticket can never show for this one.
                        ligne.forEach { t -> LigneTicket(t, { venduQr = null; ticketQr = t }, { partagerTexte(contexte, texteTicket(t), "Envoyer le code") }) }
                    }
                    // The "see all" link appears only when there are more than eight tickets, no
                    // filter, and the list is still capped.
                    if (!tousLesTickets && tarifChoisi == null && dispos.size > 8)
                        TitreSection("", "Voir les ${dispos.size} tickets") { tousLesTickets = true }
                } else {
                    if (vendus.isEmpty()) Vide("Aucun ticket vendu pour le moment.")
                    // The sold list is not capped or filtered by tariff; rows whose id was just
                    // added get the highlighted style.
                    vendus.forEach { v -> LigneVendue(v, nouveaux.contains(v.id)) }
                }

                // The payments section is left out entirely when the list is empty, with no
                // empty-state text.
                if (moi.derniersVersements.isNotEmpty()) {
                    TitreSection("Mes derniers versements")
                    moi.derniersVersements.forEach { LigneVersement(it) }
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
    // QR d'un ticket en stock ; venduQr n'est transmis que s'il s'agit du même ticket.
    ticketQr?.let { q ->
        DialogueQr(
            ticket = q, vendu = venduQr?.takeIf { it.id == q.id },
            surPartager = { partagerTexte(contexte, texteTicket(q), "Envoyer le code") }, surFermer = { ticketQr = null; venduQr = null })
    }
}

/**
 * Two equal-width tabs; onSelect receives "dispo" or "vendus". The caller passes dispos.size for
 * stock but moi.ticketsVendus for sold tickets, so the sold count comes from the profile summary,
 * not from the length of the sold list.
 */
@Composable
private fun OngletsTickets(
    onglet: String, nbDispo: Int, nbVendus: Int, nbSupplementaires: Int,
    enAlerte: Boolean, onSelect: (String) -> Unit,
) {
    // Pulsation infinie entre 0,15 et 0,85 qui fait clignoter l'onglet Vendus en alerte.
    val pulse by rememberInfiniteTransition(label = "clignotement").animateFloat(
        initialValue = 0.15f,
        targetValue = 0.85f,
        animationSpec = infiniteRepeatable(tween(450), RepeatMode.Reverse),
        label = "pulsation",
    )
    // With any value other than these two, neither tab looks selected.
    val estDispo = onglet == "dispo"
    val estVendus = onglet == "vendus"
    // Palette de l'onglet Vendus : verte si sélectionné, clignotante en alerte.
    val vTeinte = if (enAlerte) Neon.vert.copy(alpha = pulse * 0.45f) else if (estVendus) Neon.vert.copy(alpha = 0.15f) else Color.Transparent
    // The alert takes priority over selection. Pulse runs from 0.15 to 0.85, so the tint alpha
    // moves between about 0.07 and 0.38 and the halo alpha between 0.49 and 0.91.
    val vHalo = if (enAlerte) Neon.vert.copy(alpha = 0.40f + pulse * 0.6f) else if (estVendus) Neon.vert else Color.Transparent
    // Text and lock stay green during an alert even when the stock tab is the selected one.
    val vTexte = if (estVendus || enAlerte) Neon.vert else Neon.muet

    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .border(1.dp, Neon.bord, RoundedCornerShape(16.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The stock tab: cyan tint and border only when selected; the whole box is the tap target.
        Box(
            modifier = Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(12.dp))
                .background(if (estDispo) Neon.cyan.copy(alpha = 0.15f) else Color.Transparent)
                .border(1.dp, if (estDispo) Neon.cyan else Color.Transparent, RoundedCornerShape(12.dp))
                .clickable { onSelect("dispo") },
            contentAlignment = Alignment.Center,
        ) {
            Text("Disponibles ($nbDispo)", color = if (estDispo) Neon.cyan else Neon.muet,
                fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        // The shadow is applied before the clip, so the green glow is drawn around the rounded
        // shape instead of being cut off by it.
        Box(
            modifier = Modifier.weight(1f).height(48.dp)
                .then(if (enAlerte) Modifier.shadow(16.dp, RoundedCornerShape(12.dp),
                    ambientColor = Neon.vert, spotColor = Neon.vert) else Modifier)
                .clip(RoundedCornerShape(12.dp)).background(vTeinte)
                .border(1.5.dp, vHalo, RoundedCornerShape(12.dp))
                .clickable { onSelect("vendus") },
            contentAlignment = Alignment.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // No content description: the text next to it already names the tab.
                Icon(Icons.Rounded.Lock, null, tint = vTexte, modifier = Modifier.size(15.dp))
                Spacer(Modifier.width(6.dp))
                Text("Vendus ($nbVendus)", color = vTexte, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // The badge only shows while there are new sales; it disappears when the effect
                // empties nouveaux.
                if (nbSupplementaires > 0) {
                    Spacer(Modifier.width(6.dp))
                    // Pastille verte pleine avec le nombre de tickets supplémentaires.
                    Text("+$nbSupplementaires",
                        modifier = Modifier.background(Neon.vert, RoundedCornerShape(50))
                            .padding(horizontal = 7.dp, vertical = 1.dp),
                        color = Neon.surCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Dialogue du QR d'un ticket : le QR à scanner et le code tant que le ticket n'est pas vendu,
 * sinon le tampon VENDU.
 */
@Composable
private fun DialogueQr(
    ticket: TicketVendeur,
    vendu: TicketVendeur?,
    surPartager: () -> Unit,
    surFermer: () -> Unit,
) {
    // The QR bitmap is built once per code and reused across recompositions, for example while the
    // pulse animation runs.
    val image = remember(ticket.code) { qrCode(ticket.code) }
    // Dismissing by tapping outside and every close button all call surFermer, which also resets
    // venduQr in the caller.
    AlertDialog(
        onDismissRequest = surFermer,
        confirmButton = {
            if (vendu == null) {
                // Unsold: the confirm slot shares the code and the dismiss slot closes. Sold: only
                // "Terminé" remains, and it also closes.
                TextButton(onClick = surPartager) { Text("Envoyer par message", color = Neon.cyan, fontWeight = FontWeight.Bold) }
            } else {
                TextButton(onClick = surFermer) { Text("Terminé", color = Neon.vert, fontWeight = FontWeight.Bold) }
            }
        },
        dismissButton = {
            if (vendu == null) {
                TextButton(onClick = surFermer) { Text("Fermer", color = Neon.muet) }
            }
        },
        title = { Text("Ticket ${ticket.duree} · ${fcfa(ticket.prix)}") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The dialog never polls by itself; it switches to the stamp when the parent's
                // refresh supplies a sold ticket with the same id.
                if (vendu == null) {
                    // Le QR : sur fond blanc, sans lissage (None)
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(18.dp))
                            .background(Color.White)
                            .padding(14.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // FilterQuality.None scales the bitmap without smoothing, so module edges
                        // stay sharp on screen, and the white padding around the code is kept.
                        Image(
                            bitmap = image,
                            contentDescription = "QR code du ticket ${ticket.code}",
                            modifier = Modifier.fillMaxSize(),
                            filterQuality = FilterQuality.None,
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    // Le code, en clair
                    ChiffreNeon(ticket.code, Neon.cyan, 28.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Le client scanne ce QR code avec l’appareil photo de son téléphone : le code s’affiche chez lui.",
                        fontSize = 13.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // The indicator is indeterminate and only signals waiting; the change to
                        // sold comes from the home screen's refresh.
                        CircularProgressIndicator(color = Neon.vert, strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "Dès que le client se connecte, le ticket passe VENDU tout seul.",
                            color = Neon.muet, fontSize = 12.sp,
                        )
                    }
                } else {
                    // The stamp uses the sold copy of the ticket, which carries venduLe, rather
                    // than the stock copy passed as ticket.
                    TamponVendu(vendu)
                }
            }
        },
        containerColor = Neon.dialogue,
        titleContentColor = Neon.texte,
        textContentColor = Neon.doux,
    )
}

/**
 * Tampon affiché pour un ticket vendu : verrou, code, prix et date de vente.
 * La vente ne peut plus être modifiée.
 */
@Composable
private fun TamponVendu(ticket: TicketVendeur) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The shadow comes before background and border, so the glow surrounds the circular badge.
        Box(
            modifier = Modifier
                .size(110.dp)
                .shadow(28.dp, CircleShape, ambientColor = Neon.vert, spotColor = Neon.vert)
                .background(Neon.vert.copy(alpha = 0.15f), CircleShape)
                .border(3.dp, Neon.vert, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Rounded.Lock,
                contentDescription = null,
                modifier = Modifier.size(52.dp),
                tint = Neon.vert,
            )
        }
        Spacer(Modifier.height(16.dp))
        ChiffreNeon("VENDU", Neon.vert, 32.sp)
        Spacer(Modifier.height(6.dp))
        Text(
            ticket.code,
            color = Neon.texte,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.5.sp,
        )
        Spacer(Modifier.height(4.dp))
        // The date comes from venduLe, so it is the time of the sale, not the time the dialog was
        // opened.
        Text(
            "${fcfa(ticket.prix)} · ${dateCourte(ticket.venduLe)}",
            color = Neon.doux,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "Le client est connecté. Vente verrouillée : elle ne peut plus être modifiée.",
            color = Neon.muet,
            fontSize = 12.sp,
        )
    }
}

/** Texte du ticket à partager au client : code, durée et prix. */
private fun texteTicket(t: TicketVendeur): String =
    "Votre code Wi-Fi : ${t.code}\nDurée : ${t.duree} · Prix : ${fcfa(t.prix)}"

/** Une ligne ticket du vendeur : code + 2 actions (QR · partager). */
@Composable
private fun LigneTicket(ticket: TicketVendeur, surQr: () -> Unit, surPartager: () -> Unit) {
    // The whole card opens the QR, the same action as the QR button, so a tap anywhere on the row
    // shows the code.
    CarteVerre(Modifier.fillMaxWidth(), padding = 10.dp, onClick = surQr) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty amber ring marks a ticket still in stock, in contrast with the filled green
            // lock on sold rows.
            Box(Modifier.size(26.dp).border(2.dp, Neon.ambre, CircleShape))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(ticket.code, color = Neon.texte, fontWeight = FontWeight.SemiBold,
                    fontSize = 17.sp, letterSpacing = 1.5.sp)
                Libelle(fcfa(ticket.prix) + " · " + ticket.duree)
            }
            BoutonIcone(Icons.Rounded.QrCode2, "Afficher le QR code", surQr, couleur = Neon.magenta)
            Spacer(Modifier.width(8.dp))
            // Sharing sends the text from texteTicket: the code, the duration and the price.
            BoutonIcone(Icons.AutoMirrored.Rounded.Send, "Envoyer le code au client", surPartager)
        }
    }
}

// One sold ticket row: a lock badge, the ticket code, the price and sale date,
// and a status pill; a new sale gets a brighter card with a glow.
@Composable
private fun LigneVendue(ticket : TicketVendeur , nouveau : Boolean){
        // A new sale gets a shadow, a full-strength green and a 0.14 tint; other sold rows use
        // green at 0.45 alpha and a 0.06 tint.
        CarteVerre(
                Modifier.fillMaxWidth().then(
                        if(nouveau) Modifier.shadow(14.dp,RoundedCornerShape(18.dp),ambientColor=Neon.vert,spotColor=Neon.vert)
                        else Modifier),
                if(nouveau) Neon.vert else Neon.vert.copy(0.45f),
                Neon.vert.copy(if(nouveau) 0.14f else 0.06f),
                10.dp) {
                Row(verticalAlignment=Alignment.CenterVertically) {
                        Box(Modifier.size(26.dp)
                                .shadow(8.dp,CircleShape,ambientColor=Neon.vert,spotColor=Neon.vert)
                                .background(Neon.vert,CircleShape),contentAlignment=Alignment.Center) {
                               // The lock is tinted with surCyan, the same colour used for text on
                               // the solid green tab badge.
                               Icon(Icons.Rounded.Lock,null,Modifier.size(14.dp),tint=Neon.surCyan) 
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                                Text(ticket.code,color=Neon.texte,fontSize=16.sp,fontWeight=FontWeight.SemiBold,letterSpacing=1.5.sp)
                                Libelle(fcfa(ticket.prix) + " · " + dateCourte(ticket.venduLe))
                        }
                        // The pill text follows the same membership test as the glow, so both
                        // vanish together when the alert ends.
                        Pastille(if(nouveau)"Nouveau" else "Vendu",Neon.vert)
                }
        }
}

/** Ligne d'un versement avec sa pastille de statut. */
@Composable
private fun LigneVersement(versement: Versement) {
    // Only "confirme" and "signale" are recognised; any other status, unknown ones included, is
    // shown as pending.
    val (etiquette, couleur) = when (versement.statut) {
        "confirme" -> "Confirmé" to Neon.vert
        "signale" -> "Signalé" to Neon.ambre
        else -> "En attente" to Neon.cyan
    }
    CarteVerre(modifier = Modifier.fillMaxWidth(), padding = 12.dp) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The check icon is shown only for confirmed payments, so other rows start directly
            // with the amount.
            if (versement.statut == "confirme") {
                Icon(Icons.Rounded.Check, null, tint = Neon.vert)
                Spacer(Modifier.width(10.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(
                    "${fcfa(versement.montant)} · ${versement.libelleMode}",
                    color = Neon.texte, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                )
                Libelle(dateCourte(versement.declareLe))
            }
            Pastille(etiquette, couleur)
        }
    }
}

/**
 * The default operator chosen in the form, "Wave", must stay in this list to appear selected.
 */
private val OPERATEURS = listOf("Orange", "MTN", "Moov", "Wave")

/** Déclaration d’un versement au gérant. Le montant est prérempli avec ce qui reste à verser. */
@Composable
fun EcranDeclarer(api: Api, nav: Navigateur) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // No interval is passed here, unlike on the home screen.
    val chargeur = rememberChargeur { api.moi() }

    Column(Modifier.fillMaxSize()) {
        EnTete("Déclarer un versement", onRetour = { nav.retour() })
        AvecDonnees(chargeur) { moi ->
            var montant by remember { mutableStateOf(moi.aVerser.toString()) }
            var mode by remember { mutableStateOf("especes") }
            var operateur by remember { mutableStateOf("Wave") }
            var reference by remember { mutableStateOf("") }
            var envoi by remember { mutableStateOf(false) }
            var erreur by remember { mutableStateOf<String?>(null) }

            // Keeps digits only, so "12 500" gives 12500 and an empty field gives 0.
            val montantSortie = montant.filter { it.isDigit() }.toIntOrNull() ?: 0
            // aVerser = 15000 with 20000 typed gives false, and so does any amount when nothing is
            // owed, because 1..0 is empty. Mobile Money also needs a non-blank reference.
            val ok = montantSortie in 1..moi.aVerser &&
                (mode == "especes" || reference.isNotBlank())

            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)) {

                // ── Bandeau HUD : progression du versement ─────
                val reversé = (moi.duAuGerant - moi.aVerser).coerceAtLeast(0)
                // duAuGerant 20000 and aVerser 5000 give reversé 15000 and a progress of 0.75; the
                // clamp avoids a negative amount when aVerser exceeds duAuGerant.
                val progression = if (moi.duAuGerant > 0) reversé.toFloat() / moi.duAuGerant else 0f
                // The third stat shows the commission when there is one, otherwise the sold ticket
                // count.
                BandeauHud(
                    titre = "Versement · ${moi.zone}",
                    progression = progression,
                    valeur = fcfa(moi.aVerser),
                    libelle = "à verser",
                    couleur = Neon.magenta,
                    stats = listOf(
                        StatHud("Vendu au total", fcfa(moi.totalVendu), Neon.cyan),
                        StatHud("Déjà versé", fcfa(reversé), Neon.vert),
                        if (moi.commission > 0) StatHud("Ma commission", fcfa(moi.commission), Neon.ambre)
                        else StatHud("Tickets vendus", moi.ticketsVendus.toString(), Neon.texte),
                    )
                )

                CarteTarifs("Détail par tarif", moi.parTarif, aujourdhui = false)

                // Limiting input to nine digits keeps the value at most 999 999 999, below the Int
                // maximum of 2 147 483 647, so toIntOrNull never overflows.
                ChampTexte(montant, surChangement = { montant = it.filter { c -> c.isDigit() }.take(9) },
                    libelle = "Montant versé", clavier = KeyboardType.Number, suffixe = "F")
                // This warning only informs; the disabled button is what blocks sending.
                if (montantSortie > moi.aVerser) {
                    Text("Le montant dépasse ce que vous devez (${fcfa(moi.aVerser)}).",
                        color = Neon.ambre, fontSize = 13.sp)
                }

                Libelle("Mode de versement", couleur = Neon.doux, taille = 13.sp)
                // The first item of each pair is the key stored in mode and sent to the server;
                // the second is the label shown.
                Selecteur(listOf("especes" to "Espèces au gérant", "mobile_money" to "Mobile Money"),
                    mode, surSelection = { mode = it })
                // Operator and reference stay in state when switching back to cash, but declarer
                // drops them for any mode other than Mobile Money.
                if (mode == "mobile_money") {
                    Selecteur(OPERATEURS.map { it to it }, operateur, surSelection = { operateur = it },
                        couleur = Neon.magenta)
                    // The reference is capped at 60 characters here and trimmed only when sent.
                    ChampTexte(reference, surChangement = { reference = it.take(60) }, libelle = "N° de transaction")
                } else {
                    CarteVerre(Modifier.fillMaxWidth(), padding = 12.dp) {
                        Text("Remettez le cash au gérant. L’administrateur confirmera la réception.",
                            color = Neon.doux, fontSize = 13.sp)
                    }
                }

                // Filled by declarer's error callback, which clears it at the start of each
                // attempt.
                erreur?.let { Text(it, color = Neon.rouge, fontSize = 14.sp) }
                // The launch uses the screen's scope, so leaving the screen cancels a call still
                // in progress.
                BoutonNeon("Valider le versement", actif = ok, enChargement = envoi, onClick = {
                    scope.launch {
                        // declarer gets the sending and error setters as callbacks and drives
                        // envoi and erreur itself. Operator and reference are sent only for Mobile
                        // Money.
                        api.declarer(montantSortie, context, nav, { envoi = it }, { erreur = it }, mode, operateur, reference)
                    }
                })
                Libelle("La date et l’heure sont ajoutées automatiquement.")
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/**
 * Envoie la déclaration : opérateur et référence seulement en Mobile Money. En cas de succès,
 * toast et retour à l'accueil ; sinon le message du serveur s'affiche sous le formulaire.
 */
private suspend fun Api.declarer(
    montant: Int, context: Context, nav: Navigateur,
    envoi: (Boolean) -> Unit, erreur: (String?) -> Unit,
    mode: String, operateur: String, reference: String,
) {
    // Raising the flag and clearing the old error come before the network call, so the button
    // shows progress and a stale message disappears at once.
    envoi(true); erreur(null)
    try {
        val mobile = mode == "mobile_money"
        // This four-argument call resolves to a different declarer on Api, not to this extension;
        // cash sends null operator and reference.
        declarer(montant, mode, if (mobile) operateur else null, if (mobile) reference.trim() else null)
        // The toast and the return to the previous screen happen only after the call completes
        // without throwing.
        message(context, "Versement déclaré")
        // Cancellation is rethrown, not shown as an error, and finally resets the sending flag on
        // every outcome.
        nav.retour()
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) { erreur(e.message ?: "Déclaration impossible") }
    finally { envoi(false) }
}

/** Rappel commission + montants à reverser au gérant. */
@Composable
private fun CarteCommission(moi: Moi) {
    // Three amounts side by side: total sold, the seller's commission and what is due to the
    // manager, each taken from moi without any calculation here.
    CarteVerre(Modifier.fillMaxWidth(), bordure = Neon.ambre.copy(alpha = 0.6f)) {
        Text(
            "MA COMMISSION · ${texteCommission(moi.commissionPct)}",
            color = Neon.ambre,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(10.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column {
                Libelle("Vendu", taille = 11.sp)
                ChiffreNeon(fcfa(moi.totalVendu), couleur = Neon.cyan, taille = 16.sp)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Libelle("Pour moi", taille = 11.sp)
                ChiffreNeon(fcfa(moi.commission), couleur = Neon.ambre, taille = 16.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                Libelle("Pour le gérant", taille = 11.sp)
                // duAuGerant is the same base the declaration screen uses to compute the progress
                // of payments.
                ChiffreNeon(fcfa(moi.duAuGerant), couleur = Neon.magenta, taille = 16.sp)
            }
        }
    }
}
