/*
 * Lets a lazy list item emit a caller-supplied banner composable as its whole content.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.BandeauItem(bandeau: @Composable () -> Unit) {
    bandeau()
}

/**
 * Keeps the banner lambda so that Contenu can emit it later.
 */
private class BandeauItem(
    private val bandeau: @Composable () -> Unit,
) {
    @Composable
    fun LazyItemScope.Contenu() {
        bandeau()
    }
}
