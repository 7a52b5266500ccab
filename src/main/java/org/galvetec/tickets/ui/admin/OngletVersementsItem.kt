package org.galvetec.tickets.ui.admin

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Versement
import org.galvetec.tickets.ui.Chargeur

// Carte d'un versement de la liste, avec ses actions confirmer et signaler.
class OngletVersementsItem(
    private val items: List<Versement>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val chargeur: Chargeur<List<Versement>>,
    private val api: Api,
    private val occupe: MutableState<Int?>,
    private val aSignaler: MutableState<Versement?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        val v = items[i]
        // occupe holds a single id, so at most one card is busy at a time.
        // surSignaler only records v; the report is sent later by the signaler button.
        CarteVersement(
            versement = v,
            occupe = occupe.value == v.id,
            surConfirmer = {
                agir(
                    scope, context, chargeur, occupe,
                    v, { api.confirmerVersement(v.id) }, "Versement confirmé",
                )
            },
            surSignaler = { aSignaler.value = v },
        )
    }
}
