/*
 * Runs the message thread between the admin and one vendor. EcranConversation holds all screen
 * state, chiefly a snapshot list of messages kept in ascending id order by placer. Two sources
 * feed that list: a fetch every RELEVE_MS, merged by fusionner, which also advances the apres
 * cursor, and every successful send, which places the message the server returns. Each send goes
 * through lancerEnvoi, which sets envoiEnCours for its duration so the screen shows a spinner and
 * the photo dialog disables its buttons. A voice note moves micro from Repos to Enregistre,
 * optionally to Verrouille, and back. terminerVocal then sends it with a waveform string built by
 * onde and read back by lireOnde for display in the bubbles.
 */
package org.galvetec.tickets.ui.commun

import android.content.Context
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Fil
import org.galvetec.tickets.data.Message
import org.galvetec.tickets.data.Session
import org.galvetec.tickets.ui.AvecDonnees
import org.galvetec.tickets.ui.ChampTexte
import org.galvetec.tickets.ui.EnTete
import org.galvetec.tickets.ui.Etat
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.Navigateur
import org.galvetec.tickets.ui.Point
import org.galvetec.tickets.ui.Vide
import org.galvetec.tickets.ui.couleursChamp
import org.galvetec.tickets.ui.dateCourte
import org.galvetec.tickets.ui.ilYa
import org.galvetec.tickets.ui.message
import org.galvetec.tickets.ui.rememberChargeur
import org.galvetec.tickets.ui.theme.Neon

/** Intervalle de relevé du fil pendant que la conversation est ouverte. */
private const val RELEVE_MS = 3_000L

/** Nombre de barres gardées dans l'onde d'un vocal. */
private const val BARRES_ONDE = 40

/**
 * Conversation admin ↔ vendeur. [vendeurId] null : le vendeur dans son propre fil avec l'admin.
 * Le fil est relevé en continu ; on y envoie du texte, des vocaux et des photos, on répond à un
 * message (appui long) et on supprime les siens.
 */
