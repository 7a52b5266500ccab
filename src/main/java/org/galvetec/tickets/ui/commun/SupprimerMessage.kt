/*
 * Deletes a message on the server, then keeps it in the local list marked "supprime" with empty
 * text. Failures are shown as a message.
 */
package org.galvetec.tickets.ui.commun

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateList

import java.util.concurrent.CancellationException

import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Message
import org.galvetec.tickets.ui.message

// Supprime le message sur le serveur puis le marque comme supprime dans la liste locale.
internal suspend fun supprimerMessage(
    api: Api,
    cible: Message,
    messages: SnapshotStateList<Message>,
    context: Context,
) {
    try {
        api.supprimerMessage(cible.id)
        val i = messages.indexOfFirst { it.id == cible.id }
        // This runs only after the server call succeeds; a message absent from the list (i = -1)
        // is left alone.
        if (i >= 0) messages[i] = messages[i].copy(type = "supprime", texte = "")
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a failure.
        throw e
    } catch (e: Exception) {
        message(context, e.message ?: "Suppression impossible")
    }
}
