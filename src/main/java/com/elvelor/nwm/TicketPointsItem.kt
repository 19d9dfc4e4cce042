/*
 * Renders a card inviting the user to convert a classic printed Wi-Fi ticket into points. Its only
 * interaction is raising a boolean flag held in a MutableState that the caller passes in. Whatever
 * reads that flag decides what happens next, so the card keeps no state of its own and performs no
 * conversion.
 */
package com.elvelor.nwm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The flag is shared by reference, so a write here recomposes every reader of that same
 * MutableState.
 */
internal class TicketPointsItem(
    private val ticketPointsOpen: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFFFFBEB))) {
            Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Récupérer les points d’un ticket classique", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(
                    "Saisissez l’identifiant et le mot de passe imprimés. Le ticket Wi-Fi continue de fonctionner normalement.",
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = Color.Gray
                )
                // This only ever sets the flag to true, so tapping again while it is already true
                // changes nothing, and this class never sets it back to false.
                Button(onClick = { ticketPointsOpen.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Convertir en points")
                }
            }
        }
    }
}
