package org.galvetec.tickets.ui.vendeur

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.galvetec.tickets.data.TicketVendeur
import org.galvetec.tickets.ui.ChiffreNeon
import org.galvetec.tickets.ui.fcfa
import org.galvetec.tickets.ui.qrCode
import org.galvetec.tickets.ui.theme.Neon

/**
 * Dialogue du QR d'un ticket : le QR à scanner et le code tant que le ticket n'est pas vendu,
 * sinon le tampon VENDU.
 */
@Composable
private fun DialogueQr(
    ticket: TicketVendeur,
    vendu: TicketVendeur?,
    surPartager: () -> Unit,
    surFermer: () -> Unit,
) {
    // Keyed on the code, so the QR bitmap is built once per ticket rather than on every
    // recomposition, and is rebuilt if the dialog is reused for another ticket.
    val image = remember(ticket.code) { qrCode(ticket.code) }
    // Short alias for the Neon palette used throughout this dialog.
    val c = Neon
    AlertDialog(
        onDismissRequest = surFermer,
        confirmButton = {
            if (vendu == null) {
                // Sharing is offered only while the ticket is unsold. Once sold, the single button
                // just closes.
                TextButton(onClick = surPartager) { Text("Partager le lien") }
            } else {
                TextButton(onClick = surFermer) { Text("Terminé") }
            }
        },
        dismissButton = {
            if (vendu == null) {
                // No dismiss button after the sale, so "Terminé" is the only button left.
                TextButton(onClick = surFermer) { Text("Fermer") }
            }
        },
        title = { Text("Ticket ${ticket.duree} · ${fcfa(ticket.prix)}") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The same null check drives the buttons and the body. When the caller passes a
                // non-null vendu while the dialog is open, it switches from the QR view to the
                // stamp.
                if (vendu == null) {
                    // Le QR : sur fond blanc, sans lissage (None)
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(18.dp))
                            .background(Color.White)
                            .padding(14.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Without smoothing, each QR module keeps hard edges when the small bitmap
                        // is scaled up to the dialog width; blurred edges make the code harder for
                        // a phone camera to read.
                        Image(
                            bitmap = image,
                            contentDescription = "QR code du ticket ${ticket.code}",
                            modifier = Modifier.fillMaxSize(),
                            filterQuality = FilterQuality.None,
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    // Le code, en clair
                    ChiffreNeon(ticket.code, c.cyan, 28.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Le client scanne ce QR code avec l’appareil photo de son téléphone : le code s’affiche chez lui.",
                        fontSize = 13.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // The indeterminate spinner only signals waiting. Nothing in this dialog
                        // watches for the connection; the change comes from the caller supplying
                        // vendu.
                        CircularProgressIndicator(color = c.vert, strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "Dès que le client se connecte, le ticket passe VENDU tout seul.",
                            color = c.muet, fontSize = 12.sp,
                        )
                    }
                } else {
                    // The stamp is drawn from the sold record passed in, not from ticket.
                    TamponVendu(vendu)
                }
            }
        },
        containerColor = c.dialogue,
        titleContentColor = c.texte,
        textContentColor = c.doux,
    )
}

/**
 * Dialogue de partage d'un ticket : le code et le lien à envoyer au client, avec un bouton pour
 * copier le lien.
 */
@Composable
private fun ColumnScope.DialoguePartage(
    code: String,
    lienPartage: String,
    surCopier: () -> Unit,
    surFermer: () -> Unit,
) {
    // Closing by tapping outside the dialog or pressing back calls surFermer, the same as the
    // Fermer button.
    AlertDialog(
        onDismissRequest = surFermer,
        confirmButton = { TextButton(onClick = surCopier) { Text("Copier") } },
        dismissButton = { TextButton(onClick = surFermer) { Text("Fermer") } },
        title = { Text("Créer un ticket") },
        icon = { Icon(Icons.Default.Link, contentDescription = null, tint = Neon.cyan) },
        text = {
            Column {
                Text(
                    "Envoie ce lien à ton client. Il ouvre la page dans son navigateur : le code s’affiche seul. " +
                        "Aucune application à installer; le ticket passe VENDU tout seul dès qu’il le scanne.",
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(16.dp))
                ChiffreNeon(code, Neon.cyan, 32.sp)
                // The link below is limited to two centred lines with an ellipsis, so a long link
                // is shown cut off. The Copier button is wired to surCopier.
                Spacer(Modifier.height(6.dp))
                // Le lien exact, en petit
                Text(
                    lienPartage,
                    color = Neon.muet,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    "Dès que le client se connecte, le ticket passe VENDU tout seul.",
                    color = Neon.muet, fontSize = 12.sp,
                )
            }
        },
        containerColor = Neon.dialogue,
        titleContentColor = Neon.texte,
        textContentColor = Neon.doux,
        tonalElevation = 0.dp,
    )
}
