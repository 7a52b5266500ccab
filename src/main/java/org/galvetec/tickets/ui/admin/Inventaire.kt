package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Rapport
import org.galvetec.tickets.ui.AvecDonnees
import org.galvetec.tickets.ui.BarreProgression
import org.galvetec.tickets.ui.BoutonIcone
import org.galvetec.tickets.ui.CarteVerre
import org.galvetec.tickets.ui.ChiffreNeon
import org.galvetec.tickets.ui.EnTete
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.Pastille
import org.galvetec.tickets.ui.Selecteur
import org.galvetec.tickets.ui.TitreSection
import org.galvetec.tickets.ui.Vide
import org.galvetec.tickets.ui.fcfa
import org.galvetec.tickets.ui.rememberChargeur
import org.galvetec.tickets.ui.theme.Neon

/**
 * Période de l'inventaire pour un choix du sélecteur (mêmes clés que [periode] des rapports). La
 * période précédente a la même durée et finit la veille de [Periode.du] : « 7 » compare aux 7
 * jours d'avant, « mois » au même nombre de jours avant le 1er.
 */
internal fun periodeInventaire(choix: String): Periode {
    val (du, au) = periode(choix)
    val debut = LocalDate.parse(du)
    val fin = LocalDate.parse(au)
    val jours = ChronoUnit.DAYS.between(debut, fin) + 1
    val titre = when (choix) {
        "jour" -> "Aujourd’hui"
        "30" -> "30 derniers jours"
        "mois" -> "Ce mois"
        else -> "7 derniers jours"
    }
    return Periode(debut, fin, titre, if (jours == 1L) "Veille" else "$jours jours précédents")
}

/** Variation en % de [actuel] sur [precedent], tronquée ; null sans base (précédent à 0). */
internal fun variation(actuel: Int, precedent: Int): Int? =
    if (precedent > 0) ((actuel - precedent) * 100L / precedent).toInt() else null

/** Onglet Inventaire : ventes de la période choisie, en brut ou en net, face à la période précédente. */
@Composable
fun OngletInventaire(api: Api) {
    var choix by remember { mutableStateOf("7") }
    val type = remember { mutableStateOf("brut") }
    val periode = periodeInventaire(choix)
    // Keyed on the Periode, so a new choice (or a new day) reloads the report.
    val chargeur = rememberChargeur(periode) { api.rapport(periode.du.toString(), periode.au.toString()) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        EnTete("Inventaire", "Ventes comparées à la période précédente") {
            BoutonIcone(Icons.Rounded.Refresh, "Actualiser", chargeur.rafraichir)
        }
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Selecteur(
                listOf("jour" to "Aujourd’hui", "7" to "7 jours", "30" to "30 jours", "mois" to "Ce mois"),
                choix, { choix = it },
            )
            Selecteur(listOf("brut" to "Chiffre brut", "net" to "Net à verser"), type.value, { type.value = it }, couleur = Neon.vert)
            AvecDonnees(chargeur, OngletContenu(periode, type))
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Rapport de la période : total brut (ou net après commissions) et son écart avec la période
 * précédente, ventes par heure et par jour, puis zones et vendeurs classés sur le même montant.
 */
@Composable
internal fun ContenuInventaire(r: Rapport, type: String, periode: Periode) {
    val net = type == "net"
    val actuel = if (net) r.totalNet else r.totalVendu
    val precedent = if (net) r.precedentNet else r.precedentVendu
    val couleur = if (net) Neon.vert else Neon.cyan
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        CarteVerre(Modifier.fillMaxWidth(), padding = 14.dp) {
            Libelle("${periode.titre} · ${if (net) "net à verser" else "chiffre brut"}")
            ChiffreNeon(fcfa(actuel), couleur, 28.sp)
            Libelle("${r.ticketsVendus} tickets · commissions ${fcfa(r.totalCommission)}", taille = 11.sp)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Libelle("${periode.comparaison} : ${fcfa(precedent)}", Modifier.weight(1f), couleur = Neon.doux)
                val v = variation(actuel, precedent)
                // No badge without a previous amount to compare with.
                if (v != null) Pastille(if (v >= 0) "+$v %" else "−${-v} %", if (v >= 0) Neon.vert else Neon.rouge)
            }
        }
        if (r.parHeure.any { it > 0 }) {
            TitreSection("Ventes par heure")
            CarteVerre(Modifier.fillMaxWidth()) { GraphiqueHeures(r.parHeure) }
        }
        // GraphiqueJours needs at least two days.
        if (r.parJour.size > 1) {
            TitreSection("Ventes par jour")
            CarteVerre(Modifier.fillMaxWidth()) { GraphiqueJours(r.parJour) }
        }
        TitreSection("Par zone")
        if (r.parZone.isEmpty()) Vide("Aucune zone.")
        val maxZone = r.parZone.maxOfOrNull { if (net) it.net else it.montant } ?: 0
        r.parZone.forEach { z ->
            LigneInventaire(z.zone, "${z.tickets} tickets", if (net) z.net else z.montant, maxZone, couleur)
        }
        TitreSection("Par vendeur")
        if (r.parVendeur.isEmpty()) Vide("Aucun vendeur.")
        val maxVendeur = r.parVendeur.maxOfOrNull { if (net) it.net else it.montant } ?: 0
        r.parVendeur.forEach { v ->
            LigneInventaire(v.vendeur, "${v.zone} · ${v.tickets} tickets", if (net) v.net else v.montant, maxVendeur, couleur)
        }
    }
}

/** Ligne zone ou vendeur : nom, montant et barre relative au plus fort ([max], plancher 1). */
@Composable
private fun LigneInventaire(nom: String, detail: String, montant: Int, max: Int, couleur: Color) {
    CarteVerre(Modifier.fillMaxWidth(), padding = 12.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(nom, Modifier.weight(1f), color = Neon.texte, fontWeight = FontWeight.Medium)
            Text(fcfa(montant), color = couleur, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(6.dp))
        BarreProgression(montant.toFloat() / max.coerceAtLeast(1))
        Spacer(Modifier.height(4.dp))
        Libelle(detail, taille = 11.sp)
    }
}

/** Barres des ventes par heure (index = heure), avec l'heure de pointe ; au moins une valeur > 0. */
@Composable
private fun GraphiqueHeures(parHeure: List<Int>) {
    val max = parHeure.max().coerceAtLeast(1)
    val pointe = parHeure.indexOf(parHeure.max())
    Libelle("Heure de pointe : $pointe h · ${fcfa(parHeure[pointe])}", couleur = Neon.doux)
    Spacer(Modifier.height(10.dp))
    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
        val pas = size.width / parHeure.size
        val largeur = (pas * 0.62f).coerceAtLeast(2f)
        parHeure.forEachIndexed { h, montant ->
            // An hour without sales keeps a thin floor line, as in GraphiqueJours.
            val haut = if (montant > 0) (size.height * montant / max).coerceAtLeast(3f) else 2f
            drawRect(
                if (montant > 0) Neon.magenta else Color.White.copy(alpha = 0.10f),
                Offset(h * pas + (pas - largeur) / 2, size.height - haut), Size(largeur, haut),
            )
        }
    }
    Spacer(Modifier.height(6.dp))
    Row {
        Libelle("0 h", taille = 11.sp)
        Box(Modifier.weight(1f))
        Libelle("${parHeure.size - 1} h", taille = 11.sp)
    }
}
