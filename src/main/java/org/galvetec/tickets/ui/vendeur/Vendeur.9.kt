package org.galvetec.tickets.ui.vendeur

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.galvetec.tickets.data.Moi
import org.galvetec.tickets.ui.CarteVerre
import org.galvetec.tickets.ui.ChiffreNeon
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.fcfa
import org.galvetec.tickets.ui.admin.texteCommission
import org.galvetec.tickets.ui.theme.Neon

/** Rappel commission + montants à reverser au gérant. */
@Composable
private fun CarteCommission(moi: Moi) {
    // The amber tint matches the heading and the "Pour moi" figure.
    CarteVerre(Modifier.fillMaxWidth(), teinte = Neon.ambre.copy(alpha = 0.6f)) {
        Text(
            "MA COMMISSION · ${texteCommission(moi.commissionPct)}",
            color = Neon.ambre,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(10.dp))
        // Top alignment keeps the three labels level even when the figures below them differ in
        // height.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column {
                Libelle("Vendu", taille = 11.sp)
                ChiffreNeon(fcfa(moi.totalVendu), couleur = Neon.cyan, taille = 16.sp)
            }
            // With SpaceBetween, centring this column places it midway between the outer two.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Libelle("Pour moi", taille = 11.sp)
                ChiffreNeon(fcfa(moi.commission), couleur = Neon.ambre, taille = 16.sp)
            }
            // End alignment keeps this label and figure flush with the card's right edge,
            // mirroring the left column.
            Column(horizontalAlignment = Alignment.End) {
                Libelle("Pour le gérant", taille = 11.sp)
                ChiffreNeon(fcfa(moi.duAuGerant), couleur = Neon.magenta, taille = 16.sp)
            }
        }
    }
}
