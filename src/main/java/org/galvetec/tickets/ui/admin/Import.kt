/*
 * Imports a PDF of tickets in two stages: it reads the chosen file and shows the preview of the
 * lot, then sends that lot to a selected active vendor. The system document picker feeds the URI
 * to ChargementPdf. ChargementPdf receives the state holders for the read flag, the error, the
 * preview, the bytes and the file name. Once a preview exists, the vendor list and the send button
 * appear. Sending calls envoyerLot with the kept bytes and the chosen vendor. The two busy flags
 * lock each other's buttons, so a file cannot be picked during a send and a lot cannot be sent
 * during a read.
 */
package org.galvetec.tickets.ui.admin

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Apercu
import org.galvetec.tickets.data.Vendeur
import org.galvetec.tickets.ui.AvecDonnees
import org.galvetec.tickets.ui.BoutonNeon
import org.galvetec.tickets.ui.CarteVerre
import org.galvetec.tickets.ui.ChiffreNeon
import org.galvetec.tickets.ui.EnTete
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.Navigateur
import org.galvetec.tickets.ui.TitreSection
import org.galvetec.tickets.ui.fcfa
import org.galvetec.tickets.ui.rememberChargeur
import org.galvetec.tickets.ui.theme.Neon

/** Écran d'import : choix du PDF, aperçu du lot, choix du vendeur puis envoi. */
@Composable
fun EcranImport(api: Api, nav: Navigateur) {
    val contexte = LocalContext.current
    val scope = rememberCoroutineScope()
    // This flag is true while a PDF is being read. It spins the pick button and disables the send
    // button.
    val lecture = remember { mutableStateOf(false) }
    // This flag is true while a lot is being sent. It spins the send button and disables the pick
    // button.
    val envoi = remember { mutableStateOf(false) }
    // Null means there is nothing to show. Any non-null text is shown in red under the pick
    // button.
    val erreur = remember { mutableStateOf<String?>(null) }
    val apercu = remember { mutableStateOf<Apercu?>(null) }
    // These are the raw bytes of the last file read. They are kept so that sending does not need
    // to reopen the URI.
    val octets = remember { mutableStateOf<ByteArray?>(null) }
    val nomFichier = remember { mutableStateOf("") }
    // VendeursChoix updates this holder. Sending stays disabled while it is null.
    val choisi = remember { mutableStateOf<Vendeur?>(null) }
    // Seuls les vendeurs actifs peuvent recevoir un lot.
    val vendeurs = rememberChargeur { api.vendeurs().filter { it.actif } }
    // Sélecteur système ; un retour sans fichier (annulé) ne change rien.
    val choixPdf = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            // A new coroutine starts for each file picked. Picking again replaces the bytes, the
            // name and the preview of the earlier file.
            ChargementPdf(api, lecture, erreur, apercu, contexte, uri, octets, nomFichier).executer()
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        EnTete("Importer un lot", "PDF de tickets", nav::retour)
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The label changes once a file has been read. The MIME array limits the picker to
            // PDFs.
            BoutonNeon(
                if (octets.value == null) "Choisir le PDF" else "Choisir un autre PDF",
                { choixPdf.launch(arrayOf("application/pdf")) },
                icone = Icons.Rounded.UploadFile, actif = !envoi.value, enChargement = lecture.value,
            )
            erreur.value?.let { Libelle(it, couleur = Neon.rouge, taille = 14.sp) }
            // The vendor list and the send button are shown only after a preview exists, so a lot
            // cannot be sent before the file has been read.
            apercu.value?.let { a ->
                CarteApercu(nomFichier.value, a)
                TitreSection("Vendeur")
                AvecDonnees(vendeurs) { liste ->
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { VendeursChoix(liste, choisi) }
                }
                BoutonNeon(
                    "Envoyer le lot",
                    {
                        // Copying both values into locals allows the null check and smart cast.
                        // The coroutine then sends the vendor and bytes that were current at the
                        // tap.
                        val v = choisi.value
                        val o = octets.value
                        if (v != null && o != null) scope.launch {
                            envoyerLot(api, o, v, contexte, nav, envoi, nomFichier, erreur)
                        }
                    },
                    icone = Icons.AutoMirrored.Rounded.Send,
                    actif = choisi.value != null && octets.value != null && !lecture.value,
                    enChargement = envoi.value,
                )
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** Aperçu du PDF lu par le serveur : nombre, valeur, profils, prix et premiers codes. */
@Composable
private fun CarteApercu(nom: String, a: Apercu) {
    CarteVerre(Modifier.fillMaxWidth(), bordure = Neon.cyan.copy(alpha = 0.5f), padding = 14.dp) {
        Libelle(nom)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Libelle("Tickets")
                ChiffreNeon("${a.nombre}", Neon.cyan, 20.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                Libelle("Valeur totale")
                ChiffreNeon(fcfa(a.valeurTotale), Neon.magenta, 20.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        // Each detail line is shown only when its list is not empty. Prices are formatted one by
        // one with fcfa.
        if (a.profils.isNotEmpty()) Text("Profils : ${a.profils.joinToString(", ")}", color = Neon.doux, fontSize = 13.sp)
        if (a.prix.isNotEmpty()) Text("Prix : ${a.prix.joinToString(", ") { fcfa(it) }}", color = Neon.doux, fontSize = 13.sp)
        if (a.premiersCodes.isNotEmpty()) Libelle("Premiers codes : ${a.premiersCodes.joinToString(" · ")}")
    }
}

/** Lit le fichier choisi : ses octets et son nom affiché (OpenableColumns), « lot.pdf » à défaut. */
internal fun lireFichier(context: Context, uri: Uri): Pair<ByteArray, String> {
    val resolver = context.contentResolver
    // The whole file is read into memory, and use closes the stream. If the resolver returns no
    // stream, this throws, so the caller has to handle the exception.
    val octets = resolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IllegalArgumentException("Fichier illisible")
    // A null cursor, an empty cursor or a null name all lead to the fallback below. For example, a
    // picked "mai.pdf" keeps its own name, while a provider without a display name gives
    // "lot.pdf".
    val nom = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    }
    return octets to (nom ?: "lot.pdf")
}
