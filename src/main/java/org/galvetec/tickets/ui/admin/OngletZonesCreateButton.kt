/*
 * Creates a zone from the dialog's typed name when the user clicks the button, inside a coroutine
 * on the given scope. On success it closes the dialog, stores the new zone's name with its
 * returned script, and reloads the zone list through the loader. On failure it shows a message.
 * Because every value is a shared MutableState, each write here triggers recomposition in the
 * owning screen, and creationEnCours blocks a second submission while a request runs.
 */
package org.galvetec.tickets.ui.admin

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Zone
import org.galvetec.tickets.ui.Chargeur
import org.galvetec.tickets.ui.message
import org.galvetec.tickets.ui.theme.Neon

/**
 * Bouton « Créer » du dialogue d'ajout de zone : appelle `api.creerZone(...)` avec le nom saisi.
 * L'état (`nouveauNom`, `creationEnCours`, `ajoutOuvert`, `scriptCree`) reste dans [OngletZones] ;
 * ce bouton lit et écrit les `MutableState` en place.
 */
internal class OngletZonesCreateButton(
    private val scope: CoroutineScope,
    private val api: Api,
    private val chargeur: Chargeur<List<Zone>>,
    private val context: Context,
    private val nouveauNom: MutableState<String>,
    private val creationEnCours: MutableState<Boolean>,
    private val ajoutOuvert: MutableState<Boolean>,
    private val scriptCree: MutableState<Pair<String, String>?>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                scope.launch {
                    // Set before the call so the enabled condition below turns false at once and
                    // the label switches, stopping double clicks.
                    creationEnCours.value = true
                    try {
                        // The name is trimmed, so "  Nord " is sent as "Nord". A blank name never
                        // gets here because the button is disabled.
                        val (zone, script) = api.creerZone(nouveauNom.value.trim())
                        ajoutOuvert.value = false
                        scriptCree.value = zone.nom to script
                        // The list refresh runs after the dialog is closed, so an error thrown
                        // here shows a message even though the zone was created.
                        chargeur.rafraichir()
                    } catch (e: CancellationException) {
                        // On laisse la coroutine s'interrompre proprement.
                        throw e
                    } catch (e: Exception) {
                        // On failure the dialog stays open and the typed name is kept, so the user
                        // can retry.
                        message(context, e.message ?: "Création impossible")
                    } finally {
                        // Runs on success, failure and cancellation alike, so the button always
                        // becomes usable again.
                        creationEnCours.value = false
                    }
                }
            },
            enabled = nouveauNom.value.isNotBlank() && !creationEnCours.value,
        ) {
            Text(
                if (creationEnCours.value) "Création…" else "Créer",
                color = Neon.cyan,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
