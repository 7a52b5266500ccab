package org.galvetec.tickets.ui.commun

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.LruCache
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File

// Chargement et compression des photos de tickets.
object Images {

    /**
     * The limit counts entries, not bytes: at most 24 bitmaps are kept, whatever their size.
     */
    private val memoire = LruCache<String, Bitmap>(24)

    // Décode, redimensionne et compresse en JPEG. [cote] = taille max du plus
    // grand côté ; [qualite] de 0 à 100.
    fun compresser(context: Context, uri: Uri, cote: Int = 1600, qualite: Int = 80): ByteArray {
        val resolver = context.contentResolver
        val dimensions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, dimensions) }

        var facteur = 1
        // Doubles the factor while either side would still be at least cote after halving. For
        // 4000×3000 with cote 1600 this gives 2, so the decode is 2000×1500.
        while (dimensions.outWidth / (facteur * 2) >= cote || dimensions.outHeight / (facteur * 2) >= cote) {
            facteur *= 2
        }

        // Each decode consumes its stream, so the file is opened again here and once more for
        // EXIF.
        val decode = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = facteur })
        } ?: throw IllegalArgumentException("Photo illisible")

        // Orientation EXIF (les photos d'appareil photo arrivent souvent de travers).
        val angle = try {
            resolver.openInputStream(uri)?.use {
                when (ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
                )) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } ?: 0f
        } catch (e: Exception) { 0f }

        val echelle = maxOf(decode.width, decode.height)
        // Scaling caps the longer side at cote, so 2000×1500 becomes 1600×1200. Rotation keeps
        // that longer side, so the cap still holds afterwards.
        val traitee = if (echelle > cote || angle != 0f) {
            val matrice = Matrix().apply {
                if (echelle > cote) {
                    val rapport = cote.toFloat() / echelle
                    postScale(rapport, rapport)
                }
                postRotate(angle)
            }
            Bitmap.createBitmap(decode, 0, 0, decode.width, decode.height, matrice, true)
        } else decode

        val sortie = ByteArrayOutputStream()
        traitee.compress(Bitmap.CompressFormat.JPEG, qualite, sortie)
        return sortie.toByteArray()
    }

    // Photo d'un ticket déjà enregistré, avec mise en cache : le fichier complet
    // est conservé dans le cache de l'appli et l'image est décodée à la bonne taille.
    suspend fun charger(
        context: Context,
        id: Int,
        cote: Int,
        telecharger: suspend () -> ByteArray,
    ): Bitmap? {
        // Each size gets its own memory entry, while the file on disk is shared between sizes.
        val cle = "$id:$cote"
        memoire.get(cle)?.let { return it }

        val fichier = File(context.cacheDir, "photo_$id.jpg")
        // An empty file counts as missing and is downloaded again.
        if (!fichier.exists() || fichier.length() == 0L) {
            fichier.writeBytes(telecharger())
        }

        val dimensions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(fichier.absolutePath, dimensions)
        var facteur = 1
        // Le plus petit côté reste au moins égal à [cote].
        while (dimensions.outWidth / (facteur * 2) >= cote && dimensions.outHeight / (facteur * 2) >= cote) {
            facteur *= 2
        }
        // For 4000×3000 with cote 500 the factor is 4, giving 1000×750.
        val bitmap = BitmapFactory.decodeFile(fichier.absolutePath, BitmapFactory.Options().apply { inSampleSize = facteur })
        // A failed decode is not cached, so the next call tries again.
        if (bitmap != null) memoire.put(cle, bitmap)
        return bitmap
    }
}
