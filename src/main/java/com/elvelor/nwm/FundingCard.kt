/*
 * Puts FundingCardContent inside a Material card, passing on the fund callback and the shared
 * amount text state unchanged.
 */
package com.elvelor.nwm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class FundingCard(
    private val fund:   (Double) -> Unit,
    private val amount: MutableState<String>
) {
    @Composable
    operator fun invoke(lazyItem: LazyItemScope) {
        // The card's content lambda runs in ColumnScope, which is handed to FundingCardContent as
        // this.
        Card(
            content = { FundingCardContent(fund, amount)(this) }
        )
    }
}
