package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Élément de la liste qui affiche la bannière.
internal class OngletVersementsBandeauItem(
    private val bandeau: @Composable () -> Unit,
) {
    /**
     * Draws the supplied banner as one list item, whatever the item scope.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        bandeau()
    }
}
