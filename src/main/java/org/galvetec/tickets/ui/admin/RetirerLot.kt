/*
 * Withdraws a lot's tickets through the API, reports how many were removed and reloads the loader.
 * Cancellation is rethrown; any other failure only becomes a user message.
 */
package org.galvetec.tickets.ui.admin

import android.content.Context

import java.util.concurrent.CancellationException

import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.DetailLot
import org.galvetec.tickets.data.Lot
import org.galvetec.tickets.ui.Chargeur
import org.galvetec.tickets.ui.message

internal suspend fun retirerLot(
    api: Api,
    lot: Lot,
    context: Context,
    chargeur: Chargeur<DetailLot>,
) {
    try {
        val retires = api.retirerTickets(lot.id)
        message(context, "$retires ticket(s) retiré(s)")
        // The reload runs only after retirerTickets succeeds, so a failure leaves the loaded data
        // untouched.
        chargeur.rafraichir()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message(context, e.message ?: "Impossible")
    }
}
