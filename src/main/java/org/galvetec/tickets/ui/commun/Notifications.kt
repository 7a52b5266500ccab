/*
 * Maps each notification type string to a tint and an icon, and draws the notifications screen.
 * When the screen opens, an effect asks the server to mark every notification read and then zeroes
 * the local notification count in the navigator's counters. The header, two padded cards, and the
 * loaded list are stacked in one column. Each list row shows a read-state bar, the type icon, the
 * title with its short date, and a message preview.
 */
package org.galvetec.tickets.ui.commun

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ConfirmationNumber
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.galvetec.tickets.R
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Notif
import org.galvetec.tickets.ui.AvecDonnees
import org.galvetec.tickets.ui.CarteVerre
import org.galvetec.tickets.ui.EnTete
import org.galvetec.tickets.ui.Ecran
import org.galvetec.tickets.ui.Navigateur
import org.galvetec.tickets.ui.Vide
import org.galvetec.tickets.ui.admin.ONGLET_CHAT
import org.galvetec.tickets.ui.dateCourte
import org.galvetec.tickets.ui.rememberChargeur
import org.galvetec.tickets.ui.theme.Neon

/**
 * Types not listed here fall back to cyan, so a new server type still gets a colour.
 * "versement_confirme", "en_ligne" and "lot_termine" share green. "versement_signale" and "ecart"
 * share amber, so "ecart" gives Neon.ambre.
 */
fun couleurNotification(type: String): Color = when (type) {
    "versement_confirme" -> Neon.vert; "en_ligne" -> Neon.vert
    "lot_termine" -> Neon.vert
    "hors_ligne" -> Neon.rouge
    "versement_signale", "ecart" -> Neon.ambre
    "versement" -> Neon.magenta
    else -> Neon.cyan
}

// Police des notifications : le fichier res/font/inter.ttf.
val InterFontFamily = FontFamily(Font(R.font.inter))

/** Pastille ronde de la notification : une icône par type, teintée par [couleurNotification]. */
@Composable
fun NotifIcone(type: String) {
    // The icon branches cover the same type strings as the colour map. An unlisted type therefore
    // gets both the generic Notifications icon and the cyan fallback.
    val couleur = couleurNotification(type)
    val icone = when (type) {
        "versement_confirme" -> Icons.Rounded.CheckCircle
        "en_ligne" -> Icons.Rounded.Wifi
        "hors_ligne" -> Icons.Rounded.WifiOff
        "lot_termine" -> Icons.Rounded.ConfirmationNumber
        "versement_signale", "ecart" -> Icons.Rounded.Warning
        "versement" -> Icons.Rounded.Payments
        else -> Icons.Rounded.Notifications
    }
    // The side padding spaces the icon from the read bar and from the text.
    Box(
        Modifier.padding(horizontal = 10.dp).size(34.dp).clip(CircleShape).background(couleur.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        // With no content description the icon is decorative and not announced. The 18 dp glyph
        // sits centred in the 34 dp circle, leaving 8 dp on each side, and the circle's fill is
        // the same colour at 15% alpha.
        Icon(icone, contentDescription = null, modifier = Modifier.size(18.dp), tint = couleur)
    }
}

@Composable
fun EcranNotifications(api: Api, nav: Navigateur) {
    // The list is fetched through api.notifications() and the resulting loader is handed to
    // AvecDonnees below.
    val chargeur = rememberChargeur { api.notifications() }
    // Ouvrir les notifications : tout marquer comme lu côté serveur, puis remettre
    // le compteur local à zéro.
    LaunchedEffect(Unit) {
        // Keying the effect on Unit runs it once while the screen stays in composition, not on
        // every recomposition. Any exception is swallowed, so the screen still renders and the
        // badge keeps its old count.
        try {
            api.notificationsLues()
            // The counter is only reset after notificationsLues returns without throwing. copy
            // keeps the other counters and changes only the notification count.
            nav.compteurs = nav.compteurs.copy(notifications = 0)
        } catch (e: Exception) {
        }
    }
    Column(Modifier.fillMaxSize()) {
        EnTete("Notifications", onRetour = { nav.retour() })
        // The card and the banner below use the same side and bottom padding, so they line up with
        // the list's 16 dp content padding.
        Box(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp)) { CarteVeille() }
        Box(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp)) {
            BanniereMessages(nav.compteurs) {
                // When the first stack entry is AdminAccueil, this selects the admin Chat tab and
                // goes back instead of pushing a new Conversation screen.
                if (nav.pile.firstOrNull() == Ecran.AdminAccueil) { nav.ongletAdmin = ONGLET_CHAT; nav.retour() }
                else nav.aller(Ecran.Conversation(null, "Administrateur"))
            }
        }
        // An empty list shows the Vide message instead of an empty LazyColumn.
        AvecDonnees(chargeur) { notifs: List<Notif> ->
            if (notifs.isEmpty()) Vide("Aucune notification pour le moment.") else {
                LazyColumn(
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying items by notification id lets Compose keep each row's state when the
                    // list changes order. Ids must be unique within the list, because LazyColumn
                    // rejects duplicate keys.
                    items(
                        count = notifs.size,
                        key = { i -> notifs[i].id },
                    ) { i ->
                        val n = notifs[i]
                        // Each notification is drawn on its own CarteVerre card with 14 dp inner
                        // padding.
                        CarteVerre(modifier = Modifier.fillMaxWidth(), padding = 14.dp) {
                            // Top alignment keeps the bar and icon level with the title when the
                            // text wraps onto several lines.
                            Row(verticalAlignment = Alignment.Top) {
                                // Read/unread indicator bar
                                Box(
                                    modifier = Modifier.size(4.dp,60.dp).clip(RoundedCornerShape(2.dp)).background(if (n.lue) Color.LightGray
                                    else Color.Cyan
                                    ),
                                )
                                // The pastille is padded 10 dp on each side, which separates it
                                // from the bar and from the text column.
                                NotifIcone(type = n.type)
                                // weight(1f) gives the text column all the width left after the 4
                                // dp bar and the padded icon.
                                Column(modifier = Modifier.weight(1.0f)) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                    ) {
                                        // The title takes the width left after the date, minus 6
                                        // dp of spacing. maxLines is Int.MAX_VALUE, so the title
                                        // wraps fully rather than being cut off.
                                        Text(
                                            text = n.titre,
                                            modifier = Modifier.weight(1.0f).padding(end = 6.dp),
                                            style = TextStyle(
                                                fontFamily = InterFontFamily,
                                                color = Neon.texte,
                                                fontWeight = FontWeight.SemiBold,
                                                fontSize = 13.sp,
                                                lineHeight = 18.sp,
                                            ),
                                            maxLines = Int.MAX_VALUE,
                                            overflow = TextOverflow.Clip,
                                        )
                                        // Without a weight the date keeps its natural width, and
                                        // SpaceBetween pushes it to the right edge.
                                        Text(
                                            text = dateCourte(n.creeLe),
                                            style = TextStyle(
                                                fontFamily = InterFontFamily,
                                                fontSize = 10.5.sp,
                                                color = Neon.muet,
                                            ),
                                        )
                                    }
                                    // The message preview is capped at two lines, with an ellipsis
                                    // marking any cut text.
                                    Text(
                                        text = n.message,
                                        style = TextStyle(
                                            fontFamily = InterFontFamily,
                                            color = Neon.doux,
                                            lineHeight = 18.sp,
                                        ),
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
