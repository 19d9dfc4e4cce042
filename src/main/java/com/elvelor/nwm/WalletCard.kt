/*
 * Hosts the wallet summary in a card and forwards the wallet result and the showWithdrawal state
 * unchanged to WalletCardContent, running it in the card's column scope.
 */
package com.elvelor.nwm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.elvelor.nwm.data.WalletResult

class WalletCard(
    private val result: WalletResult,
    private val showWithdrawal: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(lazyItem: LazyItemScope) {
        // The primary container colour is the backdrop that the content's white text and white
        // button rely on for contrast.
        Card(
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primary
            ),
            content = {
                WalletCardContent(
                    result         = result,
                    showWithdrawal = showWithdrawal
                )(this)
            }
        )
    }
}
