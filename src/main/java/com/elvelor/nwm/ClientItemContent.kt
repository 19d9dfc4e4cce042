/*
 * Renders one client from a shared list as a lazy-list item, a white card with 5dp elevation whose
 * body, callbacks and recharge flag are all passed to ClientCardContent.
 */
package com.elvelor.nwm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.elvelor.nwm.data.Client

class ClientItemContent(
    private val items: List<Client>,
    private val onView: (Client) -> Unit,
    private val canRecharge: Boolean,
    private val onRecharge: (Client) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, otherwise the list lookup throws.
        val client = items[index]
        Card(
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 5.dp)
        ) {
            ClientCardContent(client, onView, canRecharge, onRecharge)
        }
    }
}
