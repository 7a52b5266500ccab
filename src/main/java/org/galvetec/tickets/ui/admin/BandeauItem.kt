package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Forwards the banner slot as a lazy-list item.
 */
@Composable
private fun LazyItemScope.BandeauItem(bandeau: @Composable () -> Unit) {
    bandeau()
}
