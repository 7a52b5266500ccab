package org.galvetec.tickets.ui.commun

import androidx.compose.runtime.MutableState

import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Message

// Envoie la photo avec sa legende debarrassee des espaces en bordure.
internal suspend fun envoyerPhotoMessage(
    api: Api,
    vendeurId: Int?,
    octets: ByteArray,
    legende: MutableState<String>,
    replyTo: Int?,
): Message {
    // For example, "  hello " becomes "hello", and a blank caption becomes an empty string.
    val legendeTrimmee = legende.value.trim()
    return api.envoyerPhoto(vendeurId, octets, legendeTrimmee, replyTo)
}
