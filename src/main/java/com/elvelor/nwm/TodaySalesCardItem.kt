/*
 * Shows today's sales card as a lazy-list item, passing the first daily sale, or null if the list
 * is empty.
 */
package com.elvelor.nwm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elvelor.nwm.data.DailySale

class TodaySalesCardItem(
    private val dailySales: List<DailySale>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TodaySalesCard(dailySales.firstOrNull())
    }
}
