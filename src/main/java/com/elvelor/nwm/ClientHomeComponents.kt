/*
 * Provides small pieces of the client home: the Wi-Fi time card body, four fixed button labels,
 * and two helpers for reward rows. ClientHomeCardContent reads only state.clientTimeBalance.
 * clientIcon and formatPoints serve the reward rows of the home list, choosing the icon and
 * writing the points cost.
 */
package com.elvelor.nwm

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvelor.nwm.data.ClientReward

/** The client's Wi-Fi time, as loadClientData's status call gives it. */
@Composable
fun ColumnScope.ClientHomeCardContent(state: NwmState) = Column(Modifier.fillMaxWidth().padding(18.dp)) {
    val balance = state.clientTimeBalance
    Text("Mon temps Wi-Fi", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    Text(balance?.remaining ?: "Indisponible", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    // With no balance, only the title and "Indisponible" show; the connection and usage lines
    // appear only once a balance has loaded.
    if (balance != null) {
        // The connected flag picks both the label and its color, green for Connecté and muted for
        // Déconnecté.
        Text(if (balance.connected) "Connecté" else "Déconnecté", color = if (balance.connected) NwmColors.Green else NwmColors.MutedText)
        Text("Utilisé : ${balance.used} · Limite : ${balance.limit} · Forfait : ${balance.profile}", style = NwmType.Sub, color = NwmColors.MutedText)
    }
}

@Composable
fun ClientPayButtonLabel() = Text("Payer en ligne")

@Composable
fun OutlinedCoffreButtonLabel() = Text("Payer au coffre")

@Composable
fun ScannerButtonLabel() = Text("Scanner un QR")

@Composable
fun SupportButtonLabel() = Text("Contacter l’assistance")

/** A reward that adds Wi-Fi time shows a timer, any other a gift. */
fun ClientReward.clientIcon(): ImageVector = if (durationMinutes > 0) Icons.Rounded.Timer else Icons.Rounded.CardGiftcard

/** Whole points without decimals, others with one: 120.0 gives "120", 12.5 gives "12.5". */
fun Double.formatPoints(): String = if (this % 1.0 == 0.0) toLong().toString() else String.format(java.util.Locale.ROOT, "%.1f", this)
