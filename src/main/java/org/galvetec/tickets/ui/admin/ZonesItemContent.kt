/*
 * Renders the card for one zone, picked from items by index. The card shows a status dot, the zone
 * name, a last-contact line and a status chip, followed by a button that asks for a new script.
 * The button does not regenerate anything itself. It writes the zone into the shared aRegenerer
 * state, so whatever observes that state reacts to the choice.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.galvetec.tickets.data.Zone
import org.galvetec.tickets.ui.BoutonContour
import org.galvetec.tickets.ui.CarteVerre
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.Pastille
import org.galvetec.tickets.ui.Point
import org.galvetec.tickets.ui.ilYa
import org.galvetec.tickets.ui.theme.Neon

internal class ZonesItemContent(
    private val items: List<Zone>,
    private val aRegenerer: MutableState<Zone?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // i must be a valid index into items, or the lookup throws.
        val zone = items[i]
        CarteVerre(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot reflects only enLigne, while the chip below also singles out zones that
                // have never synced.
                Point(if (zone.enLigne) Neon.vert else Neon.rouge)
                Spacer(modifier = Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = zone.nom,
                        color = Neon.texte,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // A null derniereSynchro means the script has not reported yet, so no elapsed
                    // time is shown.
                    Libelle(
                        if (zone.derniereSynchro == null) "Script pas encore installé"
                        else "Dernier contact ${ilYa(zone.derniereSynchro)}"
                    )
                }
                when {
                    // Order matters: a zone that has never synced shows "En attente" even if
                    // enLigne is true, because this case is checked before the online one.
                    zone.derniereSynchro == null -> Pastille("En attente", Neon.ambre)
                    zone.enLigne -> Pastille("En ligne", Neon.vert)
                    else -> Pastille("Hors ligne", Neon.rouge)
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            // Each click overwrites any zone already held in aRegenerer.
            BoutonContour(
                texte = "Nouveau script (nouvelle clé)",
                onClick = { aRegenerer.value = zone },
                modifier = Modifier.fillMaxWidth(),
                couleur = Neon.muet,
                icone = Icons.Rounded.Key,
            )
        }
    }
}
