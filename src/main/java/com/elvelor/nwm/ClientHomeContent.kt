/*
 * Builds the client home screen as one scrolling list inside the scaffold padding, from a
 * view-model state snapshot, an optional dashboard and optional payment options. Banners come
 * first: an error card with a retry, and a dismissible notice. Then come an optional loading
 * block, the header, an optional promotion gift, quick actions, payment choices, support, recharge
 * history, loyalty rewards and ticket points. Button taps go back to the view model. The boolean
 * holders are shared with the child composables, which read and toggle them, so dialogs and
 * choices stay open across list rebuilds.
 */
package com.elvelor.nwm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.elvelor.nwm.data.ClientDashboard
import com.elvelor.nwm.data.ClientPaymentOptions

// Scaffold content of the client home screen; the list content is rebuilt only when
// the state, dashboard, view model or payment options instance changes.
internal class ClientHomeContent(
    private val state: NwmState,
    private val model: NwmViewModel,
    private val dashboard: ClientDashboard?,
    private val options: ClientPaymentOptions?,
    private val onlineChoice: MutableState<Boolean>,
    private val coffreChoice: MutableState<Boolean>,
    private val scannerOpen: MutableState<Boolean>,
    private val supportOpen: MutableState<Boolean>,
    private val ticketPointsOpen: MutableState<Boolean>,
) {
    /**
     * Called with the scaffold's content padding. The remembered list builder is handed straight
     * to LazyColumn as its content.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The explicit type argument makes the lambda literal a LazyListScope extension. The
        // MutableState holders are not keys, so the cached builder keeps the holder instances it
        // captured when it was last rebuilt; their values are still read inside the item
        // composables.
        val lazyListScope = remember<LazyListScope.() -> Unit>(state, dashboard, model, options) {
            {
                // The error card is the first item, so it sits above every other section while an
                // error is present.
                if (state.error != null) {
                    item {
                        Card(
                            colors = androidx.compose.material3.CardDefaults.cardColors(
                                containerColor = NwmColors.Rule.copy(alpha = 0.24f),
                            ),
                        ) {
                            Row(
                                modifier = Modifier.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Icon(
                                    Icons.Rounded.ErrorOutline,
                                    contentDescription = null,
                                    tint = NwmColors.Danger,
                                    modifier = Modifier.size(22.dp),
                                )
                                // Weight 1f lets the message column take the width left after the
                                // icon, so long error text wraps instead of pushing the row.
                                Column(Modifier.weight(1f)) {
                                    // The elvis keeps the Text argument non-null because the
                                    // property is read again here, after the null check.
                                    Text(
                                        state.error ?: "",
                                        style = NwmType.BodyStrong,
                                        color = NwmColors.Danger,
                                    )
                                    // Retry goes through the view model's client refresh. This
                                    // composable does not clear the error itself.
                                    TextButton(onClick = model::refreshClientSpace) {
                                        Text("Réessayer", color = NwmColors.Danger)
                                    }
                                }
                            }
                        }
                    }
                }
                // The notice can show together with the error card, since the two checks are
                // independent.
                if (state.notice != null) {
                    item {
                        Card(
                            colors = androidx.compose.material3.CardDefaults.cardColors(
                                containerColor = NwmColors.Rule.copy(alpha = 0.24f),
                            ),
                        ) {
                            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(state.notice ?: "", Modifier.weight(1f), style = NwmType.BodyStrong)
                                // Dismissal clears the notice in the view model, which should
                                // remove this card once a new state arrives.
                                TextButton(onClick = model::clearMessage) { Text("OK") }
                            }
                        }
                    }
                }
                // The loading block is added above the header, and the rest of the list still
                // renders while loading is true.
                if (state.loading) item { LoadingBlock() }
                item { with(ClientInfoItem(dashboard, state)) { Content() } }
                // The gift item is added only when the dashboard exists and carries a promotion
                // gift; otherwise nothing is added at this position.
                dashboard?.promotionGift?.let { gift ->
                    item { ClientPromotionGiftCard(gift, model, state) }
                }
                item {
                    with(ClientHomeCard(state)) { invoke() }
                }
                item {
                    with(ClientHomePaymentCard(options, onlineChoice, coffreChoice, scannerOpen)) { invoke() }
                }
                item {
                    Card { with(ClientHomeSupportContent(model, supportOpen)) { invoke() } }
                }
                // The title shows even when there are no recharges, followed by the empty-state
                // message.
                item {
                    Text(
                        "Mes recharges",
                        style = NwmType.Sub,
                        color = NwmColors.MutedText,
                        modifier = Modifier.padding(horizontal = 2.dp),
                    )
                }
                // A null dashboard counts as empty here, so the message also shows before any
                // dashboard has loaded.
                if (dashboard?.recharges.isNullOrEmpty()) {
                    item { EmptyState("Aucune recharge terminée pour l'instant.") }
                }
                // Falling back to an empty list makes this add no items when the dashboard or its
                // recharges are null.
                items(dashboard?.recharges ?: emptyList()) { recharge ->
                    Card {
                        Row(
                            modifier = Modifier.padding(14.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            StatusChip(recharge.tarif, NwmColors.Green)
                            Column(Modifier.weight(1f)) {
                                Text(
                                    recharge.createdAt.shortDateTime(),
                                    style = NwmType.BodyStrong,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // toInt truncates toward zero, so an amount of 1500.75 is shown as
                                // "1500 FCFA".
                                Text(
                                    "${recharge.montant.toInt()} FCFA",
                                    style = NwmType.Sub,
                                    color = NwmColors.MutedText,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
                // The whole rewards section, title included, is skipped when the list is null or
                // empty.
                if (!dashboard?.rewards.isNullOrEmpty()) {
                    item { SectionTitle("Cadeaux fidélité") }
                    items(dashboard?.rewards ?: emptyList()) { reward ->
                        val balance = dashboard?.client?.pointsBalance ?: 0.0
                        // With a balance of 120 and a cost of 150, canRedeem is false; with a cost
                        // of 120 it is true, because the comparison is inclusive.
                        val canRedeem = balance >= reward.pointsCost
                        Card {
                            Row(
                                modifier = Modifier.padding(14.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    reward.clientIcon(),
                                    contentDescription = null,
                                    tint = NwmColors.Gold,
                                    modifier = Modifier.size(28.dp),
                                )
                                Column(Modifier.weight(1f)) {
                                    Text(reward.nom, style = NwmType.BodyStrong, maxLines = 2)
                                    Text(reward.pointsCost.formatPoints() + " pts", style = NwmType.Sub, color = NwmColors.MutedText)
                                }
                                // The button is enabled only when the balance covers the cost and
                                // no load is in progress, which blocks repeated redeems during a
                                // request.
                                Button(
                                    onClick = { model.redeemClientReward(reward.id) },
                                    enabled = !state.loading && canRedeem,
                                    colors = ButtonDefaults.buttonColors(containerColor = NwmColors.Gold),
                                ) { Text("Échanger") }
                            }
                        }
                    }
                }
                // The ticket points section is always the last item, whatever the dashboard holds.
                item {
                    with(TicketPointsItem(ticketPointsOpen)) { Content() }
                }
            }
        }
        // The scaffold padding is applied before fillMaxSize, and the 16dp inner padding after it,
        // so content is inset inside the area left by the bars.
        LazyColumn(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = lazyListScope,
        )
    }
}
