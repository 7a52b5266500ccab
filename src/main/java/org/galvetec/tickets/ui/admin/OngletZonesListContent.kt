package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.galvetec.tickets.data.Zone
import org.galvetec.tickets.ui.Vide

/**
 * Contenu principal de [OngletZones] : le bandeau d'en-tête suivi de la liste des zones, ou d'un
 * message vide s'il n'y en a aucune. [aRegenerer] est partagé avec [OngletZones] et transmis à
 * chaque élément de la liste.
 */
internal class OngletZonesListContent(
    private val aRegenerer: MutableState<Zone?>,
) {
    @Composable
    operator fun invoke(zones: List<Zone>) {
        // Both counts are computed once per recomposition and passed to the banner in either
        // branch.
        val enLigne = zones.count { it.enLigne }
        val sansSynchro = zones.count { it.derniereSynchro == null }
        // Bandeau partagé par les deux branches (liste vide et liste remplie).
        val bandeau = @Composable {
            ZonesBandeau(zones = zones, enLigne = enLigne, enAttente = sansSynchro)()
        }

        if (zones.isEmpty()) {
            // Bandeau au-dessus du message vide.
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                bandeau()
            }
            Vide("Aucune zone. Ajoutez une zone pour chaque MikroTik.")
        } else {
            LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Placing the banner as the first lazy item makes it scroll with the zones.
                item { ZonesBandeauItem(bandeau) }
                // Each zone id is the item key, so ids must be unique within the list. A duplicate
                // makes LazyColumn throw. Keys also keep each row's state attached to its zone
                // when the list is refreshed or reordered.
                items(
                    zones.size,
                    key = ZonesItemKey({ it.id }, zones),
                    contentType = ZonesItemContentType(ZonesNullContentType.instance, zones),
                ) { index ->
                    with(ZonesItemContent(items = zones, aRegenerer = aRegenerer)) { invoke(index) }
                }
            }
        }
    }
}
