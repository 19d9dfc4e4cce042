/*
 * Adapts FilteredSalesCard to a lazy-list item by passing the stored total, filtered amount and
 * initial date bounds through unchanged.
 */
package com.elvelor.nwm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class FilteredSalesCardItem(
    private val total: Int,
    private val filteredAmount: Double,
    private val initialFrom: String,
    private val initialTo: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FilteredSalesCard(total, filteredAmount, initialFrom, initialTo)
    }
}
