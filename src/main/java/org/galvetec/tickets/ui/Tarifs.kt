package org.galvetec.tickets.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.galvetec.tickets.data.Tarif
import org.galvetec.tickets.ui.theme.Neon

/** Palette des tarifs. */
private val COULEURS_TARIF = listOf(
    Neon.cyan, Neon.magenta, Neon.vert, Neon.ambre,
    Color(0xFF60A5FA), Color(0xFFF471B6),
)

/**
 * Couleur d'un tarif selon le rang de son prix parmi [tousLesPrix] (distincts, triés),
 * donc toujours distincte à l'intérieur d'une carte. Si le prix n'y figure pas,
 * la couleur dépend de prix / 50.
 */
fun couleurTarif(prix: Int, tousLesPrix: List<Int> = emptyList()): Color {
    // Duplicate prices share one rank, and the six colours wrap. For prices [500, 200, 500, 1000]
    // the order is [200, 500, 1000], so 500 has rank 1 and gets magenta. A seventh distinct price
    // goes back to cyan.
    val ordre = tousLesPrix.distinct().sorted()
    val i = ordre.indexOf(prix)
    // A price outside the list uses bands of 50. For example, 275 gives 275 / 50 = 5, which is
    // index 5.
    return if (i >= 0) COULEURS_TARIF[i % COULEURS_TARIF.size]
    else COULEURS_TARIF[(prix / 50) % COULEURS_TARIF.size]
}

