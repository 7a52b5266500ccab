/*
 * Lists zones as selectable rows bound to a shared selectedZone state; tapping a row writes that
 * zone into the state, and recomposition redraws that row highlighted.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.galvetec.tickets.data.Zone
import org.galvetec.tickets.ui.theme.Neon

internal class ListeZonesContenu(
    private val selectedZone: MutableState<Zone?>,
) {
    @Composable
    fun Contenu(liste: List<Zone>) {
        // With an empty list a hint pointing to the Zones tab is shown, and the Column below still
        // renders but holds no rows.
        if (liste.isEmpty()) Text("Créez d’abord une zone dans l’onglet Zones.", color = Neon.ambre, fontSize = 13.sp)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            liste.forEach { z ->
                val on = selectedZone.value?.id == z.id
                // Clip comes before background and clickable so the fill and the touch ripple
                // follow the rounded corners; padding comes last so the whole padded area responds
                // to taps.
                Text(z.nom, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(if (on) Neon.cyan.copy(alpha = 0.12f) else Neon.carte)
                    .border(1.dp, if (on) Neon.cyan else Neon.bord, RoundedCornerShape(10.dp))
                    .clickable { selectedZone.value = z }.padding(12.dp),
                    color = if (on) Neon.cyan else Neon.doux,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Normal)
            }
        }
    }
}
