/*
 * Save button for editing a seller. It sends the trimmed name and phone through the Api, then
 * closes the edit and reloads the seller list. State is shared with the caller: envoi marks a
 * request in flight, which disables the button and changes its label; erreur receives the failure
 * text; aModifier is cleared on success.
 */
package org.galvetec.tickets.ui.admin

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Vendeur
import org.galvetec.tickets.ui.Chargeur
import org.galvetec.tickets.ui.message
import org.galvetec.tickets.ui.theme.Neon

@Composable
fun BoutonEnregistrer(
    vendeur: Vendeur,
    scope: CoroutineScope,
    envoi: MutableState<Boolean>,
    erreur: MutableState<String?>,
    api: Api,
    nom: MutableState<String>,
    tel: MutableState<String>,
    context: Context,
    chargeur: Chargeur<List<Vendeur>>,
    aModifier: MutableState<Vendeur?>
) {
    // Actif seulement si les champs sont remplis et qu'au moins l'un d'eux a changé
    val valide = nom.value.isNotBlank() && tel.value.isNotBlank() && !envoi.value &&
        (nom.value.trim() != vendeur.nom || tel.value.trim() != vendeur.telephone)
    TextButton(
        enabled = valide,
        onClick = {
            scope.launch {
                // Setting envoi first makes valide false, so a second tap cannot start a duplicate
                // request, and clearing erreur drops the message left by a previous attempt.
                envoi.value = true; erreur.value = null
                try {
                    // Values are trimmed the same way as in the change check, so edits that differ
                    // only by surrounding spaces never reach the Api.
                    api.modifierVendeur(vendeur.id, nom.value.trim(), tel.value.trim())
                    message(context, "Vendeur modifié")
                    aModifier.value = null
                    chargeur.rafraichir()
                } catch (e: CancellationException) { throw e }
                catch (e: Exception) { erreur.value = e.message ?: "Modification impossible" }
                finally { envoi.value = false }
            }
        }
    ) {
        Text(
            if (envoi.value) "Enregistrement…" else "Enregistrer",
            color = Neon.cyan, fontWeight = FontWeight.Bold
        )
    }
}
