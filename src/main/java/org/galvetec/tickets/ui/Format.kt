package org.galvetec.tickets.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/** Formate un montant en FCFA : 49000 → « 49 000 F ». */
fun fcfa(montant: Int): String {
    // Uses a typographic minus (U+2212), not a hyphen.
    val signe = if (montant < 0) "−" else ""
    val chiffres = abs(montant).toString()
    // Groups from the right. "49000" reversed is "00094", chunked to "000","94", joined to "000
    // 94", then reversed to "49 000". Three digits or fewer get no space.
    val groupes = chiffres.reversed().chunked(3).joinToString(" ").reversed()
    return "$signe$groupes F"
}

/**
 * Day and month only, with no year.
 */
private val formatCourt = DateTimeFormatter.ofPattern("dd/MM · HH:mm")

/** Formate une date ISO en heure locale courte ; renvoie le texte tel quel s'il n'est pas lisible. */
fun dateCourte(iso: String?): String {
    if (iso == null) return "—"
    return try {
        // Text that Instant.parse rejects, such as a date without a time, is returned unchanged by
        // the catch.
        Instant.parse(iso).atZone(ZoneId.systemDefault()).format(formatCourt)
    } catch (e: Exception) {
        iso
    }
}

/** Temps écoulé lisible : « il y a 4 min », « il y a 2 h », « il y a 3 j ». */
fun ilYa(iso: String?): String {
    if (iso == null) return "jamais"
    return try {
        // A future timestamp gives negative minutes and shows "à l’instant".
        val minutes = Duration.between(Instant.parse(iso), Instant.now()).toMinutes()
        when {
            minutes < 1 -> "à l’instant"
            minutes < 60 -> "il y a $minutes min"
            // Integer division truncates, so 119 min gives "il y a 1 h". From 1440 min on, days
            // are shown.
            minutes < 1440 -> "il y a ${minutes / 60} h"
            else -> "il y a ${minutes / 1440} j"
        }
    } catch (e: Exception) {
        iso
    }
}

/** Date du jour en français, avec une majuscule initiale. */
fun dateDuJour(): String {
    // The French pattern yields a lowercase day name, hence the capital added below.
    val texte = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)
        .format(Instant.now().atZone(ZoneId.systemDefault()))
    return texte.replaceFirstChar { it.uppercase() }
}

/** Affiche un message (toast). */
fun message(context: Context, texte: String) {
    Toast.makeText(context, texte, Toast.LENGTH_LONG).show()
}

/** Propose le partage d'un texte via le sélecteur système d'Android. */
fun partagerTexte(context: Context, texte: String, titre: String = "Partager") {
    val envoi = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, texte)
    }
    context.startActivity(Intent.createChooser(envoi, titre))
}

/**
 * Partage un vrai fichier en passant par FileProvider : on écrit les octets dans
 * le cache, puis on ouvre le sélecteur de partage sur cet URI.
 */
fun partagerFichier(
    context: Context,
    nomFichier: String,
    octets: ByteArray,
    typeMime: String,
) {
    val dossier = File(context.cacheDir, "exports").apply { mkdirs() }
    val fichier = File(dossier, nomFichier)
    // Exporting the same name again overwrites the previous file.
    fichier.writeBytes(octets)
    // The authority must match a FileProvider declared for this package that exposes this cache
    // folder. Otherwise getUriForFile throws.
    val uri = FileProvider.getUriForFile(
        context, "${context.packageName}.fichiers", fichier
    )
    val envoi = Intent(Intent.ACTION_SEND).apply {
        type = typeMime
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, nomFichier)
        // Without this grant the receiving app cannot open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(envoi, "Envoyer $nomFichier"))
}

/**
 * Partage un script MikroTik (.rsc) d'une zone : le nom du fichier est tiré du
 * nom de la zone, réduit aux minuscules, chiffres et tirets.
 */
fun partagerScript(
    context: Context,
    nomZone: String,
    script: String,
) {
    val dossier = File(context.cacheDir, "scripts").apply { mkdirs() }
    // "Zone Nord 2" becomes "zone-nord-2.rsc", and accented letters turn into dashes. A name with
    // no ASCII letter or digit falls back to "zone.rsc".
    val nomFichier = (nomZone.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
        .ifEmpty { "zone" }) + ".rsc"
    val fichier = File(dossier, nomFichier)
    // writeText encodes in UTF-8.
    fichier.writeText(script)
    val uri = FileProvider.getUriForFile(
        context, "${context.packageName}.fichiers", fichier
    )
    val envoi = Intent(Intent.ACTION_SEND).apply {
        type = "application/octet-stream"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, "Script MikroTik - $nomZone")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(envoi, "Envoyer le script $nomFichier"))
}
