package org.galvetec.tickets.ui.commun

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.galvetec.tickets.ui.message

/**
 * Suspends, so it must be called from a coroutine, not from composition. Decoding and compressing
 * run on the IO dispatcher, whatever the caller's.
 */
suspend fun preparerPhoto(context: Context, uri: Uri): ByteArray {
    return withContext(Dispatchers.IO) { Images.compresser(context, uri) }
}

/** Choix d'une image de l'appareil : préparée par [preparerPhoto], puis remise à [surPhoto]. */
@Composable
fun rememberChoixPhoto(surPhoto: (ByteArray) -> Unit): () -> Unit {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val lanceur = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            try {
                surPhoto(preparerPhoto(ctx, uri))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message(ctx, e.message ?: "Photo illisible")
            }
        }
    }
    return { lanceur.launch("image/*") }
}
