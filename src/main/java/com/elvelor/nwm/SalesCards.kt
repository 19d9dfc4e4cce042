package com.elvelor.nwm

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvelor.nwm.data.DailySale

/** Today's takings; no entry yet reads as zero. */
@Composable
fun TodaySalesCard(sale: DailySale?) =
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary)) {
        Column(Modifier.padding(20.dp)) {
            Text("Ventes du jour", color = Color.White)
            Text("${(sale?.total ?: 0.0).toInt()} FCFA", color = Color.White, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text(
                "${sale?.count ?: 0} vente(s) · ${sale?.rechargeCount ?: 0} recharge(s) · ${sale?.ticketCount ?: 0} ticket(s)",
                color = Color(0xFFDBEAFE),
            )
            if ((sale?.commission ?: 0.0) > 0) Text("Commission : ${sale!!.commission.toInt()} F", color = Color.White)
            if ((sale?.pendingTicketCount ?: 0) > 0) Text("${sale!!.pendingTicketCount} ticket(s) en préparation", color = Color(0xFFFFE7A3))
        }
    }

/** Count and amount of the recharges that the current search and dates select. */
@Composable
fun FilteredSalesCard(total: Int, amount: Double, from: String, to: String) = Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(16.dp)) {
        Text("$total recharge(s) · ${amount.toInt()} FCFA", style = NwmType.BodyStrong)
        Text(
            when {
                from.isBlank() && to.isBlank() -> "Toutes les dates"
                to.isBlank() -> "Depuis le $from"
                from.isBlank() -> "Jusqu’au $to"
                else -> "Du $from au $to"
            },
            style = NwmType.Sub,
            color = NwmColors.MutedText,
        )
    }
}
