/*
 * Encodes the text with ZXing into a square QR matrix and copies it cell by cell into an ARGB
 * bitmap that Compose can draw.
 */
package org.galvetec.tickets.ui

import android.graphics.Bitmap
import android.graphics.Color

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Génération d'un QR code (noir sur blanc) en ImageBitmap carrée de
 * [taille] pixels de côté, via ZXing + android.graphics.
 */
fun qrCode(texte: String, taille: Int = 720): ImageBitmap {
    // A one-module quiet zone, level M error correction and UTF-8 so accented text encodes.
    val hints = mapOf(
        EncodeHintType.MARGIN to 1,
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.CHARACTER_SET to "UTF-8",
    )
    // Requesting taille by taille lets each matrix cell map to exactly one pixel.
    val matrice = QRCodeWriter().encode(texte, BarcodeFormat.QR_CODE, taille, taille, hints)
    val pixels = IntArray(taille * taille)
    for (y in 0 until taille) {
        for (x in 0 until taille) {
            // Row-major index: with taille 720, cell (x=3, y=2) lands at 2*720+3 = 1443.
            pixels[y * taille + x] = if (matrice[x, y]) Color.BLACK else Color.WHITE
        }
    }
    return Bitmap.createBitmap(pixels, taille, taille, Bitmap.Config.ARGB_8888).asImageBitmap()
}
