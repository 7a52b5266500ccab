package org.galvetec.tickets.ui.commun

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Notif
import org.galvetec.tickets.ui.AvecDonnees
import org.galvetec.tickets.ui.EnTete
import org.galvetec.tickets.ui.Ecran
import org.galvetec.tickets.ui.Navigateur
import org.galvetec.tickets.ui.rememberChargeur
import org.galvetec.tickets.ui.theme.Neon

/**
 * Any type not listed, including unknown ones, falls back to cyan.
 */
fun couleurNotification(type: String): Color = when (type) {
    "versement_confirme" -> Neon.vert; "en_ligne" -> Neon.vert
    "lot_termine" -> Neon.vert
    "hors_ligne" -> Neon.rouge
    "versement_signale", "ecart" -> Neon.ambre
    "versement" -> Neon.magenta
    else -> Neon.cyan
}

@Composable
fun EcranNotifications(api: Api, nav: Navigateur) {
    val chargeur = rememberChargeur { api.notifications() }
    // Ouvrir les notifications : tout marquer comme lu côté serveur, puis remettre
    // le compteur local à zéro.
    LaunchedEffect(Unit) {
        // Runs once when this screen enters composition. Any exception is swallowed, so if marking
        // as read fails the local counter is left unchanged.
        try {
            api.notificationsLues()
            nav.compteurs = nav.compteurs.copy(notifications = 0)
        } catch (e: Exception) {
        }
    }
    Column(Modifier.fillMaxSize()) {
        EnTete("Notifications", onGauche = { nav.retour() })
        Box(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp)) { CarteVeille() }
        Box(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp)) {
            BanniereMessages(nav.compteurs) {
                // When the first stack entry is AdminAccueil, this selects admin tab 6 and goes
                // back instead of pushing a new Conversation screen.
                if (nav.pile.firstOrNull() == Ecran.AdminAccueil) { nav.ongletAdmin = 6; nav.retour() }
                else nav.aller(Ecran.Conversation(null, "Administrateur"))
            }
        }
        AvecDonnees(chargeur) { items: List<Notif> ->
            if (items.isEmpty()) Text("Aucune notification pour le moment.", Modifier.padding(16.dp))
            else LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(items) { n ->
                    val couleur = couleurNotification(n.type)
                    Column(Modifier.fillMaxWidth().padding(14.dp)) {
                        // When contenu is null, the raw type string is shown instead.
                        Text(n.contenu ?: n.type, color = couleur)
                    }
                }
            }
        }
    }
}
