/*
 * Builds the support panel from a title, a short text and one full-width button. A tap sets the
 * caller's supportOpen flag to true and then calls loadClientSupport on the shared view model.
 * Nothing here sets the flag back to false, so closing is left to whoever holds that state.
 */
package com.elvelor.nwm

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ClientHomeSupportContent(
    private val model: NwmViewModel,
    private val supportOpen: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {

        Column(Modifier.fillMaxWidth().padding(18.dp)) {

            Text(
                "Besoin d’aide ?",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )

            Text(
                "Écrivez à l’assistance NWM. Votre discussion reste disponible.",
                color = Color.Gray,
                modifier = Modifier.padding(vertical = 8.dp)
            )

            Button(
                onClick = {
                    supportOpen.value = true
                    model.loadClientSupport()
                },
                modifier = Modifier.fillMaxWidth()
            ) {

                SupportButtonLabel(
                )
            }
        }
    }
}
