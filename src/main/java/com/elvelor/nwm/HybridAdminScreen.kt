/*
 * Renders a searchable, paged list of seller and reseller accounts, each with a switch for hybrid
 * mode. Data flows one way: NwmState supplies the accounts, the total, the page, the loading flag
 * and the id being updated. User actions call vm.loadHybridAdmin or vm.setHybridEnabled, and the
 * resulting state recomposes the screen. The only local state is the search draft and the account
 * awaiting confirmation, so a switch never changes an account until the dialog is confirmed.
 */
package com.elvelor.nwm

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.elvelor.nwm.data.HybridAdminAccount

/** Active/désactive le mode hybride (vente de tickets + recharge) par compte. */
@Composable
fun HybridAdminScreen(state: NwmState, vm: NwmViewModel) {
    // Keyed on state.hybridAdminSearch, so the draft resets to the state's search whenever that
    // value changes. Typing only edits this local copy and starts no load until a search is
    // submitted.
    var search by remember(state.hybridAdminSearch) { mutableStateOf(state.hybridAdminSearch) }
    // Holds the account whose switch was touched; while it is non-null, the confirmation dialog at
    // the end of the screen is shown.
    var target by remember { mutableStateOf<HybridAdminAccount?>(null) }
    val keyboard = LocalSoftwareKeyboardController.current

    // Runs on first composition and again only when the user id changes, including to or from
    // null, not on every recomposition.
    LaunchedEffect(state.user?.id) { vm.loadHybridAdmin() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                Modifier.size(44.dp).background(
                    Color(0xFFEDF3FF), RoundedCornerShape(14.dp)
                ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.AdminPanelSettings,
                    contentDescription = null,
                    tint = NwmColors.Blue,
                )
            }
            Column(Modifier.weight(1f)) {
                Text(
                    "Mode hybride",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    "Vendeurs et revendeurs",
                    color = NwmColors.MutedText,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Reloads the current page by passing only the page number; the draft text in the
            // search field is not sent.
            IconButton(
                onClick = { vm.loadHybridAdmin(state.hybridAdminPage) },
                enabled = !state.loading,
            ) {
                Icon(Icons.Default.Refresh, contentDescription = null)
            }
        }

        Text(
            "Autorisez chaque compte à vendre de nouveaux tickets, en plus des recharges habituelles.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The trailing icon and the keyboard's search action do the same thing: hide the keyboard
        // and load page 1 with the draft text. Restarting at page 1 matters because the previous
        // page number may exceed the new result count.
        OutlinedTextField(
            value = search,
            onValueChange = { search = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Recherche") },
            trailingIcon = {
                IconButton(
                    onClick = {
                        keyboard?.hide()
                        vm.loadHybridAdmin(1, search)
                    },
                    enabled = !state.loading,
                ) {
                    Icon(Icons.Default.Search, contentDescription = "Rechercher")
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onSearch = {
                    keyboard?.hide()
                    vm.loadHybridAdmin(1, search)
                }
            ),
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
        )

        // Shows the server-side total from state, not the size of the list on this page.
        Text(
            "${state.hybridAdminTotal} compte(s)",
            color = NwmColors.MutedText,
            style = MaterialTheme.typography.labelLarge,
        )

        // Hidden while loading, so the empty message does not flash during a fetch that has not
        // returned yet.
        if (state.hybridAdminAccounts.isEmpty() && !state.loading) {
            Text("Aucun vendeur ou revendeur trouvé.")
        }

        state.hybridAdminAccounts.forEach { account ->
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                border = BorderStroke(1.dp, NwmColors.Rule),
            ) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A null or blank nom falls back to username; for example, nom "  " shows the
                    // username.
                    Text(
                        account.nom?.takeIf { it.isNotBlank() } ?: account.username,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Only the exact role string "REVENDEUR" reads as reseller; any other value,
                    // null included, is labelled as a seller.
                    Text(
                        "${account.username} · ${if (account.role == "REVENDEUR") "Revendeur" else "Vendeur"}",
                        color = Color(0xFF637087),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The site line is omitted entirely when siteNom is null.
                    account.siteNom?.let {
                        Text(
                            it,
                            color = NwmColors.MutedText,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    HorizontalDivider(color = Color(0xFFEDF0F5))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                text = if (account.hybridEnabled) "Mode hybride activé" else "Recharges uniquement",
                                color = if (account.hybridEnabled) NwmColors.Green else Color(0xFF637087),
                                style = MaterialTheme.typography.labelLarge,
                            )
                            Text(
                                text = if (account.hybridEnabled)
                                    "Tickets + recharges"
                                else "Vente de tickets désactivée",
                                color = NwmColors.MutedText,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // Only the account whose id matches hybridAdminUpdating shows a spinner
                        // instead of its switch, so one pending update is tracked at a time.
                        if (state.hybridAdminUpdating == account.id) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            // The new checked value is ignored and the switch stays bound to
                            // account.hybridEnabled. It therefore does not flip visually; it only
                            // opens the dialog, and it changes once the state brings back an
                            // updated account.
                            Switch(
                                checked = account.hybridEnabled,
                                onCheckedChange = { target = account },
                                enabled = !state.loading,
                            )
                        }
                    }
                }
            }
        }

        // Passes the current page, the total and the literal 50, plus a callback that loads
        // whichever page is chosen without passing the search text.
        Pagination(
            state.hybridAdminPage,
            state.hybridAdminTotal,
            50,
            { vm.loadHybridAdmin(it) },
        )

        Text(
            "Désactiver le mode hybride n’efface pas les ventes et ne modifie ni le solde ni les recharges.",
            color = NwmColors.MutedText,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // The dialog works from the account snapshot captured at tap time. enable is the inverse of
    // that snapshot; for example, hybridEnabled true gives enable false and the "Désactiver"
    // wording throughout.
    target?.let { account ->
        val enable = !account.hybridEnabled
        AlertDialog(
            onDismissRequest = { target = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        target = null
                        vm.setHybridEnabled(account.id, enable)
                    }
                ) {
                    Text(if (enable) "Activer" else "Désactiver")
                }
            },
            dismissButton = {
                TextButton(onClick = { target = null }) { Text("Annuler") }
            },
            title = {
                Text(
                    if (enable) "Activer le mode hybride ?" else "Désactiver le mode hybride ?"
                )
            },
            text = {
                Text(
                    buildString {
                        // Unlike the card title, only a null nom falls back to username here, so a
                        // blank nom prints as blank.
                        append(account.nom ?: account.username)
                        append("\n")
                        // A null siteNom leaves an empty line, keeping the blank-line spacing
                        // before the explanation the same.
                        append(account.siteNom ?: "")
                        append("\n\n")
                        append(
                            if (enable)
                                "Ce compte pourra vendre de nouveaux tickets et continuer à effectuer des recharges."
                            else
                                "La création de nouveaux tickets sera bloquée. Les tickets existants, les recharges et l’historique seront conservés."
                        )
                    }
                )
            },
        )
    }
}
