package org.galvetec.tickets.ui.vendeur

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.galvetec.tickets.data.TicketVendeur
import org.galvetec.tickets.ui.ChiffreNeon
import org.galvetec.tickets.ui.dateCourte
import org.galvetec.tickets.ui.fcfa
import org.galvetec.tickets.ui.theme.Neon

/**
 * Tampon affiché pour un ticket vendu : verrou, code, prix et date de vente.
 * La vente ne peut plus être modifiée.
 */
@Composable
private fun TamponVendu(vendeur: TicketVendeur) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The modifier order matters: the green shadow is drawn first as a glow around the circle,
        // then the faint 15% fill, then the 3 dp ring on top.
        Box(
            modifier = Modifier
                .size(110.dp)
                .shadow(28.dp, CircleShape, ambientColor = Neon.Vert, spotColor = Neon.Vert)
                .background(Neon.Vert.copy(alpha = 0.15f), CircleShape)
                .border(3.dp, Neon.Vert, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description because the "VENDU" label below already states
            // the sold state.
            Icon(
                Icons.Rounded.Lock,
                contentDescription = null,
                modifier = Modifier.size(52.dp),
                tint = Neon.Vert,
            )
        }
        Spacer(Modifier.height(16.dp))
        ChiffreNeon("VENDU", Neon.Vert, 32.sp)
        Spacer(Modifier.height(6.dp))
        // Wide letter spacing keeps each character of the code distinct.
        Text(
            vendeur.code,
            color = Neon.Texte,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.5.sp,
        )
        Spacer(Modifier.height(4.dp))
        // Price and sale date share one line, separated by a middle dot. Their formatting comes
        // only from fcfa and dateCourte.
        Text(
            "${fcfa(vendeur.prix)} · ${dateCourte(vendeur.venduLe)}",
            color = Neon.Doux,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(10.dp))
        // This notice always shows, because this stamp is only for sold, locked tickets.
        Text(
            "Le client est connecté. Vente verrouillée : elle ne peut plus être modifiée.",
            color = Neon.Muet,
            fontSize = 12.sp,
        )
    }
}

/** Texte du ticket à partager au client : code, durée et prix. */
private fun texteTicket(t: TicketVendeur): String =
    "Votre code Wi-Fi : ${t.code}\nDurée : ${t.duree} · Prix : ${fcfa(t.prix)}"
