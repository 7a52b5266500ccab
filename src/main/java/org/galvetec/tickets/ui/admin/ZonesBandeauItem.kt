package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Élément de liste qui affiche le bandeau « Réseau MikroTik » fourni par l'onglet.
 */
@Composable
internal fun LazyItemScope.ZonesBandeauItem(
    bandeau: @Composable () -> Unit,
): Unit = bandeau()
