/*
 * Renders one support message as three stacked texts inside a column with 10 dp padding: the
 * sender label, the body and the timestamp. CLIENT messages draw all three in white, with the
 * timestamp at 75% alpha, while other senders use the default color and a gray timestamp.
 */
package com.elvelor.nwm

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elvelor.nwm.data.SupportMessage

@Composable
internal fun SupportMessageCardContent(message: SupportMessage) {
    Column(modifier = Modifier.padding(10.dp)) {
        // A CLIENT sender shows as "Vous"; otherwise senderName is shown, or "Assistance NWM" when
        // it is null.
        Text(
            text = if (message.senderType == "CLIENT") "Vous" else message.senderName ?: "Assistance NWM",
            fontWeight = FontWeight.Bold,
            color = if (message.senderType == "CLIENT") Color.White else Color.Unspecified,
        )
        Text(message.body, color = if (message.senderType == "CLIENT") Color.White else Color.Unspecified)
        // Every "T" becomes a space, so a date and time joined by T read with a space between
        // them.
        Text(
            text = message.createdAt.replace("T", " "),
            style = MaterialTheme.typography.labelSmall,
            color = if (message.senderType == "CLIENT") Color.White.copy(alpha = 0.75f) else Color.Gray,
        )
    }
}
