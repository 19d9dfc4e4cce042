/*
 * Builds the row for one index of a lazy list of support messages. Each call reads the message at
 * that index and decides once whether it came from a CLIENT. That flag pushes the card to the end
 * of the row for client messages and to the start otherwise, and it also picks the card's
 * container color. The text inside the card is drawn by SupportMessageCardContent.
 */
package com.elvelor.nwm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.elvelor.nwm.data.SupportMessage

class SupportMessageItemContent(private val items: List<SupportMessage>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message: SupportMessage = items[index]
        val fromClient = message.senderType == "CLIENT"
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (fromClient) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The card is capped at 290 dp wide so long messages wrap. Client cards take the theme
            // primary color, behind the white text the content draws for them.
            Card(
                modifier = Modifier.widthIn(max = 290.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (fromClient) MaterialTheme.colorScheme.primary else Color(0xFFF1F5F9),
                ),
            ) { SupportMessageCardContent(message) }
        }
    }
}
