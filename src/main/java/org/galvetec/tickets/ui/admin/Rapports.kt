/*
 * Lets an admin pick a reporting period, loads the report for that date range with api.rapport,
 * and renders totals, commissions, discrepancies, a daily bar chart and per-zone and per-vendor
 * cards. periode turns the selector key into a pair of ISO start and end dates. The selected key
 * choix is the shared state: changing it recomputes du and au and is passed as the key to
 * rememberChargeur. The same range can be exported as PDF or xlsx through api.exportRapport, and
 * the bytes are handed to partagerFichier; exportEnCours locks both export buttons while a request
 * runs.
 */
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
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Rapport
import org.galvetec.tickets.data.VenteJour
import org.galvetec.tickets.ui.AvecDonnees
import org.galvetec.tickets.ui.BarreProgression
import org.galvetec.tickets.ui.BoutonContour
import org.galvetec.tickets.ui.BoutonIcone
import org.galvetec.tickets.ui.CarteVerre
import org.galvetec.tickets.ui.ChiffreNeon
import org.galvetec.tickets.ui.EnTete
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.Navigateur
import org.galvetec.tickets.ui.Selecteur
import org.galvetec.tickets.ui.TitreSection
import org.galvetec.tickets.ui.Vide
import org.galvetec.tickets.ui.fcfa
import org.galvetec.tickets.ui.message
import org.galvetec.tickets.ui.partagerFichier
import org.galvetec.tickets.ui.rememberChargeur
import org.galvetec.tickets.ui.theme.Neon

/** Extrait "JJ/MM" d'un jour "AAAA-MM-JJ". */
private fun jourCourt(iso: String): String =
    if (iso.length >= 10) iso.substring(8, 10) + "/" + iso.substring(5, 7) else iso

/**
 * Returns an inclusive range that ends today: "jour" gives today only, "30" starts 29 days back so
 * that 30 days are counted, and "mois" starts on the 1st of the current month (on the 15th that is
 * 15 days). "7" and any unknown key fall to the else branch, which gives the last 7 days.
 */
internal fun periode(choix: String): Pair<String, String> {
    // Both bounds come from this single LocalDate.now() value, so they always refer to the same
    // day even if midnight passes during the call.
    val aujourdhui = LocalDate.now()
    val du = when (choix) {
        "jour" -> aujourdhui
        "30" -> aujourdhui.minusDays(29)
        "mois" -> aujourdhui.withDayOfMonth(1)
        else -> aujourdhui.minusDays(6)
    }
    // LocalDate.toString yields ISO-8601 yyyy-MM-dd, which is the form passed to the API and used
    // in export file names.
    return du.toString() to aujourdhui.toString()
}

//  ─── Écran — Rapports (ventes et versements par période) ────

@Composable
fun EcranRapports(api: Api, nav: Navigateur) {
    val contexte = LocalContext.current
    val scope = rememberCoroutineScope()
    // The initial value "7" matches the "7 jours" key of the selector.
    var choix by remember { mutableStateOf("7") }
    // This runs again on every recomposition, so the range follows the current date, not only
    // changes to choix.
    val (du, au) = periode(choix)
    // choix is the key given to the loader; du and au are the values from this composition.
    val chargeur = rememberChargeur(choix) { api.rapport(du, au) }
    // Null means no export is running; otherwise it holds the format being prepared.
    var exportEnCours by remember { mutableStateOf<String?>(null) }

    // Uses the du and au from the composition where the button was pressed, so the file covers the
    // displayed period.
    fun exporter(format: String) {
        scope.launch {
            // Set before the network call so that both buttons are disabled right away.
            exportEnCours = format
            try {
                val contenu = api.exportRapport(du, au, format)
                // Any format other than "pdf" gets the xlsx name and MIME type.
                val (nom, mime) = if (format == "pdf") {
                    "rapport-$du-au-$au.pdf" to "application/pdf"
                } else {
                    "rapport-$du-au-$au.xlsx" to
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                }
                partagerFichier(contexte, nom, contenu, mime)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that the scope cancelling the job, for example when
                // the screen leaves composition, is not shown as an export error.
                throw e
            } catch (e: Exception) {
                // Any other failure shows the exception message, or a fallback text when the
                // exception has none.
                message(contexte, e.message ?: "Export impossible")
            } finally {
                // Runs on success, failure and cancellation alike, so the buttons are always
                // enabled again.
                exportEnCours = null
            }
        }
    }

    // The whole screen scrolls as a single column, which is why the zone and vendor lists below
    // are built with plain forEach.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        EnTete("Rapports", "Ventes et versements", nav::retour) {
            BoutonIcone(Icons.Rounded.Refresh, "Actualiser", chargeur.rafraichir)
        }
        Column(
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Selecteur(
                listOf("jour" to "Aujourd’hui", "7" to "7 jours", "30" to "30 jours", "mois" to "Ce mois"),
                choix, { choix = it },
            )
            // Export de la période (PDF/Excel)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both buttons are enabled only while exportEnCours is null, so the UI allows one
                // export at a time.
                BoutonContour(
                    "PDF", { exporter("pdf") }, Modifier.weight(1f), Neon.rouge,
                    Icons.Rounded.PictureAsPdf, exportEnCours == null,
                )
                BoutonContour(
                    "Excel", { exporter("xlsx") }, Modifier.weight(1f), Neon.vert,
                    Icons.Rounded.TableChart, exportEnCours == null,
                )
            }
            if (exportEnCours != null) Libelle("Préparation du fichier…")

            // AvecDonnees receives the loader and calls ContenuRapport with the loaded report.
            AvecDonnees(chargeur) { r -> ContenuRapport(r) }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Lays out one report: two total cards, optional commission and discrepancy cards, a daily chart
 * when there are at least two days, then one card per zone and one per vendor.
 */
