package org.galvetec.tickets.ui.vendeur

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.galvetec.tickets.data.Versement
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.CarteVerre
import org.galvetec.tickets.ui.Pastille
import org.galvetec.tickets.ui.dateCourte
import org.galvetec.tickets.ui.fcfa
import org.galvetec.tickets.ui.theme.Neon

/** Ligne d'un versement avec sa pastille de statut. */
@Composable
private fun LigneVersement(versement: Versement) {
    // Any status other than "confirme" or "signale", including unknown values, is shown as pending
    // in cyan.
    val (etiquette, couleur) = when (versement.statut) {
        "confirme" -> "Confirmé" to Neon.vert
        "signale" -> "Signalé" to Neon.ambre
        else -> "En attente" to Neon.cyan
    }
    CarteVerre(modifier = Modifier.fillMaxWidth(), rayon = 12.dp) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spacer sits inside the same branch so rows without the icon start flush with the
            // text.
            if (versement.statut == "confirme") {
                // The content description is null because the badge already shows the status as
                // text.
                Icon(Icons.Rounded.Check, null, tint = Neon.vert)
                Spacer(Modifier.width(10.dp))
            }
            // Weight 1 makes the text fill the leftover width, keeping the badge against the right
            // edge.
            Column(Modifier.weight(1f)) {
                Text(
                    "${versement.montant.fcfa()} · ${versement.libelleMode}",
                    color = Neon.texte, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                )
                Libelle(versement.declareLe.dateCourte())
            }
            Pastille(etiquette, couleur)
        }
    }
}
