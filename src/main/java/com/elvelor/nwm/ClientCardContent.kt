/*
 * Draws one client's card body: the name with a status chip, the code and phone, and a Détails
 * button, plus a Recharger button only when canRecharge is true. Both buttons pass the same client
 * back to their callbacks.
 */
package com.elvelor.nwm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elvelor.nwm.data.Client

@Composable
fun ColumnScope.ClientCardContent(client: Client, onView: (Client) -> Unit, canRecharge: Boolean, onRecharge: (Client) -> Unit) =
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(client.nom, Modifier.weight(1f), style = NwmType.BodyStrong)
            // Only the exact value ACTIF is shown green; any other value, including a lowercase
            // one, uses the muted color.
            StatusChip(client.etat, if (client.etat == "ACTIF") NwmColors.Green else NwmColors.MutedText)
        }
        Text("${client.clientCode} · ${client.telephone}", style = NwmType.Sub, color = NwmColors.MutedText)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({ onView(client) }) { Text("Détails") }
            if (canRecharge) Button({ onRecharge(client) }) { Text("Recharger") }
        }
    }
