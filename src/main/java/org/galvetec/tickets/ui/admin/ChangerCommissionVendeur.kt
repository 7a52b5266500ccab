/*
 * Applies a new commission to a seller from a coroutine, holding envoi up during the call. On
 * success it closes the dialog through commissionDe and reloads the list; on failure it reports
 * through message, and cancellation is rethrown.
 */
package org.galvetec.tickets.ui.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Vendeur
import org.galvetec.tickets.ui.Chargeur
import org.galvetec.tickets.ui.message

suspend fun changerCommissionVendeur(
    api: Api, vendeur: Vendeur, pct: Double?, context: Context,
    chargeur: Chargeur<List<Vendeur>>,
    envoi: MutableState<Boolean>, commissionDe: MutableState<Vendeur?>
) {
    envoi.value = true
    try {
        // A null pct is sent and reported as 0.0, so an empty entry sets the commission to zero.
        api.changerCommission(vendeur.id, pct ?: 0.0)
        message(context, "Commission de ${vendeur.nom} : ${texteCommission(pct ?: 0.0)}")
        commissionDe.value = null
        chargeur.rafraichir()
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) { message(context, e.message ?: "Impossible") }
    finally { envoi.value = false }
}
