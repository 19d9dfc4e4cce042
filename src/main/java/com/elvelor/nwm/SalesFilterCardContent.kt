/*
 * Draws the sales filter form: a product or reference search field, a "from" and a "to" date
 * field, and a button that hands the current values to onFilter. Each field writes straight into a
 * MutableState the caller owns, so the values live outside this class and survive it being
 * recreated on every composition. Typing or picking a date only updates state. Filtering happens
 * only when the button is pressed.
 */
package com.elvelor.nwm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class SalesFilterCardContent(
    private val searchState: MutableState<String>,
    private val onFilter: (Int, String, String, String) -> Unit,
    private val fromState: MutableState<String>,
    private val toState: MutableState<String>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(14.dp)) {
            OutlinedTextField(
                value = searchState.value,
                onValueChange = { searchState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Recherche produit / reference", color = Color(0xFF64748B)) },
                singleLine = true
            )
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A weight of 1f on each field splits the row's width equally between the two date
                // fields.
                DateField("Du", fromState.value, { fromState.value = it }, modifier = Modifier.weight(1f))
                DateField("Au", toState.value, { toState.value = it }, modifier = Modifier.weight(1f))
            }
            Button(
                onClick = { onFilter(1, searchState.value, fromState.value, toState.value) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
            ) {
                Text("Filtrer")
            }
        }
    }
}
