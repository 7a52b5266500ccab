/*
 * A reusable click callback that writes its fixed vendeur into the shared selection state each
 * time it is invoked.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.runtime.MutableState
import org.galvetec.tickets.data.Vendeur

internal class SelectionVendeurAction(
    private val v: Vendeur,
    private val selection: MutableState<Vendeur?>,
) : (() -> Unit) {
    override operator fun invoke() {
        selection.value = v
    }
}
