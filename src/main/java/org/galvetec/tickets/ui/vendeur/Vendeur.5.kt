package org.galvetec.tickets.ui.vendeur

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.galvetec.tickets.data.TicketVendeur
import org.galvetec.tickets.ui.BoutonIcone
import org.galvetec.tickets.ui.CarteVerre
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.fcfa
import org.galvetec.tickets.ui.theme.Neon

/** Une ligne ticket du vendeur : code + 2 actions (QR · partager). */
@Composable
private fun LigneTicket(vendeur: TicketVendeur, surQr: () -> Unit, surPartager: () -> Unit) {
    // The whole card calls surQr, so tapping anywhere except the share button opens the same QR
    // view as the QR button.
    CarteVerre(Modifier.fillMaxWidth(), padding = 10.dp, onClick = surQr) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The hollow amber ring has no content.
            Box(Modifier.size(26.dp).border(2.dp, Neon.ambre, CircleShape))
            Spacer(Modifier.width(12.dp))
            // The weight lets the code column take all remaining width, which pushes both buttons
            // against the right edge.
            Column(Modifier.weight(1f)) {
                Text(vendeur.code, color = Neon.texte, fontWeight = FontWeight.SemiBold,
                    fontSize = 17.sp, letterSpacing = 1.5.sp)
                Libelle(fcfa(vendeur.prix) + " · " + vendeur.duree)
            }
            // Only the QR button gets the magenta accent; the send button keeps the default.
            BoutonIcone(Icons.Rounded.QrCode2, "Afficher le QR code", surQr, accent = Neon.magenta)
            Spacer(Modifier.width(8.dp))
            BoutonIcone(Icons.AutoMirrored.Rounded.Send, "Envoyer le code au client", surPartager)
        }
    }
}
