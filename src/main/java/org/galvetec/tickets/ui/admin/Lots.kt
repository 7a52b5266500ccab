/*
 * Shows the admin list of imported ticket lots. The lots are loaded once through the api and can
 * be reloaded with the refresh button. A neon button opens the PDF import screen. A single lazy
 * column holds a summary banner for the unfinished lots, then one section per (price, duration)
 * tariff, each with a header item followed by one card per lot. groupesParTarif sets the section
 * order, and each section's rank picks its colour, so a group's header and cards share that
 * colour. EnTeteTarif and CarteLot draw a group header and a lot card from the lots' fields.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Lot
import org.galvetec.tickets.ui.AvecDonnees
import org.galvetec.tickets.ui.BarreProgression
import org.galvetec.tickets.ui.BoutonIcone
import org.galvetec.tickets.ui.BoutonNeon
import org.galvetec.tickets.ui.CarteVerre
import org.galvetec.tickets.ui.Ecran
import org.galvetec.tickets.ui.EnTete
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.Navigateur
import org.galvetec.tickets.ui.Pastille
import org.galvetec.tickets.ui.PastilleTarif
import org.galvetec.tickets.ui.Vide
import org.galvetec.tickets.ui.couleurTarifOrdre
import org.galvetec.tickets.ui.dateCourte
import org.galvetec.tickets.ui.dureeEnMinutes
import org.galvetec.tickets.ui.fcfa
import org.galvetec.tickets.ui.rememberChargeur
import org.galvetec.tickets.ui.theme.Neon

/** Onglet Lots : bandeau des lots en cours, puis les lots groupés par tarif (prix + durée). */
@Composable
fun OngletLots(api: Api, nav: Navigateur) {
    // The refresh button in the header and the AvecDonnees block below both use this loader.
    val chargeur = rememberChargeur { api.lots() }

    Column(Modifier.fillMaxSize()) {
        EnTete("Lots", "Tickets importés par PDF") {
            BoutonIcone(Icons.Rounded.Refresh, "Actualiser", chargeur.rafraichir)
        }
        BoutonNeon(
            "Importer un lot (PDF)", { nav.aller(Ecran.AdminImport) },
            Modifier.padding(horizontal = 16.dp), Icons.Rounded.UploadFile,
        )
        Spacer(Modifier.height(12.dp))
        // The block receives the loaded list of lots and builds everything below the import button
        // from it.
        AvecDonnees(chargeur) { lots ->
            val enCours = lots.filter { it.termineLe == null }
            // Only lots with no end date (termineLe null) count in the banner. For example, open
            // lots of 50 and 30 tickets with 10 and 5 sold give totals of 80 and 15, whatever the
            // finished lots hold.
            val bandeau: @Composable () -> Unit = {
                BandeauLots(enCours.sumOf { it.total }, enCours.sumOf { it.vendus }, enCours)
            }
            // Groupe par tarif + durée, trié par durée puis prix ; la couleur suit ce rang.
            val groupes = groupesParTarif(lots)
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            ) {
                // The banner is always the first item, even with no lots, in which case its sums
                // are zero.
                item { BandeauItem(bandeau) }
                // The empty notice appears only when there is no lot at all. If every lot is
                // finished, the banner shows zeros and the groups are still listed.
                if (lots.isEmpty()) item { Vide("Aucun lot. Importez un PDF de tickets.") }
                // The rank is the group's position after sorting, not a property of the tariff. A
                // new shorter tariff therefore shifts the colour of every group after it.
                groupes.forEachIndexed { rang, (cle, groupe) ->
                    val couleur = couleurTarifOrdre(rang)
                    // The header key is built from the price and the duration label, for example
                    // "tarif|500|" followed by the label. It is unique because groupBy produces at
                    // most one group per pair.
                    item(key = "tarif|${cle.first}|${cle.second}") { TarifItem(cle.first, cle.second, groupe, couleur) }
                    // Keyed by id so each card keeps its identity when the list reloads.
                    items(
                        groupe.size,
                        key = ItemKeyLookup({ it.id }, groupe),
                        contentType = ContentTypeLookup(ItemsNullContentType, groupe),
                    ) { i -> CarteLotItem(groupe, i, couleur, nav) }
                }
            }
        }
    }
}

/** Lots groupés par (prix, durée), du tarif le plus court au plus long (à durée égale, prix croissant). */
internal fun groupesParTarif(lots: List<Lot>): List<Pair<Pair<Int, String>, List<Lot>>> =
    lots.groupBy { it.prix to it.duree }.toList()
        .sortedWith(compareBy({ dureeEnMinutes(it.first.second) }, { it.first.first }))

/** En-tête d'un groupe de lots : pastille du tarif, nombre de lots et tickets restants. */
@Composable
internal fun EnTeteTarif(prix: Int, libelle: String, groupe: List<Lot>, couleur: Color) {
    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        PastilleTarif(prix, libelle, couleur)
        Spacer(Modifier.width(8.dp))
        // Remaining tickets are summed over the whole group, finished lots included. For example,
        // lots with 4, 0 and 12 left show "3 lot(s) · 16 ticket(s) restant(s)".
        Libelle("${groupe.size} lot(s) · ${groupe.sumOf { it.restants }} ticket(s) restant(s)")
    }
}

/** Carte d'un lot : vendeur, zone, progression des ventes et montants ; [onClick] ouvre le détail. */
@Composable
internal fun CarteLot(lot: Lot, couleur: Color, onClick: () -> Unit) {
    // The border takes the group colour at half opacity, and a tap on the whole card runs onClick.
    CarteVerre(Modifier.fillMaxWidth(), bordure = couleur.copy(alpha = 0.5f), padding = 14.dp, onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(lot.vendeur, color = Neon.texte, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Libelle("${lot.zone} · ${lot.profil}")
            }
            // A finished lot shows a green "Terminé" pill whatever its remaining count. Otherwise
            // the pill shows the remaining count in the group colour.
            if (lot.termineLe != null) Pastille("Terminé", Neon.vert)
            else Pastille("${lot.restants} restant(s)", couleur)
        }
        Spacer(Modifier.height(10.dp))
        BarreProgression(lot.fraction)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Libelle("${lot.vendus} / ${lot.total} vendus", Modifier.weight(1f), couleur = Neon.doux)
            Text("${fcfa(lot.montantVendu)} / ${fcfa(lot.montantTotal)}", color = couleur, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        // The import date is always shown. The end date is appended only when termineLe is set.
        Libelle(
            "Importé le ${dateCourte(lot.creeLe)}" + (lot.termineLe?.let { " · terminé le ${dateCourte(it)}" } ?: ""),
            taille = 11.sp,
        )
    }
}
