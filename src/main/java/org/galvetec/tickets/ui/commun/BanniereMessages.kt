/*
 * Shows a tappable card announcing how many messages are unread, according to the given counters.
 * Nothing at all is drawn while the count is zero or negative. A tap anywhere on the card runs
 * surClic.
 */
package org.galvetec.tickets.ui.commun

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.galvetec.tickets.data.Compteurs
import org.galvetec.tickets.ui.CarteVerre
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.theme.Neon

/** Bannière « nouveaux messages » : rien tant qu'aucun message n'est non lu. */
@Composable
fun BanniereMessages(compteurs: Compteurs, surClic: () -> Unit) {
    // The early return keeps the card out of the layout entirely, so no empty space is left
    // behind.
    if (compteurs.messages <= 0) return
    CarteVerre(Modifier.fillMaxWidth(), bordure = Neon.magenta.copy(alpha = 0.6f), padding = 12.dp, onClick = surClic) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Forum, contentDescription = null, tint = Neon.magenta)
            Spacer(Modifier.width(10.dp))
            val n = compteurs.messages
            // French plural is built by hand: n = 1 gives "1 nouveau message", and n = 3 gives "3
            // nouveaux messages".
            Text("$n nouveau${if (n > 1) "x" else ""} message${if (n > 1) "s" else ""}",
                Modifier.weight(1f), color = Neon.texte, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Libelle("Ouvrir", couleur = Neon.magenta)
        }
    }
}