@Composable
fun EcranConversation(api: Api, session: Session, nav: Navigateur, vendeurId: Int?, nom: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptique = LocalHapticFeedback.current
    val densite = LocalDensity.current
    // Rôle de l'utilisateur, comparé à Message.de ("admin" ou "vendeur").
    val moi = session.role.orEmpty()

    // This list stays sorted by id through placer. Both the periodic fetch and each send write
    // into it, and the list content reads it.
    val messages = remember { mutableStateListOf<Message>() }
    val liste = rememberLazyListState()
    val texte = remember { mutableStateOf("") }
    // This is the message being answered. Its id goes with the next text, voice or photo send, and
    // it is cleared only when that send succeeds.
    val reponseA = remember { mutableStateOf<Message?>(null) }
    // When set, this opens the delete confirmation dialog at the bottom of the screen.
    val aSupprimer = remember { mutableStateOf<Message?>(null) }
    // This holds the id of the photo shown full screen. Null closes the dialog.
    val photoPleinEcran = remember { mutableStateOf<Int?>(null) }
    val micro = remember { mutableStateOf(Micro.Repos) }
    // Levels are sampled every 100 ms while recording. terminerVocal reads them into a waveform
    // and then clears them.
    val niveaux = remember { mutableStateListOf<Float>() }
    val pauseVocal = remember { mutableStateOf(false) }
    // These hold the drag offsets of the recording gesture. terminerVocal resets them to 0, and
    // BarreEnregistrement fades its cancel hint from the horizontal one.
    val glisseX = remember { mutableFloatStateOf(0f) }
    val glisseY = remember { mutableFloatStateOf(0f) }
    // Only the sampling loop below updates the recording duration.
    val dureeMs = remember { mutableLongStateOf(0L) }
    // This is true while a send runs. envoyerTexte ignores new text while it is set, and the photo
    // dialog locks its buttons.
    val envoiEnCours = remember { mutableStateOf(false) }
    // This is the caption of the pending photo. It is emptied whenever the photo dialog closes.
    val legende = remember { mutableStateOf("") }
    // JPEG prêt à partir, en attente de sa légende.
    var photo by remember { mutableStateOf<ByteArray?>(null) }

    // The player and the recorder are created once per screen.
    val lecteur = remember { Lecteur(ctx, api) }
    val enregistreur = remember { Enregistreur(ctx) }
    // Each effect's result comes from ArretLecteur or ArretEnregistreur, so that result's dispose
    // runs when the screen leaves composition.
    DisposableEffect(lecteur) { ArretLecteur(lecteur) }
    DisposableEffect(enregistreur) { ArretEnregistreur(enregistreur) }

    // Accordée, le micro sert au prochain appui ; refusée, on le dit.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { accordee ->
        message(ctx, if (accordee) "Maintenez le micro pour enregistrer" else "Micro refusé : pas de message vocal")
    }
    // A chosen photo's bytes go into photo, which opens the caption dialog further down.
    val choixPhoto = rememberChoixPhoto { photo = it }

    // Relevé du fil : apres est le plus grand id reçu du serveur (pas celui d'un envoi, pour ne pas
    // sauter un message de l'autre arrivé entre-temps).
    val apres = remember(vendeurId) { mutableIntStateOf(0) }
    // The loader is keyed on vendeurId and the interval. Each run asks for messages after apres,
    // merges them, and moves apres forward. For example, the first run asks after 0 and gets the
    // whole thread. If the highest id is 42, the next run asks after 42.
    val releve = rememberChargeur(vendeurId, RELEVE_MS) {
        api.fil(vendeurId, apres.intValue).also { apres.intValue = fusionner(messages, it, moi, apres.intValue) }
    }
    // Null tant que le fil n'a jamais été chargé.
    val contact = (releve.etat as? Etat.Ok)?.valeur?.contact
    // Le fil vient d'être lu : les compteurs suivent sans attendre leur relevé.
    LaunchedEffect(contact != null) {
        // The effect's key only changes from false to true once the thread first loads, so
        // counters are fetched once. On failure the old counters are kept. Cancellation is
        // rethrown so the coroutine still stops when the screen leaves.
        if (contact != null) nav.compteurs = try { api.compteurs(actif = true) } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { nav.compteurs }
    }
    // Un nouveau dernier message (reçu ou envoyé) ramène la liste en bas.
    val dernier = messages.lastOrNull()?.id
    // The effect is keyed on the last id, so it scrolls only when a higher id arrives. An older
    // message inserted in the middle, or a message replaced after deletion, leaves the key
    // unchanged.
    LaunchedEffect(dernier) {
        if (messages.isNotEmpty()) liste.scrollToItem(messages.lastIndex)
    }
    // Niveaux et durée de l'enregistrement en cours (rien n'est pris pendant la pause).
    LaunchedEffect(micro.value) {
        // The effect restarts on every micro change. Moving from Enregistre to Verrouille cancels
        // the old loop and starts a new one that keeps sampling, and moving to Repos ends it. At
        // one sample per 100 ms, a 10 s recording gives about 100 levels.
        while (micro.value != Micro.Repos) {
            // No level is taken while paused, so the waveform has no flat stretch for the pause.
            // The duration is still read on every pass.
            if (!enregistreur.enPause) niveaux.add(enregistreur.niveau())
            dureeMs.longValue = enregistreur.dureeMs()
            delay(100L)
        }
    }

    // The list content is rebuilt only when moi or nom changes. The other arguments are state
    // holders or remembered objects, so the content reads their current values through them.
    val contenu = remember(moi, nom) {
        ListeMessagesContenu(messages, moi, nom, lecteur, api, haptique, scope, liste, photoPleinEcran, reponseA, aSupprimer)
    }
    Column(Modifier.fillMaxSize()) {
        // The subtitle and the coloured dot appear only once the first fetch has returned a
        // contact.
        EnTete(nom, contact?.let { presence(it.enLigne, it.vuLe) }, onRetour = { nav.retour() }) {
            if (contact != null) Point(if (contact.enLigne) Neon.vert else Neon.muet, 10.dp)
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(
                Modifier.fillMaxSize(),
                state = liste,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = contenu,
            )
            // The empty notice is drawn over the list inside AvecDonnees, and only while the
            // merged list holds nothing.
            AvecDonnees(releve) { if (messages.isEmpty()) Vide("Aucun message. Écrivez le premier !") }
        }
        // The author shows as "Vous" when the quoted message's sender role equals this user's
        // role.
        reponseA.value?.let { r ->
            BarreReponse(r, if (r.de == moi) "Vous" else nom) { reponseA.value = null }
        }
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, end = 10.dp, top = 6.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The input row's content depends on the recording state.
            when (micro.value) {
                Micro.Repos -> {
                    IconButton(onClick = choixPhoto) {
                        Icon(Icons.Rounded.Image, "Joindre une photo", tint = Neon.cyan)
                    }
                    // The send action is built with the current text on each recomposition.
                    ChampMessage(
                        texte,
                        EnvoyerTexteAction(texte.value, reponseA, texte, api, vendeurId, scope, ctx, envoiEnCours, messages),
                        Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                }
                // While a press is held, the cancel threshold is passed in pixels so the bar can
                // compare it with glisseX.
                Micro.Enregistre -> BarreEnregistrement(dureeMs, glisseX, with(densite) { SEUIL_ANNULATION.toPx() }, Modifier.weight(1f))
                // Delete and send receive the same arguments and differ only in the action. The
                // pause toggle re-reads enregistreur.enPause, so the icon follows the recorder's
                // real state instead of a flipped flag.
                Micro.Verrouille -> BarreVerrouillee(
                    dureeMs, niveaux, pauseVocal.value,
                    supprimer = SupprimerVocalAction(niveaux, enregistreur, ctx, micro, pauseVocal, glisseX, glisseY, reponseA, api, vendeurId, scope, envoiEnCours, messages),
                    basculerPause = {
                        if (pauseVocal.value) enregistreur.reprendre() else enregistreur.pause()
                        pauseVocal.value = enregistreur.enPause
                    },
                    envoyer = EnvoyerVocalAction(niveaux, enregistreur, ctx, micro, pauseVocal, glisseX, glisseY, reponseA, api, vendeurId, scope, envoiEnCours, messages),
                    modifier = Modifier.weight(1f),
                )
            }
            // En mode verrouillé, la barre porte son propre bouton d'envoi à cette place.
            if (micro.value != Micro.Verrouille) {
                // The send icon replaces the mic only when there is non-blank text at rest.
                val avecTexte = texte.value.isNotBlank() && micro.value == Micro.Repos
                // Both thresholds are converted with the current density. They are pointerInput
                // keys, so the detector restarts when they change.
                val seuilVerrouPx = with(densite) { SEUIL_VERROU.toPx() }
                val seuilAnnulationPx = with(densite) { SEUIL_ANNULATION.toPx() }
                Box(
                    Modifier
                        .size(52.dp)
                        .clip(CircleShape)
                        .background(if (micro.value == Micro.Enregistre) Neon.rouge else Neon.cyan)
                        .pointerInput(vendeurId, seuilVerrouPx, seuilAnnulationPx) {
                            // awaitEachGesture handles one press at a time and starts over after
                            // each release. Starting, locking, cancelling and sending a recording
                            // all happen inside detecterGesteVocal.
                            awaitEachGesture {
                                detecterGesteVocal(
                                    ctx, permission, enregistreur, haptique, seuilVerrouPx, seuilAnnulationPx,
                                    texte, micro, niveaux, pauseVocal, glisseX, glisseY, reponseA, api, vendeurId,
                                    scope, envoiEnCours, messages,
                                )
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The spinner takes priority over both icons while any send is running.
                    if (envoiEnCours.value) CircularProgressIndicator(color = Neon.surCyan, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                    else if (avecTexte) Icon(Icons.AutoMirrored.Rounded.Send, "Envoyer", tint = Neon.surCyan)
                    else Icon(Icons.Rounded.Mic, "Maintenir pour enregistrer", tint = Neon.surCyan)
                }
            }
        }
    }

    // Suppression d'un de mes messages, après confirmation.
    aSupprimer.value?.let { m ->
        AlertDialog(
            onDismissRequest = { aSupprimer.value = null },
            confirmButton = {
                TextButton(onClick = {
                    aSupprimer.value = null
                    scope.launch { supprimerMessage(api, m, messages, ctx) }
                }) { Text("Supprimer", color = Neon.rouge) }
            },
            dismissButton = { TextButton(onClick = { aSupprimer.value = null }) { Text("Annuler") } },
            title = { Text("Supprimer ce message ?") },
            text = { Text("Il sera remplacé par « Message supprimé » des deux côtés.") },
            containerColor = Neon.dialogue, titleContentColor = Neon.texte, textContentColor = Neon.doux,
        )
    }

    // Photo choisie : légende facultative, puis envoi.
    photo?.let { octets ->
        val apercu by produceState<ImageBitmap?>(null, octets) {
            // The bytes are decoded off the main thread. A null result only hides the preview, and
            // the photo can still be sent.
            value = withContext(Dispatchers.IO) { BitmapFactory.decodeByteArray(octets, 0, octets.size)?.asImageBitmap() }
        }
        // Setting photo to null removes this dialog on the next composition.
        val fermer = { photo = null; legende.value = "" }
        // Dismissal is ignored while sending, so the dialog cannot close in the middle of an
        // upload.
        AlertDialog(
            onDismissRequest = { if (!envoiEnCours.value) fermer() },
            confirmButton = {
                TextButton(enabled = !envoiEnCours.value, onClick = {
                    lancerEnvoi(scope, ctx, envoiEnCours) {
                        // The reply id is read when Envoyer is tapped. The caption state itself is
                        // handed to envoyerPhotoMessage.
                        placer(messages, envoyerPhotoMessage(api, vendeurId, octets, legende, reponseA.value?.id))
                        reponseA.value = null
                        // The dialog closes only after a successful send. On failure lancerEnvoi
                        // shows the error and the dialog stays open with its caption for another
                        // try.
                        fermer()
                    }
                }) { Text("Envoyer") }
            },
            dismissButton = { TextButton(enabled = !envoiEnCours.value, onClick = fermer) { Text("Annuler") } },
            title = { Text("Envoyer la photo") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    apercu?.let {
                        // The preview is limited to 260 dp in height and scaled to fit without
                        // cropping.
                        Image(it, "Photo à envoyer", Modifier.fillMaxWidth().heightIn(max = 260.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Fit)
                    }
                    ChampTexte(legende.value, { legende.value = it }, "Légende (facultative)")
                }
            },
            containerColor = Neon.dialogue, titleContentColor = Neon.texte, textContentColor = Neon.doux,
        )
    }

    // Photo en plein écran : un appui ou retour la ferme.
    photoPleinEcran.value?.let { id ->
        Dialog(onDismissRequest = { photoPleinEcran.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // A tap anywhere on the black backdrop closes the view, as does the back action
            // through onDismissRequest.
            Box(
                Modifier.fillMaxSize().background(Color.Black).clickable { photoPleinEcran.value = null },
                contentAlignment = Alignment.Center,
            ) {
                // The size argument here is 1600, against 400 for the thumbnail in the bubble.
                // Because produceState is keyed on id and size, the two load separately.
                when (val image = photoDuMessage(id, 1600, api)) {
                    is Etat.Ok -> Image(image.valeur, "Photo en plein écran", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    is Etat.Erreur -> Libelle(image.message, couleur = Neon.rouge)
                    Etat.EnCours -> CircularProgressIndicator(color = Neon.cyan)
                }
            }
        }
    }
}

/** Glissement vers le haut qui verrouille l'enregistrement, vers la gauche qui l'annule. */
private val SEUIL_VERROU = 80.dp
/**
 * Both thresholds are in dp and converted to pixels where the gesture is set up.
 */
private val SEUIL_ANNULATION = 110.dp

/** Présence d'un contact (en-tête du fil, liste des conversations) : « En ligne », ou depuis quand il a été vu. */
internal fun presence(enLigne: Boolean, vuLe: String?): String = when {
    // Being online takes precedence over a last-seen time.
    enLigne -> "En ligne"
    vuLe != null -> "Vu ${ilYa(vuLe)}"
    else -> "Hors ligne"
}

/** Range [m] à sa place dans le fil (ordre des id), ou remplace le message de même id. */
internal fun placer(messages: SnapshotStateList<Message>, m: Message) {
    // A message with an id already in the list replaces the old one, so a sent message returned
    // again by a later fetch is not duplicated.
    val i = messages.indexOfFirst { it.id == m.id }
    if (i >= 0) {
        messages[i] = m
        return
    }
    // This insert assumes the list is already sorted by id. For example, with ids [3, 7, 9],
    // placing 8 finds 9 at index 2 and gives [3, 7, 8, 9], while 12 finds nothing larger and is
    // appended.
    val suivant = messages.indexOfFirst { it.id > m.id }
    if (suivant < 0) messages.add(m) else messages.add(suivant, m)
}

/**
 * Applique un relevé du fil : ses messages, les suppressions (même de messages plus anciens que
 * apres) et la lecture de mes messages jusqu'à luJusqua. Retourne le curseur apres suivant : le
 * plus grand id reçu.
 */
internal fun fusionner(messages: SnapshotStateList<Message>, fil: Fil, moi: String, apres: Int): Int {
    fil.messages.forEach { placer(messages, it) }
    // Every message in the list is scanned, not only the new ones, because deletions and read
    // marks can concern older messages.
    for (i in messages.indices) {
        val m = messages[i]
        // A deleted message keeps its id and position, but its type becomes "supprime" and its
        // text is emptied. Messages already marked deleted are left alone, and the else branch
        // means a message turned into a deletion is not also marked read in the same pass.
        if (m.id in fil.supprimes && !m.supprime) messages[i] = m.copy(type = "supprime", texte = "")
        else if (m.de == moi && m.id <= fil.luJusqua && !m.lu) messages[i] = m.copy(lu = true)
    }
    // An empty fetch keeps the cursor. For example, with apres 42 and fetched ids 43 and 45, the
    // result is 45.
    return maxOf(apres, fil.messages.maxOfOrNull { it.id } ?: apres)
}

/**
 * Envoie [contenu] (sans ses espaces de bord) en réponse au message choisi. Un texte vide, ou un
 * envoi déjà en cours, n'envoie rien. Réussi, le champ et la réponse sont vidés.
 */
internal fun envoyerTexte(
    enReponseA: MutableState<Message?>,
    texte: MutableState<String>,
    api: Api,
    vendeurId: Int?,
    scope: CoroutineScope,
    context: Context,
    envoiEnCours: MutableState<Boolean>,
    messages: SnapshotStateList<Message>,
    contenu: String,
) {
    // A blank text, or a tap during a running send, does nothing and leaves the field as it is.
    if (contenu.isBlank() || envoiEnCours.value) return
    // The reply is captured before launching, so closing the reply bar during the call does not
    // change what is sent.
    val reponse = enReponseA.value
    lancerEnvoi(scope, context, envoiEnCours) {
        // The server's returned message is placed at once, without waiting for the next fetch.
        placer(messages, api.envoyerTexte(vendeurId, contenu.trim(), reponseA = reponse?.id))
        // The field and the reply are cleared only after a successful send, so on failure the text
        // stays for another try.
        texte.value = ""
        enReponseA.value = null
    }
}

/**
 * Lance un envoi dans [scope] : [envoiEnCours] le temps de l'appel, un échec dit en message, puis
 * [fin] dans tous les cas.
 */
internal fun lancerEnvoi(
    scope: CoroutineScope,
    context: Context,
    envoiEnCours: MutableState<Boolean>,
    fin: () -> Unit = {},
    envoi: suspend () -> Unit,
) {
    // The flag is set before the coroutine starts, so a second tap in the same frame already sees
    // a send in progress.
    envoiEnCours.value = true
    scope.launch {
        try {
            envoi()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message(context, e.message ?: "Envoi impossible")
        } finally {
            envoiEnCours.value = false
            // fin runs after the flag is reset, on success, error and cancellation alike.
            // terminerVocal uses it to delete the recording file.
            fin()
        }
    }
}

/**
 * Termine l'enregistrement : [envoyer] faux l'annule ; vrai l'arrête et l'envoie avec sa durée et
 * son onde. Moins d'une seconde (un simple appui) n'envoie rien. Le micro revient au repos.
 */
internal fun terminerVocal(
    niveaux: SnapshotStateList<Float>,
    enregistreur: Enregistreur,
    context: Context,
    micro: MutableState<Micro>,
    pauseVocal: MutableState<Boolean>,
    glisseX: MutableFloatState,
    glisseY: MutableFloatState,
    enReponseA: MutableState<Message?>,
    api: Api,
    vendeurId: Int?,
    scope: CoroutineScope,
    envoiEnCours: MutableState<Boolean>,
    messages: SnapshotStateList<Message>,
    envoyer: Boolean,
) {
    // The waveform is computed before niveaux is cleared just below.
    val forme = onde(niveaux)
    // The UI goes back to rest before any outcome, so even a failed stop leaves the mic ready for
    // a new press.
    micro.value = Micro.Repos
    pauseVocal.value = false
    glisseX.floatValue = 0f
    glisseY.floatValue = 0f
    niveaux.clear()
    if (!envoyer) {
        enregistreur.annuler()
        return
    }
    // arreter returns the file, which may be null, and its length in whole seconds.
    val (fichier, secondes) = enregistreur.arreter()
    if (fichier == null) {
        message(context, "Enregistrement impossible")
        return
    }
    // A press shorter than one second is treated as a tap. The file is deleted and the user is
    // told to hold the button.
    if (secondes < 1) {
        fichier.delete()
        message(context, "Maintenez le micro pour enregistrer")
        return
    }
    val reponse = enReponseA.value
    // The temporary file is deleted through fin whether the upload succeeds or fails.
    lancerEnvoi(scope, context, envoiEnCours, fin = { fichier.delete() }) {
        placer(messages, api.envoyerVocal(vendeurId, fichier, secondes, reponse?.id, forme))
        enReponseA.value = null
    }
}

/**
 * Onde d'un vocal pour le serveur : au plus [BARRES_ONDE] niveaux de 0 à 100 séparés par des
 * virgules (« 12,40,88 »), chacun le plus fort de sa tranche de l'enregistrement. Relue par
 * [lireOnde].
 */
internal fun onde(niveaux: List<Float>): String {
    if (niveaux.isEmpty()) return ""
    // There are never more than BARRES_ONDE bars, and each level gets its own bar when there are
    // fewer levels than that.
    val n = minOf(BARRES_ONDE, niveaux.size)
    // Slice i covers i·size/n up to (i+1)·size/n, and no slice is empty because size ≥ n. For
    // example, with 100 levels and 40 bars, bar 0 covers 0–2, bar 1 covers 2–5 and bar 39 covers
    // 97–100. Each slice's peak is scaled to 0–100, so 0.123 becomes 12.
    return (0 until n).joinToString(",") { i ->
        val tranche = niveaux.subList(i * niveaux.size / n, (i + 1) * niveaux.size / n)
        (tranche.max() * 100).roundToInt().coerceIn(0, 100).toString()
    }
}

/** Niveaux (0 à 1) d'une onde écrite par [onde] ; vide si elle est absente ou illisible. */
internal fun lireOnde(onde: String): List<Float> =
    onde.split(',').mapNotNull { it.trim().toIntOrNull() }.map { it.coerceIn(0, 100) / 100f }

/** Durée d'un vocal : 75 → « 1:15 ». */
internal fun minutes(secondes: Int) = "${secondes / 60}:${(secondes % 60).toString().padStart(2, '0')}"

/**
 * Bulle d'un message : à droite les miens, à gauche ceux de [nom]. Appui long : répondre ; la
 * citation mène au message cité ; la vignette d'une photo l'ouvre en plein écran.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Bulle(
    m: Message,
    moi: Boolean,
    nom: String,
    lecteur: Lecteur,
    api: Api,
    surRepondre: () -> Unit,
    surSupprimer: () -> Unit,
    surCitation: (Int) -> Unit,
    surPhoto: () -> Unit,
) {
    // The alert type takes the amber colour even on the user's own messages.
    val alerte = m.type == "alerte"
    val couleur = when {
        alerte -> Neon.ambre
        moi -> Neon.cyan
        else -> Neon.magenta
    }
    val forme = RoundedCornerShape(16.dp)
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (moi) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The delete button sits just before the bubble, and only on the user's own messages that
        // are not yet deleted.
        if (moi && !m.supprime) {
            IconButton(onClick = surSupprimer, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Rounded.DeleteOutline, "Supprimer", tint = Neon.muet, modifier = Modifier.size(18.dp))
            }
        }
        // The bubble is limited to 290 dp wide. combinedClickable needs an onClick, so a plain tap
        // does nothing and only a long press answers.
        Column(
            Modifier
                .widthIn(max = 290.dp)
                .clip(forme)
                .background(couleur.copy(alpha = if (moi) 0.16f else 0.10f))
                .border(1.dp, couleur.copy(alpha = 0.45f), forme)
                .combinedClickable(onClick = {}, onLongClick = surRepondre)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (alerte) Libelle("⚠ Alerte", couleur = Neon.ambre)
            if (m.diffusion) Libelle("Message à tous", couleur = Neon.doux, taille = 11.sp)
            val r = m.reponse
            // A deleted message hides its quote.
            if (r != null && !m.supprime) {
                // La citation est de moi si elle a le même auteur qu'un message à moi, ou un autre
                // auteur qu'un message de l'autre.
                val citeMoi = (r.de == m.de) == moi
                Column(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White.copy(alpha = 0.06f))
                        .clickable { surCitation(r.id) }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    Libelle(if (citeMoi) "Vous" else nom, couleur = couleur, taille = 11.sp)
                    Text(r.apercu, color = Neon.doux, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            when {
                m.supprime -> Text(m.apercu, color = Neon.muet, fontSize = 14.sp, fontStyle = FontStyle.Italic)
                m.photo -> {
                    Box(
                        Modifier.size(220.dp, 165.dp).clip(RoundedCornerShape(12.dp))
                            .background(Color.Black.copy(alpha = 0.3f)).clickable(onClick = surPhoto),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The thumbnail is requested at size 400 and cropped to fill the 220×165
                        // box.
                        when (val image = photoDuMessage(m.id, 400, api)) {
                            is Etat.Ok -> Image(image.valeur, "Photo", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            is Etat.Erreur -> Libelle(image.message)
                            Etat.EnCours -> CircularProgressIndicator(color = couleur, strokeWidth = 2.dp, modifier = Modifier.size(22.dp))
                        }
                    }
                    if (m.texte.isNotBlank()) Text(m.texte, color = Neon.texte, fontSize = 15.sp)
                }
                m.vocal -> LigneVocal(m, lecteur, couleur)
                else -> Text(m.texte, color = Neon.texte, fontSize = 15.sp)
            }
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                Libelle(dateCourte(m.creeLe), taille = 10.sp)
                if (moi && !m.supprime) {
                    Spacer(Modifier.width(6.dp))
                    // The ticks appear only on the user's own live messages. A double tick in cyan
                    // means fusionner has marked the message read.
                    Text(if (m.lu) "✓✓" else "✓", color = if (m.lu) Neon.cyan else Neon.muet, fontSize = 11.sp)
                }
            }
        }
    }
}

/** Lecture d'un vocal : bouton écouter / arrêter, onde avec la part jouée, durée. */
@Composable
private fun LigneVocal(m: Message, lecteur: Lecteur, couleur: Color) {
    // Only the message whose id matches the player's current one counts as playing.
    val joue = lecteur.enCours == m.id
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(38.dp).clip(CircleShape).background(couleur.copy(alpha = 0.2f)).clickable { lecteur.basculer(m.id) },
            contentAlignment = Alignment.Center,
        ) {
            // While this message's audio is downloading, a spinner replaces the play button.
            if (lecteur.telechargement == m.id) CircularProgressIndicator(color = couleur, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
            else Icon(if (joue) Icons.Rounded.Stop else Icons.Rounded.PlayArrow, if (joue) "Arrêter" else "Écouter", tint = couleur)
        }
        Spacer(Modifier.width(8.dp))
        // Only the playing message receives the progress. Every other message gets 0, so all its
        // bars are faded.
        Onde(lireOnde(m.onde), if (joue) lecteur.progression else 0f, couleur, Modifier.width(130.dp).height(28.dp))
        Spacer(Modifier.width(8.dp))
        Libelle(minutes(m.duree), couleur = Neon.doux)
    }
}

/** Barres d'une onde (niveaux de 0 à 1) ; la part déjà jouée en pleine couleur. */
@Composable
private fun Onde(niveaux: List<Float>, progression: Float, couleur: Color, modifier: Modifier) {
    Canvas(modifier) {
        // An empty waveform falls back to 24 low bars at 0.15, so a voice note without one still
        // shows a shape.
        val barres = niveaux.ifEmpty { List(24) { 0.15f } }
        val pas = size.width / barres.size
        barres.forEachIndexed { i, v ->
            val h = size.height * v.coerceIn(0.1f, 1f)
            val x = pas * (i + 0.5f)
            // A bar is fully coloured once its centre fraction is at or below the progress. For
            // example, with 40 bars at progress 0.5, bar 19 (19.5/40 = 0.4875) is coloured and bar
            // 20 (0.5125) is faded. The stroke is 60% of the bar's slot width, capped at 4 dp.
            drawLine(
                if ((i + 0.5f) / barres.size <= progression) couleur else couleur.copy(alpha = 0.35f),
                Offset(x, (size.height - h) / 2), Offset(x, (size.height + h) / 2),
                strokeWidth = (pas * 0.6f).coerceAtMost(4.dp.toPx()), cap = StrokeCap.Round,
            )
        }
    }
}

/** Photo d'un message, chargée (et gardée en cache) hors de la composition. */
@Composable
private fun photoDuMessage(id: Int, cote: Int, api: Api): Etat<ImageBitmap> {
    val ctx = LocalContext.current
    // The state starts at EnCours and is reloaded whenever id or size changes.
    return produceState<Etat<ImageBitmap>>(Etat.EnCours, id, cote) {
        value = try {
            // A null bitmap from chargerPhoto becomes an "illisible" error. Any other exception
            // shows its message, or a fallback text.
            chargerPhoto(ctx, id, cote, api)?.let { Etat.Ok(it.asImageBitmap()) } ?: Etat.Erreur("Photo illisible")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Etat.Erreur(e.message ?: "Photo indisponible")
        }
    }.value
}

/** Message auquel on répond, au-dessus de la saisie, avec sa croix pour annuler. */
@Composable
private fun BarreReponse(m: Message, auteur: String, annuler: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp).clip(RoundedCornerShape(12.dp))
            .background(Neon.cyan.copy(alpha = 0.08f)).padding(start = 12.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.AutoMirrored.Rounded.Reply, null, tint = Neon.cyan, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Libelle("Réponse à $auteur", couleur = Neon.cyan)
            // The quoted preview is cut to one line here, compared with two lines in the bubble.
            Text(m.apercu, color = Neon.doux, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = annuler) { Icon(Icons.Rounded.Close, "Annuler la réponse", tint = Neon.muet) }
    }
}

/** Champ de saisie du message ; la touche « envoyer » du clavier envoie. */
@Composable
private fun ChampMessage(texte: MutableState<String>, envoyer: () -> Unit, modifier: Modifier) {
    // The field grows to four lines. The keyboard's send key calls envoyer directly, which leaves
    // blank-text and busy checks to the action.
    OutlinedTextField(
        value = texte.value,
        onValueChange = { texte.value = it },
        placeholder = { Text("Message", color = Neon.muet) },
        maxLines = 4,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Send),
        keyboardActions = KeyboardActions(onSend = { envoyer() }),
        shape = RoundedCornerShape(22.dp),
        colors = couleursChamp(),
        textStyle = TextStyle(color = Neon.texte, fontSize = 15.sp),
        modifier = modifier,
    )
}

/** Enregistrement tenu : durée et consignes ; l'annulation pâlit à mesure qu'on glisse. */
@Composable
private fun BarreEnregistrement(dureeMs: MutableLongState, glisseX: MutableFloatState, seuilAnnulationPx: Float, modifier: Modifier) {
    Row(modifier.height(52.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Point(Neon.rouge, 10.dp)
        Spacer(Modifier.width(8.dp))
        // Milliseconds are truncated to whole seconds before formatting, so 75 400 ms shows
        // "1:15".
        Text(minutes((dureeMs.longValue / 1000).toInt()), color = Neon.texte, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // A leftward (negative) drag lowers the hint's opacity in proportion to the cancel
            // threshold. For example, with a 330 px threshold, −165 px gives 0.5, and any drag
            // past −264 px stays at the floor of 0.2.
            val reste = (1f + glisseX.floatValue / seuilAnnulationPx).coerceIn(0.2f, 1f)
            Libelle("‹ Glisser pour annuler", couleur = Neon.doux.copy(alpha = reste))
            Libelle("↑ Glisser vers le haut pour verrouiller", taille = 10.sp)
        }
    }
}

/** Enregistrement verrouillé : supprimer, durée et niveaux, pause / reprise, envoyer. */
@Composable
private fun BarreVerrouillee(
    dureeMs: MutableLongState,
    niveaux: List<Float>,
    enPause: Boolean,
    supprimer: () -> Unit,
    basculerPause: () -> Unit,
    envoyer: () -> Unit,
    modifier: Modifier,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = supprimer) { Icon(Icons.Rounded.DeleteOutline, "Supprimer l’enregistrement", tint = Neon.rouge) }
        Point(if (enPause) Neon.muet else Neon.rouge, 8.dp)
        Spacer(Modifier.width(6.dp))
        Text(minutes((dureeMs.longValue / 1000).toInt()), color = Neon.texte, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        // Only the last 30 levels are drawn, all in full colour since progress is 1. They turn
        // muted while paused.
        Onde(niveaux.takeLast(30), 1f, if (enPause) Neon.muet else Neon.rouge, Modifier.weight(1f).height(28.dp))
        IconButton(onClick = basculerPause) {
            Icon(if (enPause) Icons.Rounded.Mic else Icons.Rounded.Pause, if (enPause) "Reprendre" else "Pause", tint = Neon.cyan)
        }
        // This send button takes the place of the mic button, which is hidden in locked mode.
        Box(
            Modifier.size(52.dp).clip(CircleShape).background(Neon.cyan).clickable(onClick = envoyer),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Rounded.Send, "Envoyer le vocal", tint = Neon.surCyan)
        }
    }
}
