/*
 * Draws the glowing dashboard pieces: rings with a number at their centre, label and value rows,
 * and bordered glass cards. BandeauHud and PanneauHud both put an Anneau on the left and a column
 * of LigneStat rows on the right, so the two stay aligned the same way. PanneauHud formats its raw
 * counts and amounts itself, while BandeauHud takes ready-made strings and a StatHud list.
 * CarteNeon, CarteFormulaire and LogoHud only fix borders, colours and ring sizes on top of
 * CarteVerre and Anneau.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.galvetec.tickets.ui.Anneau
import org.galvetec.tickets.ui.CarteVerre
import org.galvetec.tickets.ui.ChiffreNeon
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.fcfa
import org.galvetec.tickets.ui.theme.Neon

// Composants « HUD » : anneaux et chiffres lumineux des bandeaux, du tableau de bord et des
// formulaires.

/** Bandeau : anneau de [progression] avec [valeur] et [libelle] au centre, titre et statistiques. */
@Composable
fun BandeauHud(
    titre: String,
    progression: Float,
    valeur: String,
    libelle: String,
    couleur: Color,
    stats: List<StatHud>,
) {
    CarteVerre(Modifier.fillMaxWidth(), padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The caller's progression and colour drive both the ring and the text inside it, so
            // the centre always matches the arc.
            Anneau(progression, couleur, 104.dp, epaisseur = 8.dp) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    ChiffreNeon(valeur, couleur, 18.sp)
                    Libelle(libelle, couleur = Neon.doux, taille = 11.sp)
                }
            }
            Spacer(Modifier.width(14.dp))
            // The weight makes the title and stats column take whatever width is left after the
            // 104 dp ring and the 14 dp spacer.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(titre, color = Neon.texte, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // Rows appear in list order; an empty list leaves only the title.
                stats.forEach { LigneStat(it.libelle, it.valeur, it.couleur) }
            }
        }
    }
}

/**
 * Shared by BandeauHud and PanneauHud, so both panels lay out their statistics the same way.
 */
@Composable
private fun LigneStat(libelle: String, valeur: String, couleur: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weighted label fills the row, which pushes the value against the right edge.
        Libelle(libelle, Modifier.weight(1f), couleur = Neon.doux)
        Text(valeur, color = couleur, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** Panneau du tableau de bord : double anneau (lots vendus, encaissé du jour) et chiffres du jour. */
@Composable
fun PanneauHud(
    avancement: Float,
    avancementEncaisse: Float,
    venduAuj: Int,
    ticketsAuj: Int,
    encaisse: Int,
    aEncaisser: Int,
    stock: Int,
    vendusEnCours: Int,
    ticketsEnCours: Int,
    enLigne: Int,
    totalZones: Int,
) {
    CarteVerre(Modifier.fillMaxWidth(), padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The inner cyan arc shows lots sold and the outer magenta arc shows the day's cash
            // collected, each with its own progress value.
            Anneau(avancement, Neon.cyan, 112.dp, epaisseur = 8.dp,
                progressionExterne = avancementEncaisse, couleurExterne = Neon.magenta) {
                // The percentage is truncated, not rounded: 0.999f gives 99.9 and shows "99 %".
                ChiffreNeon("${(avancement * 100).toInt()} %", Neon.cyan, 18.sp)
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The amount is formatted with fcfa and followed by the ticket count, for example
                // "… · 12 t.".
                LigneStat("Vendu aujourd’hui", "${fcfa(venduAuj)} · $ticketsAuj t.", Neon.cyan)
                LigneStat("Encaissé / à encaisser", "${fcfa(encaisse)} / ${fcfa(aEncaisser)}", Neon.magenta)
                LigneStat("Tickets en stock", stock.toString(), Neon.vert)
                LigneStat("Lots en cours", "$vendusEnCours / $ticketsEnCours", Neon.texte)
                // The row turns amber as soon as a zone is offline, for example 3 / 4. It stays
                // green at 4 / 4, and also when enLigne is larger than totalZones.
                LigneStat("MikroTik en ligne", "$enLigne / $totalZones", if (enLigne < totalZones) Neon.ambre else Neon.vert)
            }
        }
    }
}

/** Carte néon du tableau de bord : une carte verre à bordure et lueur cyan. */
@Composable
fun CarteNeon(modifier: Modifier = Modifier, padding: Dp = 16.dp, content: @Composable ColumnScope.() -> Unit) =
    CarteVerre(modifier, bordure = Neon.cyan.copy(alpha = 0.55f), padding = padding, content = content)

/** Carte de formulaire : [titre] dans la [couleur] de la bordure, puis le contenu. */
@Composable
fun CarteFormulaire(titre: String, couleur: Color, content: @Composable ColumnScope.() -> Unit) {
    // The border uses the title colour at half opacity, which ties each form card to its heading.
    CarteVerre(Modifier.fillMaxWidth(), bordure = couleur.copy(alpha = 0.5f)) {
        Text(titre, color = couleur, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The fixed gap keeps the caller's content clear of the title.
        Spacer(Modifier.height(12.dp))
        content()
    }
}

/** Logo rond : deux anneaux pleins autour de l'icône donnée. */
@Composable
fun LogoHud(taille: Dp, contenu: @Composable () -> Unit) {
    // The ring thickness scales with the logo size, so a 48 dp logo gets 2 dp rings. Both
    // progressions are 1f, so the cyan and magenta rings are drawn full.
    Anneau(1f, Neon.cyan, taille, epaisseur = taille / 24,
        progressionExterne = 1f, couleurExterne = Neon.magenta, contenu = contenu)
}
