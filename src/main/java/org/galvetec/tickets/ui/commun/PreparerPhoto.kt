package org.galvetec.tickets.ui.commun

import android.content.Context
import android.net.Uri

/**
 * Suspends, so it must be called from a coroutine, not from composition.
 */
suspend fun preparerPhoto(context: Context, uri: Uri): ByteArray {
    return Images.compresser(context, uri)
}
