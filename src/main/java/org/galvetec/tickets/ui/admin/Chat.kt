/*
 * Shows the admin's list of seller conversations and a dialog to send one message to all sellers
 * or to one zone. OngletChat reloads api.conversations every 10 seconds through a chargeur and
 * draws each entry as a LigneConversation, whose tap opens the Conversation screen. A boolean
 * state shows DialogueDiffusion, which loads zones and collects a text, an optional zone and an
 * optional photo. It sends them with api.diffuser. Its busy flag is a MutableState passed to
 * lancerEnvoi, and the dialog's buttons read the same flag.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Conversation
import org.galvetec.tickets.ui.AvecDonnees
import org.galvetec.tickets.ui.BoutonContour
import org.galvetec.tickets.ui.BoutonIcone
import org.galvetec.tickets.ui.CarteVerre
import org.galvetec.tickets.ui.ChampTexte
import org.galvetec.tickets.ui.Ecran
import org.galvetec.tickets.ui.EnTete
import org.galvetec.tickets.ui.Etat
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.Navigateur
import org.galvetec.tickets.ui.PastilleNombre
import org.galvetec.tickets.ui.Point
import org.galvetec.tickets.ui.Vide
import org.galvetec.tickets.ui.commun.lancerEnvoi
import org.galvetec.tickets.ui.commun.presence
import org.galvetec.tickets.ui.commun.rememberChoixPhoto
import org.galvetec.tickets.ui.dateCourte
import org.galvetec.tickets.ui.message
import org.galvetec.tickets.ui.rememberChargeur
import org.galvetec.tickets.ui.theme.Neon

/** Onglet Chat : une conversation par vendeur, et un message à tous (ou à une zone). */
@Composable
fun OngletChat(api: Api, nav: Navigateur) {
    // Rechargement toutes les 10 s : nouveaux messages, non-lus et présence.
    val chargeur = rememberChargeur(intervalleMs = 10_000L) { api.conversations() }
    // The only switch for the broadcast dialog. The dialog's fermer callback sets it back to
    // false.
    var diffusion by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        EnTete("Messages", "Vos vendeurs") {
            BoutonIcone(Icons.Rounded.Campaign, "Message à tous", { diffusion = true }, Neon.magenta)
            // Reloads at once, outside the 10 s cycle.
            BoutonIcone(Icons.Rounded.Refresh, "Actualiser", chargeur.rafraichir)
        }
        // The list is built from the chargeur's loaded value. An empty list shows the placeholder
        // instead.
        AvecDonnees(chargeur) { conversations ->
            if (conversations.isEmpty()) Vide("Aucun vendeur pour le moment.")
            else LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keyed by vendeurId, so each row keeps its identity when a reload reorders or
                // changes the conversations.
                items(conversations, key = { it.vendeurId }) { c ->
                    LigneConversation(c) { nav.aller(Ecran.Conversation(c.vendeurId, c.nom)) }
                }
            }
        }
    }

    // Composed only while diffusion is true. Its remembered text, zone and photo are dropped on
    // close, so the dialog reopens empty.
    if (diffusion) DialogueDiffusion(api) { diffusion = false }
}

