/*
 * Draws the network status banner: the share of zones online as a progress value, an
 * "online/total" figure, and three counts for online, offline and zones still awaiting their
 * script.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.runtime.Composable
import org.galvetec.tickets.data.Zone
import org.galvetec.tickets.ui.theme.Neon

internal class ZonesBandeau(
    private val zones: List<Zone>,
    private val enLigne: Int,
    private val enAttente: Int,
) {
    @Composable
    operator fun invoke() {
        BandeauHud(
            titre = "Réseau MikroTik",
            progression = if (zones.isNotEmpty()) enLigne.toFloat() / zones.size else 0f,
            valeur = "$enLigne/${zones.size}",
            libelle = "en ligne",
            couleur = Neon.vert,
            stats = listOf(
                StatHud("En ligne", enLigne.toString(), Neon.vert),
                StatHud("Hors ligne", (zones.size - enLigne - enAttente).toString(), Neon.rouge),
                StatHud("Script à installer", enAttente.toString(), Neon.ambre),
            ),
        )
    }
}
