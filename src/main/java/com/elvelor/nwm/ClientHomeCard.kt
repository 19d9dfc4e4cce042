/*
 * Wraps the client home content for a state in a Material card, drawn as one lazy-list item.
 */
package com.elvelor.nwm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable

internal class ClientHomeCard(
    private val state: NwmState
) {
    @Composable
    operator fun LazyItemScope.invoke() {

        Card {
            ClientHomeCardContent(state)
        }
    }
}
