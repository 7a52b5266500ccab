package org.galvetec.tickets.ui.admin

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Versement
import org.galvetec.tickets.ui.Chargeur

// Bouton qui ferme la demande et signale le versement avec la note saisie.
internal class OngletVersementsSignalerButton(
    private val scope: CoroutineScope,
    private val context: Context,
    private val chargeur: Chargeur<List<Versement>>,
    private val versement: Versement,
    private val api: Api,
    private val note: MutableState<String>,
    private val aSignaler: MutableState<Versement?>,
    private val occupe: MutableState<Int?>,
) {
    @Composable
    operator fun invoke() {
        // versement is held by this class, so clearing aSignaler first keeps the target.
        // The note is read only when agir runs the lambda, not when the button is composed.
        TextButton(
            onClick = {
                aSignaler.value = null
                agir(
                    scope, context, chargeur, occupe,
                    versement, { api.signalerVersement(versement.id, note.value) }, "Versement signalé",
                )
            },
        ) { Text("Signaler") }
    }
}
