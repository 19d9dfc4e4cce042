/*
 * Renders the greeting card at the top of a lazy list, with the client's name, points balance and
 * account code in white on the theme's primary colour. Values come from the dashboard when present
 * and from the shared NwmState otherwise, so the card can draw before a dashboard exists.
 */
package com.elvelor.nwm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elvelor.nwm.data.ClientDashboard

internal class ClientInfoItem(
    private val dashboard: ClientDashboard?,
    private val state: NwmState
) {
    @Composable
    fun LazyItemScope.Content() {
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary)) {
            Column(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The name prefers the dashboard's client, then the state's client, and with
                // neither the greeting has no name after it.
                Text("Bonjour ${dashboard?.client?.nom ?: state.client?.nom.orEmpty()}", color = Color.White)
                Text("${dashboard?.client?.pointsBalance ?: 0.0} points", color = Color.White, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                // The account code is read only from state, never from the dashboard.
                Text("Compte ${state.client?.clientCode.orEmpty()}", color = Color.White)
            }
        }
    }
}