@Composable
private fun ContenuRapport(r: Rapport) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Totaux de la période
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            CarteVerre(Modifier.weight(1f), padding = 12.dp) {
                Libelle("Total vendu")
                ChiffreNeon(fcfa(r.totalVendu), Neon.cyan, taille = 20.sp)
                Libelle("${r.ticketsVendus} tickets", taille = 11.sp)
            }
            CarteVerre(Modifier.weight(1f), padding = 12.dp) {
                Libelle("Déclaré")
                ChiffreNeon(fcfa(r.totalDeclare), Neon.magenta, taille = 20.sp)
                Libelle("Confirmé : ${fcfa(r.totalConfirme)}", taille = 11.sp)
            }
        }
        // The commission card appears only when there is a positive commission total; totalNet is
        // shown beside it as the owner's share.
        if (r.totalCommission > 0) {
            CarteVerre(Modifier.fillMaxWidth(), bordure = Neon.ambre.copy(alpha = 0.5f), padding = 12.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Libelle("Commissions des vendeurs")
                        ChiffreNeon(fcfa(r.totalCommission), Neon.ambre, taille = 18.sp)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Libelle("Votre part"); ChiffreNeon(fcfa(r.totalNet), Neon.vert, taille = 18.sp)
                    }
                }
            }
        }
        // Shown only when discrepancies are positive; a zero or negative total hides the card.
        if (r.totalEcarts > 0) {
            CarteVerre(Modifier.fillMaxWidth(), bordure = Neon.ambre.copy(alpha = 0.5f), padding = 12.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Écarts sur la période", modifier = Modifier.weight(1f),
                        color = Neon.texte, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                    ChiffreNeon(fcfa(r.totalEcarts), Neon.ambre, taille = 18.sp)
                }
            }
        }

        // Évolution quotidienne (graphique en barres de la période)
        if (r.parJour.size > 1) {
            // This block is guarded by parJour.size > 1, which also guarantees that first() and
            // last() inside GraphiqueJours have elements.
            TitreSection("Ventes par jour")
            CarteVerre(Modifier.fillMaxWidth()) { GraphiqueJours(r.parJour) }
        }

        // Par zone
        TitreSection("Par zone")
        // Largest zone amount, raised to at least 1 so the division below never divides by zero.
        // Example: zones of 500 and 2000 give bars of 0.25 and 1.0.
        val maxZone = (r.parZone.maxOfOrNull { it.montant } ?: 0).coerceAtLeast(1)
        // When the list is empty, only this placeholder is shown; the forEach below then draws
        // nothing.
        if (r.parZone.isEmpty()) Vide("Aucune zone.")
        r.parZone.forEach { z ->
            CarteVerre(Modifier.fillMaxWidth(), padding = 12.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(z.zone, modifier = Modifier.weight(1f), color = Neon.texte,
                        fontWeight = FontWeight.Medium)
                    Text(fcfa(z.montant), color = Neon.texte, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(6.dp))
                // Float division against maxZone; for non-negative amounts the fraction stays
                // within 0..1.
                BarreProgression(z.montant.toFloat() / maxZone)
                Spacer(Modifier.height(4.dp))
                Libelle("${z.tickets} tickets", taille = 11.sp)
            }
        }

        // Par vendeur
        TitreSection("Par vendeur")
        if (r.parVendeur.isEmpty()) Vide("Aucun vendeur.")
        r.parVendeur.forEach { v ->
            CarteVerre(Modifier.fillMaxWidth(), padding = 12.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(v.vendeur, color = Neon.texte, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Libelle("${v.zone} · ${v.tickets} tickets · déclaré ${fcfa(v.declare)}", taille = 11.sp)
                        // The commission line is shown only for vendors with a positive
                        // commission.
                        if (v.commission > 0) Libelle("commission ${fcfa(v.commission)}", couleur = Neon.ambre, taille = 11.sp)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(fcfa(v.montant), color = Neon.texte, fontWeight = FontWeight.Bold)
                        // The amount owed is shown only when it is positive.
                        if (v.aVerser > 0) Libelle("doit ${fcfa(v.aVerser)}", couleur = Neon.magenta, taille = 11.sp)
                    }
                }
            }
        }
    }
}

