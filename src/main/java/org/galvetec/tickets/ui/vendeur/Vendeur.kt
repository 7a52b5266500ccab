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

@Composable fun VendeurAccueil(api: Api, session: Session, nav: Navigateur, deconnecter: () -> Unit) {
    // Reloads the profile, stock and sold list together every 10 s. Each reload feeds the new-sale
    // detection below.
    val chargeur = rememberChargeur(intervalleMs = 10_000L) { Triple(api.moi(), api.mesTickets(), api.mesTicketsVendus()) }
    var onglet by remember { mutableStateOf("dispo") }            // dispo | vendus
    var tarifChoisi by remember { mutableStateOf<String?>(null) } // filtre (tarif+durée)
    var tousLesTickets by remember { mutableStateOf(false) }
    // QR affiché sur appui et ticket vendu correspondant.
    var ticketQr by remember { mutableStateOf<TicketVendeur?>(null) }
    var venduQr by remember { mutableStateOf<TicketVendeur?>(null) }
    // Détection des nouvelles ventes : compare les vendus à chaque rafraîchissement.
    var connus by remember { mutableStateOf<Set<Int>?>(null) }
    var nouveaux by remember { mutableStateOf(setOf<Int>()) }
    var clignote by remember { mutableStateOf(false) }
    val vendusActuels = (chargeur.etat as? Etat.Ok)?.valeur?.third
    // The key is the sold list, so this restarts only when a reload returns a list that is not
    // equal to the previous one. A restart cancels any pending delays from the last run.
    LaunchedEffect(vendusActuels) {
        val vu = vendusActuels ?: return@LaunchedEffect
        val ids = vu.map { it.id }.toSet()
        val deja = connus
        // The baseline is replaced before diffing, so the next run compares against this reload
        // and not the first one.
        connus = ids
        // On the first load every sold ticket already exists, so without this early return they
        // would all flash as new sales.
        if (deja == null) return@LaunchedEffect  // premier passage : socle, pas d'alerte
        // Only added ids count. Tickets that vanish from the sold list raise no alert.
        val ajoutes = ids - deja
        if (ajoutes.isNotEmpty()) {
            nouveaux = ajoutes
            // Si le QR affiché correspond à une vente, le transmet comme vendu.
            ticketQr?.let { q -> vu.firstOrNull { it.id == q.id }?.let { venduQr = it } }
            clignote = true
            // The tab blinks for 8 s, then the rows stay highlighted until 60 s in total have
            // passed.
            delay(8_000)
            clignote = false
            delay(52_000)
            nouveaux = emptySet()
        }
    }
    val contexte = LocalContext.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // With a null name, "Bonjour, " becomes "Bonjour," after trim and then "Bonjour" after
        // trimEnd, so no dangling comma shows.
        EnTete("Bonjour, ${session.nom ?: ""}".trim().trimEnd(','), "Espace vendeur") {
            BoutonIcone(Icons.Rounded.Forum, "Chat avec l’administrateur",
                { nav.aller(Ecran.Conversation(null, "Administrateur")) }, Neon.magenta, badge = nav.compteurs.messages)
            BoutonIcone(Icons.Rounded.Notifications, "Notifications", { nav.aller(Ecran.Notifications) }, badge = nav.compteurs.total)
            BoutonIcone(Icons.AutoMirrored.Rounded.Logout, "Se déconnecter", deconnecter, Neon.muet)
        }
        AvecDonnees(chargeur) { (moi, dispos, vendus) ->
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                BanniereMessages(nav.compteurs, { nav.aller(Ecran.Conversation(null, "Administrateur")) })
                // Statistique principale : lot en cours + montant à verser + tickets vendus/restants.
                val total = moi.ticketsVendus + moi.ticketsRestants
                val lot = moi.lots.firstOrNull { !it.termine }
                // The current unfinished lot is preferred, with overall totals as the fallback.
                // Both branches guard against a zero divisor. For example, a lot at 3/10 gives
                // 0.3.
                val progression = when {
                    lot != null && lot.total > 0 -> lot.vendus / lot.total.toFloat()
                    total > 0 -> moi.ticketsVendus / total.toFloat()
                    else -> 0f
                }
                val avancement = if (lot != null && lot.total > 0) "${lot.vendus}/${lot.total}" else "${moi.ticketsVendus}"
                BandeauHud(
                    actif = moi.zone,
                    progression = progression, centreHaut = avancement, centreBas = "vendus",
                    accentGrand = Neon.cyan,
                    stats = listOf(
                        StatHud("Montant à verser", moi.aVerser.fcfa(), Neon.magenta),
                        StatHud("Tickets vendus", "${moi.ticketsVendus}", Neon.vert),
                        StatHud("Tickets restants", "${moi.ticketsRestants}", Neon.cyan)))
                // The commission card appears only when a positive percentage is set.
                if (moi.commissionPct > 0) CarteCommission(moi)

                if (moi.ticketsRestants == 0)
                    Libelle("Aucun ticket en main. Versez l’argent pour recevoir un nouveau lot.", couleur = Neon.ambre)
                if (moi.ticketsRestants == 0)
                    BoutonContour("Prévenir l’administrateur (tickets finis)", { nav.aller(Ecran.Conversation(null, "Administrateur")) }, Modifier.fillMaxWidth(), Neon.ambre, Icons.Rounded.Forum)
                // Declaring is disabled when nothing is owed (aVerser is 0 or less).
                BoutonNeon("Déclarer un versement", { nav.aller(Ecran.VendeurDeclarer) }, enabled = moi.aVerser > 0, icone = Icons.Rounded.Add)

                // Grille des disponibilités par tarif+durée (cliquez pour filtrer la liste).
                GrilleTarifs("Mes tickets par tarif", moi.parTarif.filter { it.vendus + it.enStock > 0 },
                    tarifChoisi, { t -> tarifChoisi = if (tarifChoisi == cle(t)) null else cle(t); onglet = "dispo" })

                // Onglets : stock disponible / tickets vendus.
                OngletsTickets(onglet, dispos.size, moi.ticketsVendus, nouveaux.size, clignote) { onglet = it; clignote = false }
                if (onglet == "dispo") {
                    // The filter key is built as "prix|duree". It must match what cle(t) produces
                    // for the grid selection, or the filter will match nothing.
                    val lignes = tarifChoisi?.let { c -> dispos.filter { "${it.prix}|${it.duree}" == c } } ?: dispos
                    if (tarifChoisi != null) TitreSection("Tarif choisi", "Tout afficher") { tarifChoisi = null }
                    if (lignes.isEmpty()) Vide("Aucun ticket disponible.")
                    // Only the first 8 rows show unless the list is expanded or a tariff is
                    // selected.
                    val montrer = if (tousLesTickets || tarifChoisi != null) lignes else lignes.take(8)
                    // Groupe par tarif + durée, trié par durée puis prix.
                    val montreTarifs = dispos.map { it.prix to it.duree }.distinct()
                        .sortedWith(compareBy({ dureeEnMinutes(it.second) }, { it.first }))
                    // Colours are indexed in the sorted tariff list built from all of dispos, not
                    // from the truncated rows. A tariff therefore keeps the same colour whether
                    // the list is cut, filtered or expanded.
                    montrer.groupBy { it.prix to it.duree }.toList()
                        .sortedWith(compareBy({ dureeEnMinutes(it.first.second) }, { it.first.first }))
                        .forEach { (cle, ligne) ->
                        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            PastilleTarif(cle.first, libelleDuree(cle.second), couleurTarifOrdre(montreTarifs.indexOf(cle)))
                            Spacer(Modifier.width(8.dp))
                            // The count comes from the full stock, so it stays correct when only 8
                            // rows are shown.
                            Libelle("${dispos.count { it.prix == cle.first && it.duree == cle.second }} disponible(s)")
                        }
                        // A stale sold record is cleared before opening a new QR, so it cannot
                        // attach to another ticket.
                        ligne.forEach { t -> LigneTicket(t, { venduQr = null; ticketQr = t }, { partagerTexte(contexte, texteTicket(t), "Envoyer le code") }) }
                    }
                    // The expand link appears only when more than 8 tickets exist and the list is
                    // still cut.
                    if (!tousLesTickets && tarifChoisi == null && dispos.size > 8)
                        TitreSection("", "Voir les ${dispos.size} tickets") { tousLesTickets = true }
                } else {
                    if (vendus.isEmpty()) Vide("Aucun ticket vendu pour le moment.")
                    vendus.forEach { v -> LigneVendue(v, nouveaux.contains(v.id)) }
                }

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
            vendeur = q, vendu = venduQr?.takeIf { it.id == q.id },
            onPartager = { partagerTexte(contexte, texteTicket(q), "Envoyer le code") }, onFermer = { ticketQr = null; venduQr = null })
    }
}