/** Pastille posée sur le prix d'un tarif (prix + durée). */
@Composable
fun PastilleTarif(prix: Int, duree: String, couleur: Color) {
    // A blank duration shows only the price, with no separator.
    val texte = if (duree.isBlank()) fcfa(prix) else "${fcfa(prix)} · $duree"
    Text(
        texte,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(couleur.copy(alpha = 0.14f))
            .border(1.dp, couleur, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = couleur, fontSize = 12.sp, fontWeight = FontWeight.Bold,
    )
}

/**
 * Bloc des tarifs d'une carte : prix/durée en pastille, ventes (quantité × prix
 * ⇒ montant), barre de progression par tarif et, si plusieurs prix, total.
 * @param aujourdhui true → ventes et montants du jour, false → ventes et montants vendus.
 */
@Composable
fun CarteTarifs(titre: String, tarifs: List<Tarif>, aujourdhui: Boolean) {
    // An empty list draws no card at all.
    if (tarifs.isEmpty()) return
    val tousLesPrix = tarifs.map { it.prix }
    CarteVerre(Modifier.fillMaxWidth(), padding = 14.dp) {
        Text(titre, color = Neon.texte, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            tarifs.forEach { t ->
                val couleur = couleurTarif(t.prix, tousLesPrix)
                val vendus = if (aujourdhui) t.vendusJour else t.vendus
                val montant = if (aujourdhui) t.montantJour else t.montantVendu
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PastilleTarif(t.prix, t.duree, couleur)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            "${vendus} vendu(s) × ${fcfa(t.prix)}",
                            color = Neon.doux, fontSize = 13.sp
                        )
                        Libelle("${t.enStock} en stock", taille = 11.sp)
                    }
                    ChiffreNeon(fcfa(montant), couleur, 17.sp)
                }
                // Mini barre de progression : part vendue (vendus / (vendus + stock)).
                val total = t.vendus + t.enStock
                // The bar always uses the total sold, even when the text above shows the day's
                // figures.
                val ratio = if (total > 0) t.vendus.toFloat() / total else 0f
                Row(
                    Modifier.fillMaxWidth().height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color.White.copy(alpha = 0.07f)),
                ) {
                    // Compose's weight must be greater than zero. So at ratio 0 only the empty
                    // part is drawn, and at ratio 1 only the filled part is drawn.
                    if (ratio > 0f) Spacer(
                        Modifier.weight(ratio).height(4.dp).background(couleur)
                    )
                    if (ratio < 1f) Spacer(Modifier.weight(1f - ratio).height(4.dp))
                }
            }
        }
        // With a single tarif, the total would only repeat its row amount.
        if (tarifs.size > 1) {
            Spacer(Modifier.height(10.dp))
            Row {
                Text("Total", color = Neon.muet, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // This sums the same field as each row, so the total matches the amounts shown.
                val total = tarifs.sumOf { if (aujourdhui) it.montantJour else it.montantVendu }
                Text(fcfa(total), color = Neon.texte, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Durée d'un tarif en minutes (pour trier du plus petit au plus grand), ex. "5m"/"5min"→5, "2H"→120,
 * "1J"→1440, "1S"→10080, "1M"/"1mo"→43200 ; sans unité ou unité inconnue → heures.
 * Renvoie un grand nombre si aucun nombre n'est trouvé, pour mettre en fin.
 */
fun dureeEnMinutes(duree: String): Long {
    val s = duree.trim()
    // Only the first number in the string counts, so "Forfait 2H" gives 120. With no number at
    // all, the result is Long.MAX_VALUE, which sorts that tarif last.
    val m = Regex("""(\d+(?:[.,]\d+)?)\s*([A-Za-zéû]*)""").find(s) ?: return Long.MAX_VALUE
    // A decimal comma is accepted, so "1,5h" gives 1.5 × 60 = 90.
    val n = m.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return Long.MAX_VALUE
    val u = m.groupValues[2]
    val l = u.lowercase()
    val mult = when {
        u.isEmpty() -> 60.0
        // Uppercase "M" is tested before lowercase "m", so "1M" is a month and "1m" is a minute.
        // "mois" and "MO" also match here through the lowercased unit.
        u == "M" || l.startsWith("mo") -> 60.0 * 24 * 30
        l.startsWith("min") || u == "m" -> 1.0
        l.startsWith("h") -> 60.0
        l.startsWith("j") || l.startsWith("d") -> 60.0 * 24
        // Any unit starting with "s" is read as weeks.
        l.startsWith("s") || l.startsWith("w") -> 60.0 * 24 * 7
        else -> 60.0
    }
    // Fractions of a minute are dropped, so "1.5m" gives 1.
    return (n * mult).toLong()
}

/**
 * Durée d'un tarif lisible, ex. "1 mois" / "5 min" / "2h" / "1 jour" / "1 semaine" / "30 jours".
 */
fun libelleDuree(duree: String): String {
    val s = duree.trim()
    // A decimal part is read as in dureeEnMinutes, so "1,5h" shows "1,5h". Text with no digits is
    // returned unchanged.
    val m = Regex("""(\d+(?:[.,]\d+)?)\s*([A-Za-zéû]*)""").find(s) ?: return duree
    val n = m.groupValues[1]
    val u = m.groupValues[2]
    val l = u.lowercase()
    // Singular wording applies only to exactly "1", so "01J" shows "01 jours".
    val un = n == "1"
    return when {
        u == "M" || l.startsWith("mo") -> "$n mois"
        l.startsWith("min") || u == "m" -> "$n min"
        // No unit means hours, as in dureeEnMinutes.
        l.startsWith("h") || u.isEmpty() -> "${n}h"
        l.startsWith("j") || l.startsWith("d") -> if (un) "1 jour" else "$n jours"
        l.startsWith("s") || l.startsWith("w") -> if (un) "1 semaine" else "$n semaines"
        else -> duree
    }
}

/** Tarifs triés du plus petit au plus grand durée (à durée égale, prix croissant). */
fun List<Tarif>.parDuree(): List<Tarif> =
    sortedWith(compareBy({ dureeEnMinutes(it.duree) }, { it.prix }))

/** Clé stable d'un tarif, pour la sélection (prix + durée). */
fun Tarif.cle(): String = "$prix|$duree"

/**
 * Grille des tarifs d'une carte : durée + prix + nombre **en stock**.
 * Triée par durée croissante, [colonnes] colonnes (3 par défaut), une couleur distincte
 * par tarif. Si [onClick] est fourni, chaque case est cliquable et la case
 * dont [selected] vaut [Tarif.cle] est surlignée (choix du tarif pour l'achat).
 */
@Composable
fun GrilleTarifs(
    titre: String,
    tarifs: List<Tarif>,
    selected: String? = null,
    onClick: ((Tarif) -> Unit)? = null,
    colonnes: Int = 3,
) {
    if (tarifs.isEmpty()) return
    val tries = tarifs.parDuree()
    val tousLesPrix = tries.map { it.prix }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                titre, color = Neon.texte, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            Libelle("${tries.size} tarif(s)")
        }
        // chunked needs colonnes to be at least 1. With 7 tarifs and 3 columns, the rows hold 3, 3
        // and 1 cases.
        tries.chunked(colonnes).forEach { ligne ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ligne.forEach { t ->
                    val c = couleurTarifOrdre(tries.indexOf(t))
                    CaseTarif(
                        t, c,
                        selectionne = selected == t.cle(),
                        onClick = onClick?.let { cb -> { cb(t) } },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Complète la ligne pour garder une largeur égale aux cases présentes.
                repeat(colonnes - ligne.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** 8 couleurs distinctes, stables par tarif (indexées par l'ordre de durée). */
private val COULEURS_ORDRE = listOf(
    Neon.cyan, Neon.magenta, Neon.vert, Neon.ambre,
    Color(0xFF60A5FA), Color(0xFFF471B6), Color(0xFFA78BFA), Color(0xFF2DD4BF),
)

/**
 * A rank of -1 (not found) gets the first colour. Rank 9 gives 9 % 8 = 1, which is magenta.
 */
fun couleurTarifOrdre(rang: Int): Color =
    COULEURS_ORDRE[rang.coerceAtLeast(0) % COULEURS_ORDRE.size]

/** Case d'un tarif : durée (grand), prix, stock, et progression vendu/stock. */
@Composable
private fun CaseTarif(
    t: Tarif, couleur: Color, selectionne: Boolean,
    onClick: (() -> Unit)?, modifier: Modifier,
) {
    val total = t.vendus + t.enStock
    val ratio = if (total > 0) t.vendus.toFloat() / total else 0f
    val forme = RoundedCornerShape(16.dp)
    val elevation = if (selectionne) 16.dp else 8.dp
    var cadre = modifier
        .shadow(elevation, forme, ambientColor = couleur, spotColor = couleur)
        .clip(forme)
        .background(
            Brush.verticalGradient(
                listOf(couleur.copy(alpha = if (selectionne) 0.28f else 0.14f),
                    Color(0xEB0B1126))
            )
        )
        .border(
            width = if (selectionne) 2.dp else 1.dp,
            color = couleur.copy(alpha = if (selectionne) 1f else 0.6f),
            shape = forme,
        )
    // Clicking is added after clip and border, so the ripple stays inside the rounded shape. It is
    // also added before padding, so the whole case responds. Without onClick, the case is not
    // clickable.
    if (onClick != null) cadre = cadre.clickable(onClick = onClick)
    Column(
        cadre.padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A blank duration falls back to the profile. If that has no number either, it is shown as
        // is.
        ChiffreNeon(libelleDuree(t.duree.ifBlank { t.profil }), couleur, 20.sp)
        Text(fcfa(t.prix), color = Neon.doux, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(
            t.enStock.toString(), color = Neon.texte, fontSize = 22.sp, fontWeight = FontWeight.Bold
        )
        Libelle("en stock", taille = 10.sp)
        Spacer(Modifier.height(6.dp))
        Row(
            Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp))
                .background(Color.White.copy(alpha = 0.08f)),
        ) {
            if (ratio > 0f) Spacer(Modifier.weight(ratio).height(4.dp).background(couleur))
            if (ratio < 1f) Spacer(Modifier.weight(1f - ratio).height(4.dp))
        }
        Spacer(Modifier.height(4.dp))
        Libelle("${t.vendus} vendu(s)", couleur = Neon.doux, taille = 10.sp)
        // This is always the total amount sold, never the day's amount.
        Text(
            fcfa(t.montantVendu), color = couleur, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}
