/*
 * Handles one press on the microphone button. It either finishes a locked recording, sends typed
 * text, or runs a hold-to-record session until release, lock or cancel. The Compose states passed
 * in are shared with terminerVocal and envoyerTexte, which do the sending and reset the UI.
 * Permission and recorder start must both succeed before micro becomes Enregistre.
 */
package org.galvetec.tickets.ui.commun

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope

import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Message
import org.galvetec.tickets.push.Sons
import org.galvetec.tickets.ui.message

// Geste du bouton micro : en mode verrouille, un tap envoie le vocal ; avec du texte saisi, le tap envoie le texte.
// Sinon l'appui demarre l'enregistrement : relacher envoie, glisser vers le haut verrouille, glisser a gauche annule.
internal suspend fun AwaitPointerEventScope.detecterGesteVocal(
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    enregistreur: Enregistreur,
    haptique: HapticFeedback,
    seuilVerrouPx: Float,
    seuilAnnulationPx: Float,
    texte: MutableState<String>,
    micro: MutableState<Micro>,
    niveaux: SnapshotStateList<Float>,
    pauseVocal: MutableState<Boolean>,
    glisseX: MutableFloatState,
    glisseY: MutableFloatState,
    enReponseA: MutableState<Message?>,
    api: Api,
    vendeurId: Int?,
    scope: CoroutineScope,
    envoiEnCours: MutableState<Boolean>,
    messages: SnapshotStateList<Message>,
) {
    // Stays "envoyer" unless a threshold is crossed, so releasing the finger or losing the pointer
    // sends the recording.
    var action = "envoyer"
    val premier = awaitFirstDown()
    // Requires Repos so that text typed during a recording cannot turn this press into a text
    // send.
    val envoiTexte = texte.value.isNotBlank() && micro.value == Micro.Repos
    // Checked before text so that a tap while locked always ends and sends the recording, even if
    // text is present.
    if (micro.value == Micro.Verrouille) {
        terminerVocal(niveaux, enregistreur, context, micro, pauseVocal, glisseX, glisseY, enReponseA, api, vendeurId, scope, envoiEnCours, messages, envoyer = true)
        return
    }
    if (envoiTexte) {
        // A press during an in-flight send is swallowed rather than sending twice.
        if (!envoiEnCours.value) envoyerTexte(enReponseA, texte, api, vendeurId, scope, context, envoiEnCours, messages, texte.value)
        return
    }

    // This press only requests the permission and records nothing, so the user must press again
    // once it is granted.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        permission.launch(Manifest.permission.RECORD_AUDIO)
        return
    }

    // On failure no state has changed yet, so returning without calling terminerVocal is enough.
    if (!enregistreur.demarrer()) {
        message(context, "Micro indisponible")
        return
    }

    haptique.performHapticFeedback(HapticFeedbackType.LongPress)
    Sons.debut()
    micro.value = Micro.Enregistre
    while (true) {
        // Only the pointer from the first down is followed. If it disappears, this yields null and
        // is treated like a release.
        val evenement = awaitPointerEvent().changes.firstOrNull { it.id == premier.id }
        if (evenement == null || !evenement.pressed) break
        // Offsets are negative upward and leftward; a finger moving from y=500 to y=380 gives
        // glisseY = -120, which locks if seuilVerrouPx is 100.
        glisseX.floatValue = evenement.position.x - premier.position.x
        glisseY.floatValue = evenement.position.y - premier.position.y
        evenement.consume()
            // Lock is tested before cancel, so one event that passes both thresholds locks.
            if (glisseY.floatValue < -seuilVerrouPx) {
                action = "verrouiller"
                break
            }
            if (glisseX.floatValue < -seuilAnnulationPx) {
                action = "annuler"
                break
            }
    }

    // Locking keeps the recorder running and zeroes the offsets; the next tap takes the Verrouille
    // branch.
    if (action == "verrouiller") {
        haptique.performHapticFeedback(HapticFeedbackType.LongPress)
        micro.value = Micro.Verrouille
        glisseX.floatValue = 0f
        glisseY.floatValue = 0f
    } else if (action == "annuler") {
        haptique.performHapticFeedback(HapticFeedbackType.LongPress)
        terminerVocal(niveaux, enregistreur, context, micro, pauseVocal, glisseX, glisseY, enReponseA, api, vendeurId, scope, envoiEnCours, messages, envoyer = false)
    } else {
        terminerVocal(niveaux, enregistreur, context, micro, pauseVocal, glisseX, glisseY, enReponseA, api, vendeurId, scope, envoiEnCours, messages, envoyer = true)
    }
}
