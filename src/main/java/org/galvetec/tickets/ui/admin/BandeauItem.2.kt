package org.galvetec.tickets.ui.admin

import androidx.compose.runtime.Composable

private class BandeauItem(
    private val bandeau: @Composable () -> Unit,
) {
    /**
     * Forwards the banner so it can be placed as a lazy list item.
     */
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Contenu() {
        bandeau()
    }
}
