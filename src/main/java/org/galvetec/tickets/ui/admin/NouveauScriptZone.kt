package org.galvetec.tickets.ui.admin

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Zone
import org.galvetec.tickets.ui.message

// Demande un nouveau script pour la zone et le range avec le nom de la zone.
suspend fun nouveauScriptZone(
    zone: Zone,
    api: Api,
    context: Context,
    scriptState: MutableState<Pair<String, String>?>
) {
    try {
        val script = api.nouveauScript(zone.id)
        scriptState.value = zone.nom to script
    } catch (e: CancellationException) {
        // Rethrow cancellation so the coroutine still stops; the generic catch below would
        // otherwise swallow it.
        throw e
    } catch (e: Exception) {
        // On failure scriptState keeps its previous value.
        message(context, e.message ?: "Impossible")
    }
}
