/*
 * Builds the recharge panel from a title, a hint and three full-width buttons tied to the online,
 * coffre and scanner flags. Each button only sets its own MutableState flag to true, and nothing
 * here resets a flag, so whoever holds that state decides what follows a tap. Whether the options
 * list any coffres controls both the coffre button and the closing notice.
 */
package com.elvelor.nwm

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvelor.nwm.data.ClientPaymentOptions

internal class ClientHomePaymentContent(
    private val options: ClientPaymentOptions?,
    private val onlineChoice: MutableState<Boolean>,
    private val coffreChoice: MutableState<Boolean>,
    private val scannerOpen: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {

        Column(Modifier.padding(18.dp)) {

            Text(
                "Recharger mon compte",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )

            Text(
                "Choisissez votre moyen de paiement",
                color = Color.Gray,
                modifier = Modifier.padding(bottom = 14.dp)
            )

            Button(
                onClick = { onlineChoice.value = true },
                modifier = Modifier.fillMaxWidth()
            ) {

                ClientPayButtonLabel(
                )
            }

            Spacer(Modifier.height(10.dp))

            // Null options and a null or empty coffres list both give false; for example, options
            // == null makes options?.coffres null, isNullOrEmpty() returns true, and the negation
            // yields false.
            val coffresAvailable = !(options?.coffres.isNullOrEmpty())

            // Disabled when no coffre is listed, so coffreChoice can only become true while at
            // least one coffre exists.
            OutlinedButton(
                onClick = { coffreChoice.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = coffresAvailable
            ) {

                OutlinedCoffreButtonLabel(
                )
            }

            Spacer(Modifier.height(10.dp))

            // Always enabled, unlike the coffre button, so scanning stays available even when
            // options is null.
            OutlinedButton(
                onClick = { scannerOpen.value = true },
                modifier = Modifier.fillMaxWidth()
            ) {

                ScannerButtonLabel(
                )
            }

            // Same test as coffresAvailable, so the notice appears exactly when the coffre button
            // is disabled.
            if (options?.coffres.isNullOrEmpty()) {
                Text(
                    "Le paiement par application n’est pas encore activé sur le coffre de ce site. Les QR imprimés restent disponibles.",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
        }
    }
}
