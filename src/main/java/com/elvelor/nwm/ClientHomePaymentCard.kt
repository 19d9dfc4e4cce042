/*
 * Shows the account recharge choices as one Material card in a lazy list. It forwards the nullable
 * options and three caller-owned MutableState flags unchanged to ClientHomePaymentContent, so taps
 * inside the card write straight into the caller's state.
 */
package com.elvelor.nwm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elvelor.nwm.data.ClientPaymentOptions

internal class ClientHomePaymentCard(
    private val options: ClientPaymentOptions?,
    private val onlineChoice: MutableState<Boolean>,
    private val coffreChoice: MutableState<Boolean>,
    private val scannerOpen: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {

        Card {
            // The content runs in the card's ColumnScope.
            with(ClientHomePaymentContent(
                options,
                onlineChoice,
                coffreChoice,
                scannerOpen
            )) {
                invoke()
            }
        }
    }
}
