/*
 * Shows an amount field beside a top-up button, sharing the amount text through a MutableState
 * that the caller owns; once the amount reaches 1000, the button passes the parsed value to fund.
 */
package com.elvelor.nwm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class FundingCardContent(
    private val fund:   (Double) -> Unit,
    private val amount: MutableState<String>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Row(Modifier.padding(14.dp), Arrangement.Start, Alignment.CenterVertically) {
            // Each edit drops every non-digit character, so typing "1 500" stores "1500", and the
            // state holds only digits or nothing.
            OutlinedTextField(
                value         = amount.value,
                onValueChange = { value -> amount.value = value.filter { char -> char.isDigit() } },
                label         = { Text("Montant (FCFA)") },
                modifier      = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            // Empty text parses to null and counts as 0.0, so "" and "999" keep the button
            // disabled while "1000" enables it.
            val amountValue = amount.value.toDoubleOrNull()
            Button(
                onClick = { fund(amount.value.toDoubleOrNull() ?: 0.0) },
                enabled = (amountValue ?: 0.0) >= 1000
            ) { Text("Recharger") }
        }
    }

}
