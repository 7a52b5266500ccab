package org.galvetec.tickets.ui.vendeur

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.galvetec.tickets.ui.theme.Neon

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
    // These keys must match the strings passed to onSelect below; any other value of onglet
    // highlights neither tab.
    val estDispo = onglet == "dispo"
    val estVendus = onglet == "vendus"
    // Palette de l'onglet Vendus : verte si sélectionné, clignotante en alerte.
    val vTeinte = if (enAlerte) Neon.vert.copy(alpha = pulse * 0.45f) else if (estVendus) Neon.vert.copy(alpha = 0.15f) else Color.Transparent
    // In alert the halo runs from 0.40 + 0.15 × 0.6 = 0.49 to 0.40 + 0.85 × 0.6 = 0.91 alpha, so
    // the border never fades out completely.
    val vHalo = if (enAlerte) Neon.vert.copy(alpha = 0.40f + pulse * 0.6f) else if (estVendus) Neon.vert else Color.Transparent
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
        // Clickable comes after the clip so the touch ripple stays within the rounded corners;
        // both tabs take equal width through weight(1f).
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
        // The shadow comes before the clip so the glow is drawn outside the rounded shape; if the
        // order were swapped, the clip would cut it off.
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
                // No content description because the text next to the icon already names the tab.
                Icon(Icons.Rounded.Lock, null, tint = vTexte, modifier = Modifier.size(15.dp))
                Spacer(Modifier.width(6.dp))
                Text("Vendus ($nbVendus)", color = vTexte, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Zero or negative counts show no badge.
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
