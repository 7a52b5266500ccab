/*
 * Renders one seller's card on the admin screen: zone, phone, amount owed, tickets in hand and
 * commission, then four full-width action buttons. Two buttons only write the seller into shared
 * MutableState holders (aModifier, commissionDe) that the caller observes. The other two launch
 * API calls in the caller's scope. Every action first sets selection to null. After a block toggle
 * the chargeur reloads the seller list, while a new PIN is handed back through pinAffiche.
 */
package org.galvetec.tickets.ui.admin

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.LockReset
import androidx.compose.material.icons.rounded.Percent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Vendeur
import org.galvetec.tickets.ui.BoutonContour
import org.galvetec.tickets.ui.Chargeur
import org.galvetec.tickets.ui.fcfa
import org.galvetec.tickets.ui.message
import org.galvetec.tickets.ui.theme.Neon

@Composable
internal fun VendeurCarte(
    vendeur: Vendeur,
    scope: CoroutineScope,
    api: Api,
    context: Context,
    chargeur: Chargeur<List<Vendeur>>,
    selection: MutableState<Vendeur?>,
    aModifier: MutableState<Vendeur?>,
    commissionDe: MutableState<Vendeur?>,
    pinAffiche: MutableState<Triple<String, String, String>?>,
) = Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
    Text("${vendeur.zone} · ${vendeur.telephone}")
    Text("À verser : ${fcfa(vendeur.aVerser)} · ${vendeur.ticketsRestants} tickets en main")
    // A commission of zero or below shows the no-commission text, still in amber.
    Text(
        if (vendeur.commissionPct > 0) "Commission : ${texteCommission(vendeur.commissionPct)}" else "Pas de commission",
        color = Neon.ambre,
    )
    // Keyed on vendeur so the remembered lambda is rebuilt when a different or updated seller is
    // passed in, rather than keeping the first one it captured.
    val onModifier = remember(vendeur) {
        {
            selection.value = null
            aModifier.value = vendeur
        }
    }
    BoutonContour("Modifier le nom / le numéro", onModifier, Modifier.fillMaxWidth(), icone = Icons.Rounded.Edit)
    val onCommission = remember(vendeur) {
        {
            selection.value = null
            commissionDe.value = vendeur
        }
    }
    BoutonContour(
        "Commission du vendeur", onCommission, Modifier.fillMaxWidth(), Neon.ambre, Icons.Rounded.Percent,
    )
    // The keys include scope, api and context because the lambda uses them inside the coroutine.
    val onNouveauPin: () -> Unit = remember(scope, api, vendeur, context) {
        {
            selection.value = null
            scope.launch {
                try {
                    val nouveau = api.nouveauPin(vendeur.id)
                    // The triple is ordered name, phone, new PIN.
                    pinAffiche.value = Triple(vendeur.nom, vendeur.telephone, nouveau)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Any other failure passes its message to message(), or the fallback text when
                    // the exception has none.
                    message(context, e.message ?: "Impossible")
                }
            }
        }
    }
    BoutonContour("Nouveau code PIN", onNouveauPin, Modifier.fillMaxWidth(), icone = Icons.Rounded.LockReset)
    val onBloquer: () -> Unit = remember(scope, api, vendeur, context, chargeur) {
        {
            selection.value = null
            scope.launch {
                try {
                    // Inverse l'état actif du vendeur
                    api.bloquerVendeur(vendeur.id, actif = !vendeur.actif)
                    // vendeur.actif still holds the state from before the call, so true here means
                    // the seller has just been blocked.
                    message(context, if (vendeur.actif) "${vendeur.nom} est bloqué" else "${vendeur.nom} est débloqué")
                    // The captured vendeur is now stale, so the list is reloaded to show the new
                    // state.
                    chargeur.rafraichir()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    message(context, e.message ?: "Impossible")
                }
            }
        }
    }
    // Label, color and icon all follow actif: an active seller gets the red Block button, an
    // inactive one the green CheckCircle.
    BoutonContour(
        if (vendeur.actif) "Bloquer ce vendeur" else "Débloquer ce vendeur",
        onBloquer,
        Modifier.fillMaxWidth(),
        if (vendeur.actif) Neon.rouge else Neon.vert,
        if (vendeur.actif) Icons.Rounded.Block else Icons.Rounded.CheckCircle,
    )
}