/** Une conversation : initiale avec le point de présence, dernier message, non-lus. */
@Composable
private fun LigneConversation(c: Conversation, ouvrir: () -> Unit) {
    // The whole card is the tap target that opens the conversation.
    CarteVerre(Modifier.fillMaxWidth(), padding = 14.dp, onClick = ouvrir) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Fixed 46 dp box so the presence dot can sit on the avatar circle's bottom-right
            // corner.
            Box(Modifier.size(46.dp)) {
                Box(
                    Modifier.size(46.dp).clip(CircleShape).background(Neon.magenta.copy(alpha = 0.15f))
                        .border(1.dp, Neon.magenta.copy(alpha = 0.6f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // First letter of the name, uppercased. An empty name leaves the circle blank,
                    // since take(1) gives an empty string.
                    Text(c.nom.take(1).uppercase(), color = Neon.magenta, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                // Green dot when the seller is online, muted otherwise.
                Box(Modifier.align(Alignment.BottomEnd)) { Point(if (c.enLigne) Neon.vert else Neon.muet, 11.dp) }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the remaining width, which keeps the unread badge
            // at the row's end.
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Name cut to one line with an ellipsis, so the date beside it stays visible.
                    Text(c.nom, Modifier.weight(1f), color = Neon.texte, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Date of the last message. A conversation with no message shows no date.
                    c.dernier?.let { Libelle(dateCourte(it.creeLe), taille = 11.sp) }
                }
                // The admin's own last message is marked "Vous :".
                val apercu = c.dernier?.let { (if (it.de == "admin") "Vous : " else "") + it.apercu } ?: "Aucun message"
                // Unread conversations get brighter, semi-bold preview text, and read ones are
                // dimmed.
                Text(
                    apercu,
                    color = if (c.nonLus > 0) Neon.texte else Neon.doux,
                    fontSize = 13.sp,
                    fontWeight = if (c.nonLus > 0) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Joins the non-null parts with " · ". A blank zone is dropped, and "bloqué" is
                // added for inactive sellers. For example, zone "Nord" and an inactive seller give
                // "Nord", then the presence text, then "bloqué".
                Libelle(listOfNotNull(c.zone.ifBlank { null }, presence(c.enLigne, c.vuLe), if (c.actif) null else "bloqué").joinToString(" · "), taille = 11.sp)
            }
            // The spacer sits inside the condition, so no gap is left when there is no badge.
            if (c.nonLus > 0) {
                Spacer(Modifier.width(8.dp))
                PastilleNombre(c.nonLus, Neon.magenta)
            }
        }
    }
}

/** Message à tous les vendeurs, ou à ceux d'une zone, avec une photo facultative. */
@Composable
private fun DialogueDiffusion(api: Api, fermer: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Zones load when the dialog opens. Until then, only the "Tous les vendeurs" chip shows.
    val zones = rememberChargeur { api.zones() }
    var texte by remember { mutableStateOf("") }
    // Null : tous les vendeurs.
    var zoneId by remember { mutableStateOf<Int?>(null) }
    // Bytes from rememberChoixPhoto. Null means nothing is attached.
    var photo by remember { mutableStateOf<ByteArray?>(null) }
    // The MutableState itself is kept so lancerEnvoi can set it, while enCours reads and writes it
    // by delegation.
    val enCoursEtat = remember { mutableStateOf(false) }
    var enCours by enCoursEtat
    // Whatever the picker returns replaces the photo already chosen.
    val choixPhoto = rememberChoixPhoto { photo = it }

    // During a send, tapping outside and Annuler are both blocked. Envoyer needs non-blank text or
    // a photo, so a photo can go with empty text.
    AlertDialog(
        onDismissRequest = { if (!enCours) fermer() },
        confirmButton = {
            TextButton(enabled = !enCours && (texte.isNotBlank() || photo != null), onClick = {
                lancerEnvoi(scope, ctx, enCoursEtat) {
                    // Text is trimmed first, and a null zoneId targets every seller. n is the
                    // count api.diffuser returns.
                    val n = api.diffuser(texte.trim(), zoneId, photo)
                    // Plural only above one: 0 and 1 give "vendeur", 2 gives "vendeurs".
                    message(ctx, "Message envoyé à $n vendeur${if (n > 1) "s" else ""}")
                    // Reached only when diffuser returned, so a failed send leaves the dialog open
                    // with its inputs.
                    fermer()
                }
            }) { Text("Envoyer") }
        },
        dismissButton = { TextButton(enabled = !enCours, onClick = fermer) { Text("Annuler") } },
        title = { Text("Message à tous") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Libelle("Destinataires")
                // Scrolls sideways so many zone chips fit on one line.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The all-sellers chip is active when zoneId is null, and a zone chip when its
                    // id matches.
                    Choix("Tous les vendeurs", zoneId == null) { zoneId = null }
                    (zones.etat as? Etat.Ok)?.valeur?.forEach { z ->
                        Choix(z.nom, zoneId == z.id) { zoneId = z.id }
                    }
                }
                ChampTexte(texte, { texte = it }, "Message")
                // One button toggles the photo: it picks one when none is attached and removes it
                // otherwise.
                BoutonContour(
                    if (photo == null) "Joindre une photo" else "Photo jointe · retirer",
                    { if (photo == null) choixPhoto() else photo = null },
                    Modifier.fillMaxWidth(),
                    icone = Icons.Rounded.Image,
                )
            }
        },
        containerColor = Neon.dialogue, titleContentColor = Neon.texte, textContentColor = Neon.doux,
    )
}

/** Puce de choix des destinataires. */
@Composable
private fun Choix(libelle: String, actif: Boolean, surClic: () -> Unit) {
    // Selection chip: cyan text, tint and border when active, muted otherwise. padding comes after
    // clickable, so the padded area responds to taps too.
    Text(
        libelle,
        color = if (actif) Neon.cyan else Neon.muet,
        fontSize = 13.sp,
        fontWeight = if (actif) FontWeight.Bold else FontWeight.Medium,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (actif) Neon.cyan.copy(alpha = 0.15f) else Color.Transparent)
            .border(1.dp, if (actif) Neon.cyan else Neon.bord, RoundedCornerShape(10.dp))
            .clickable(onClick = surClic)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    )
}
