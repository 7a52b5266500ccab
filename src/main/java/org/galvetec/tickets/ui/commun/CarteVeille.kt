/*
 * Renders a Compose card that lets the user switch on alerts while the phone sleeps and shows a
 * checklist of the device settings those alerts depend on. The switch state is read once from
 * Veille and written back through Veille.regler. A two-second tick re-reads the notification
 * permission and the battery state so the card follows changes made outside the app. Those three
 * flags combine into one ready state, which picks green or amber for the border, icon and title,
 * while the Firebase line is only informative.
 */
package org.galvetec.tickets.ui.commun

import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BatteryAlert
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import org.galvetec.tickets.push.Push
import org.galvetec.tickets.push.Veille
import org.galvetec.tickets.push.Voix
import org.galvetec.tickets.ui.BoutonContour
import org.galvetec.tickets.ui.CarteVerre
import org.galvetec.tickets.ui.theme.Neon

/**
 * Carte **"Alertes même en veille"** : l'interrupteur qui active les alertes en
 * veille, puis la check-list des réglages qui comptent : notifications
 * autorisées, économie de batterie levée pour l'app et push Firebase quand il
 * est là.
 */
@Composable
fun CarteVeille() {
    val ctx = LocalContext.current
    // Keyless remember reads Veille.active only on first composition; after that only the switch
    // changes this value.
    var actif by remember { mutableStateOf(Veille.active(ctx)) }

    // tic carries no meaning of its own; it exists only as the key of the remember blocks below,
    // so each increment forces them to recompute.
    var tic by remember { mutableIntStateOf(0) }
    // Les réglages de batterie changent sans qu'on le sache : on rafraîchit un peu.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) cancels this coroutine when the card leaves composition, so the
        // endless loop stops at delay rather than running forever. A setting changed elsewhere
        // shows here within about 2000 ms.
        while (true) {
            delay(2000)
            tic++
        }
    }

    // Avant Android 13, les notifications n'ont pas besoin d'autorisation.
    val notifConsenties = remember(tic) {
        // On SDK below 33 the check short-circuits to true; from 33 on, the runtime permission
        // decides.
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(ctx, "android.permission.POST_NOTIFICATIONS") ==
            PackageManager.PERMISSION_GRANTED
    }
    // Re-evaluated on every tic, so returning from the battery settings screen updates the line
    // and the colours.
    val batterieLibre = remember(tic) { Veille.batterieLibre(ctx) }
    // No key, so this is computed once for the card's lifetime and is not refreshed by tic.
    val firebase = remember { Push.firebaseActif() }

    // Firebase is left out, so its absence never turns the card amber. Example: actif true,
    // notifications granted, battery still optimised gives pret false and an amber card.
    val pret = actif && notifConsenties && batterieLibre

    CarteVerre(
        modifier = Modifier.fillMaxWidth(),
        bordure = (if (pret) Neon.vert else Neon.ambre).copy(alpha = .6f),
    ) {
        // --- entête : l'interrupteur est la seule décision à prendre
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Rounded.Bedtime, null, modifier = Modifier.size(24.dp),
                tint = if (pret) Neon.vert else Neon.ambre,
            )
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "ALERTES MÊME EN VEILLE", color = if (pret) Neon.vert else Neon.ambre,
                    fontWeight = FontWeight.Bold, fontSize = 12.sp,
                )
                Text(
                    if (pret) "Prêt : son, vibration, écran allumé et voix."
                    else "Le téléphone en veille peut manquer des messages.",
                    color = Neon.doux, fontSize = 13.sp,
                )
            }
            // Local state is updated before Veille.regler so the checklist appears or disappears
            // on the same recomposition.
            Switch(
                checked = actif,
                onCheckedChange = { coche ->
                    actif = coche
                    Veille.regler(ctx, coche)
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Neon.surCyan, checkedTrackColor = Neon.vert,
                ),
            )
        }

        // --- la check-list des réglages
        if (actif) {
            // Everything below is shown only while actif is true; with the switch off the card is
            // just the header.
            Spacer(Modifier.size(10.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Ligne(
                    Icons.Rounded.NotificationsActive, "Notifications autorisées", notifConsenties,
                )
                // The action button appears only for a missing setting, and disappears by itself
                // on the next tic once granted.
                if (!notifConsenties) {
                    BoutonContour(
                        "Autoriser les notifications",
                        { Veille.ouvrirReglagesNotifications(ctx) },
                        couleur = Neon.ambre, modifier = Modifier.fillMaxWidth(),
                    )
                }
                Ligne(Icons.Rounded.BatteryAlert, "Économie de batterie désactivée pour Orion", batterieLibre)
                if (!batterieLibre) {
                    BoutonContour(
                        "Ne pas optimiser la batterie",
                        { Veille.demanderBatterieLibre(ctx) },
                        couleur = Neon.ambre, modifier = Modifier.fillMaxWidth(),
                    )
                }
                // muet is true exactly when Firebase is absent, so Ligne draws it grey instead of
                // amber warning colour.
                Ligne(
                    Icons.Rounded.Cloud,
                    if (firebase) "Push Firebase actif" else "Push Firebase non installé (facultatif)",
                    firebase, muet = !firebase,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The test first posts a notification through Push.afficherMessage, then
                    // speaks through Voix.parler, so both output paths are exercised.
                    BoutonContour(
                        "Tester", {
                            Push.afficherMessage(
                                ctx, "💬 Test Orion Tickets",
                                "Voici à quoi ressemble une alerte.", true,
                            )
                            Voix.parler(ctx, "Test réussi. Vous serez prévenu même en veille.")
                        },
                        modifier = Modifier.weight(1f), couleur = Neon.cyan,
                    )
                    // Opens the same settings screen as the notification authorisation button
                    // above.
                    BoutonContour(
                        "Son et écran",
                        { Veille.ouvrirReglagesNotifications(ctx) },
                        modifier = Modifier.weight(1f), couleur = Neon.muet,
                    )
                }
            }
        }
    }
}

/** Une ligne de la check-list : icône, coche, texte. */
@Composable
private fun Ligne(icone: ImageVector, texte: String, ok: Boolean, muet: Boolean = false) {
    // ok takes precedence over muet; ok false with muet true gives Neon.muet, ok false with muet
    // false gives Neon.ambre.
    val c = when {
        ok -> Neon.vert
        muet -> Neon.muet
        else -> Neon.ambre
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A satisfied line replaces its own icon with a check mark, so the passed icon is only
        // seen while the setting is missing.
        Icon(
            if (ok) Icons.Rounded.CheckCircle else icone,
            contentDescription = null, modifier = Modifier.size(18.dp), tint = c,
        )
        Spacer(Modifier.width(8.dp))
        // Satisfied lines use the neutral text colour; only unsatisfied ones reuse the amber or
        // grey tint.
        Text(texte, color = if (ok) Neon.doux else c, fontSize = 13.sp)
    }
}
