package org.galvetec.tickets.ui.commun

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.galvetec.tickets.data.Api

suspend fun chargerPhoto(context: Context, id: Int, cote: Int, api: Api): Bitmap? {
    // The download is passed as a lambda, so Images.charger decides whether api.photo runs. The
    // cached file is written and decoded on the IO dispatcher, not on the caller's.
    return withContext(Dispatchers.IO) { Images.charger(context, id, cote) { api.photo(id) } }
}
