/*
 * Lays out the wallet balance and the available, pending and paid commission from a WalletResult,
 * plus a button that only sets the shared showWithdrawal flag to true; nothing here sets it back
 * to false.
 */
package com.elvelor.nwm

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elvelor.nwm.data.WalletResult

class WalletCardContent(
    private val result: WalletResult,
    private val showWithdrawal: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(Modifier.fillMaxWidth().padding(22.dp)) {
            Text("Mon solde",          color = Color.White)
            // toInt() drops the fraction instead of rounding, so a balance of 1499.9 shows as 1499
            // FCFA.
            Text("${result.wallet.balance.toInt()} FCFA", color = Color.White,
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge)
            Text("Commission disponible : ${result.commission.available.toInt()} F",
                color = Color.White, fontWeight = FontWeight.Bold
            )
            // Pending and paid amounts share one smaller, light-blue line, such as "En attente :
            // 200 F · Payée : 500 F".
            Text(    "En attente : ${result.commission.pending.toInt()} F · " +
                    "Payée : ${result.commission.paid.toInt()} F",
                color = Color(0xFFDBEAFE), style = MaterialTheme.typography.bodySmall
            )
            // The button stays disabled unless available commission is above zero, so zero or
            // negative commission offers no withdrawal; clicking it only flips the flag to true.
            Button(
                onClick        = { showWithdrawal.value = true },
                modifier       = Modifier.padding(top = 12.dp),
                enabled        = result.commission.available > 0,
                colors         = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor   = MaterialTheme.colorScheme.primary
                )
            ) { Text("Retirer ma commission") }
        }
    }
}