/** Graphique en barres des ventes quotidiennes, dessiné sur canvas (dégradé), sans lib. */
@Composable
internal fun GraphiqueJours(parJour: List<VenteJour>) {
    // The scale for bar heights is raised to at least 1 to avoid division by zero when every day
    // is zero.
    val max = (parJour.maxOfOrNull { it.montant } ?: 0).coerceAtLeast(1)
    // maxByOrNull returns the first day with the largest amount, so ties go to the earliest entry
    // in the list.
    val meilleur = parJour.maxByOrNull { it.montant }
    // The best-day label is skipped when there is no entry or the best amount is not positive.
    if (meilleur != null && meilleur.montant > 0) {
        Libelle("Meilleur jour : ${jourCourt(meilleur.jour)} · ${fcfa(meilleur.montant)}", couleur = Neon.doux)
        Spacer(Modifier.height(10.dp))
    }
    Canvas(
        Modifier.fillMaxWidth().height(150.dp)
    ) {
        // n is at least 1, so pas stays finite even for an empty list; each day gets an equal
        // horizontal slot of width pas.
        val n = parJour.size.coerceAtLeast(1)
        val pas = size.width / n
        // Bars fill 62% of their slot, with a minimum of 2 px, and gaucheX centres each bar.
        // Example: 700 px over 7 days gives pas 100 and largeur 62, so day index 2 starts at 200 +
        // 19 = 219.
        val largeur = (pas * 0.62f).coerceAtLeast(2f)
        parJour.forEachIndexed { i, j ->
            val gaucheX = i * pas + (pas - largeur) / 2
            // Days with zero or negative sales get a faint 2 px line at the bottom instead of a
            // bar.
            if (j.montant <= 0) {
                // Jour sans vente : une fine ligne de sol.
                drawRect(color = Color.White.copy(alpha = 0.10f),
                    topLeft = Offset(gaucheX, size.height - 2f), size = Size(largeur, 2f))
            } else {
                // Height is proportional to max, with a minimum of 3 px so that small days stay
                // visible. Example: with a height of 300, an amount of 500 and a max of 2000, the
                // bar is 75 px tall.
                val h = (size.height * j.montant / max).coerceAtLeast(3f)
                // The gradient spans only the bar's own height, so every bar runs from cyan at its
                // top to magenta at its base, whatever its size.
                drawRoundRect(
                    brush = Brush.verticalGradient(
                        listOf(Neon.cyan, Neon.magenta),
                        startY = size.height - h, endY = size.height,
                    ),
                    topLeft = Offset(gaucheX, size.height - h),
                    size = Size(largeur, h),
                    cornerRadius = CornerRadius(largeur / 3, largeur / 3),
                )
            }
        }
    }
    Spacer(Modifier.height(6.dp))
    Row {
        // first() and last() throw on an empty list, so callers must pass at least one day.
        Libelle(jourCourt(parJour.first().jour), taille = 11.sp)
        Box(Modifier.weight(1f))
        Libelle(jourCourt(parJour.last().jour), taille = 11.sp)
    }
}
