/*
 * Shows one promotion gift on a pale card with its campaign name, optional description, free
 * minutes and expiry, plus a button that claims it through the view model. Both the button's label
 * and whether it is enabled depend on gift.claimable, while the shared loading flag can only
 * disable it.
 */
package com.elvelor.nwm

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.elvelor.nwm.data.PromotionGift

// Adapts the Job-returning call to a plain () -> Unit callback.
private fun claimClientPromotionReference(vm: NwmViewModel): () -> Unit = vm::claimClientPromotion

/** The promotion's free minutes, claimed once while the gift is claimable. */
@Composable
fun ClientPromotionGiftCard(gift: PromotionGift, model: NwmViewModel, state: NwmState) =
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFFFFFBEB))) {
        Column(Modifier.padding(18.dp)) {
            Text(gift.campaignName, style = NwmType.BodyStrong)
            // A null description adds no row at all, rather than a blank one.
            gift.campaignDescription?.let { Text(it, style = NwmType.Sub, color = NwmColors.MutedText) }
            Text("${gift.minutes} minutes offertes · jusqu’au ${gift.expiresAt.shortDateTime()}", style = NwmType.Sub)
            // Enabling needs both claimable and not loading: a claimable gift during loading keeps
            // the claim label but is disabled, while a non-claimable gift shows the
            // already-received label and stays disabled.
            Button(
                onClick = claimClientPromotionReference(model),
                enabled = gift.claimable && !state.loading,
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = NwmColors.Gold),
            ) { Text(if (gift.claimable) "Recevoir mon cadeau" else "Cadeau déjà reçu") }
        }
    }
