/*
 * Adapts a span function that takes an item into the index-based form a lazy grid calls, passing
 * the span scope through unchanged.
 */
package org.galvetec.tickets.ui.admin

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanLambda(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Any>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        // An index outside items throws before span is called.
        return span(scope, items[index])
    }
}
