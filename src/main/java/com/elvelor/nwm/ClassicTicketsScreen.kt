/*
 * Builds the Wi-Fi ticket screen, which has a sale tab and a history tab and talks to the view
 * model only through NwmState and NwmViewModel calls. On the sale tab the user picks a tariff and
 * confirms in a dialog, which calls sellClassicTicket. The screen then redraws from
 * state.classicTicket to show the credentials, or a pending notice with a retry button. On the
 * history tab, search and filter values are drafts in local state; they reach the view model only
 * through loadClassicTickets, and the committed copies come back on NwmState. The private helpers
 * at the end wrap the same state reads, writes and loads as standalone functions.
 */
package com.elvelor.nwm

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvelor.nwm.data.ClassicTicketSale
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

// ═══════════════════════════════════════════════════════════════
// HELPERS
// ═══════════════════════════════════════════════════════════════
// Reformats a "yyyy-MM-dd HH:mm:ss" timestamp; falls back to the raw value if it can't be parsed.
private fun ticketDate(value: String?): String{
        // runCatching turns both failures into the fallback: a text that doesn't match the input
        // pattern, and a null value, which parse rejects by throwing. A null value therefore
        // yields an empty string.
        val parsed=runCatching{
            // The input must match "yyyy-MM-dd HH:mm:ss" exactly, seconds included. A value in
            // that shape comes out as "dd/MM/yyyy à HH:mm".
            LocalDateTime.parse(value,DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy à HH:mm"))
        }

            // On failure the raw text is returned unchanged, so a value in another format is still
            // shown, just not reformatted.
            return parsed.getOrElse{value ?: ""}
}

/**
 * Maps a raw sale state to its French label for the history pill. EXPIRED and DELETED share the
 * label "Terminé", and any state not listed, such as "DONE" or "FAILED", falls to "À vérifier".
 * The sale tab header uses ticketStateLabel instead, which labels those states differently.
 */
private fun ticketState(value: String):String=
    when(value){
        "PENDING"->"En préparation"
        "READY"->"Prêt à remettre"
        "EXPIRING"->"En cours de suppression"
        "EXPIRED"->"Terminé"
        "DELETED"->"Terminé"
        else->"À vérifier"
    }

/**
 * Shows one credential as a small label above a large monospace code. Codes longer than 6
 * characters drop from 30sp with 2sp letter spacing to 20sp with none. For example, a 6-character
 * code stays large and spaced, while an 8-character code is shrunk so it still fits the card
 * width.
 */
@Composable
private fun TicketCredential(label: String,code: String){
    Column(
        modifier=Modifier.fillMaxWidth().padding(vertical=8.dp),
        verticalArrangement=Arrangement.Top,
        horizontalAlignment=Alignment.Start
    ){
        Text(
            text=label,
            color=MaterialTheme.colorScheme.onSurfaceVariant,
            style=MaterialTheme.typography.labelLarge
        )
        // The font-size and spacing switch both use the same length > 6 test, so the two always
        // change together.
        Text(
            text=code,
            color=Color(0xFF172840),
            fontSize=if(code.length>6)20.sp else 30.sp,
            fontWeight=FontWeight.Bold,
            fontFamily=FontFamily.Monospace,
            letterSpacing=if(code.length>6)0.sp else 2.sp
        )
    }
}

/**
 * Colours the state label by raw state: READY is green, PENDING and EXPIRING share gold, and
 * everything else is grey. The pill background is that same colour at 10% alpha, so text and fill
 * always match.
 */
@Composable
private fun TicketStatePill(state: String){
    val color=when(state){
        "READY"->NwmColors.Green
        "PENDING"->NwmColors.Gold
        "EXPIRING"->NwmColors.Gold
        else->Color(0xFF637087)
    }

    // The text comes from ticketState, so a state this function colours grey can still carry any
    // of that mapper's labels.
    Text(
        text=ticketState(state),
        modifier=Modifier
            .background(color.copy(alpha=0.10f),RoundedCornerShape(50))
            .padding(horizontal=10.dp,vertical=5.dp),
        color=color,
        style=MaterialTheme.typography.labelSmall
    )
}

/**
 * Entry composable for both tabs. It triggers an initial history load and reacts to NwmState
 * changes. Every sale and history action goes through vm; the local vars below only hold the
 * tariff selection, the open tab, dialog and sheet flags, and the filter drafts.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClassicTicketsScreen(state: NwmState, vm: NwmViewModel) {
    // rememberSaveable keeps the chosen tariff id and the tab across configuration changes. A
    // tariffId of 0 means no selection unless a tariff really has id 0.
    var tariffId by rememberSaveable { mutableIntStateOf(0) }
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // The dialog, copied and sheet flags use plain remember, so they reset when the screen is
    // recreated.
    var confirmSale by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    var filtersOpen by remember { mutableStateOf(false) }
    // Keying remember on the committed value resets the draft whenever the view model reports a
    // new committed filter. For example, after "Réinitialiser" sets ticketHistorySearch to "", any
    // text typed locally is replaced. Until then, edits stay local.
    var query by remember(state.ticketHistorySearch) { mutableStateOf(state.ticketHistorySearch) }
    var from by remember(state.ticketHistoryFrom) { mutableStateOf(state.ticketHistoryFrom) }
    var to by remember(state.ticketHistoryTo) { mutableStateOf(state.ticketHistoryTo) }
    var status by remember(state.ticketHistoryState) { mutableStateOf(state.ticketHistoryState) }
    // May be null when no software keyboard is available, which is why every use is hide() behind
    // a safe call.
    val keyboard = LocalSoftwareKeyboardController.current
    // This flag is built from the committed filters in NwmState, not from the local drafts. So
    // "filtrés" and the clear button appear only after a search has actually been run with those
    // values.
    val filtersActive = listOf(
        state.ticketHistorySearch, state.ticketHistoryFrom, state.ticketHistoryTo, state.ticketHistoryState,
    ).any { it.isNotBlank() }

    val clipboard = LocalClipboardManager.current
    // selectedTariff is null when the list is empty or the saved id no longer exists. That null
    // disables the sell button and suppresses the confirmation dialog.
    val selectedTariff = state.tariffs.firstOrNull { it.id == tariffId }
    // Keyed on Unit, so it runs once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.loadClassicTickets() }
    // Keep the selection valid when the tariff list changes.
    LaunchedEffect(state.tariffs) {
        // Keeps the current id if it is still in the list, otherwise takes the first tariff,
        // otherwise 0. For example, with ids [3, 5] a saved 5 stays 5, a saved 9 becomes 3, and an
        // empty list gives 0.
        tariffId = state.tariffs.firstOrNull { it.id == tariffId }?.id
            ?: state.tariffs.firstOrNull()?.id
            ?: 0
    }
    // Keyed on saleId, so the "copied" confirmation clears as soon as a different sale result
    // arrives.
    LaunchedEffect(state.classicTicket?.saleId) { copied = false }

    Column(Modifier.fillMaxSize()) {
        PrimaryTabRow(selectedTabIndex = tab) {
            Tab(tab == 0, { tab = 0 }, text = { Text("Vente") })
            // Opening the history tab reloads the list each time, so sales just made on the sale
            // tab show up.
            Tab(tab == 1, { tab = 1; vm.loadClassicTickets() }, text = { Text("Historique") })
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (tab == 0) {
                val sale = state.classicTicket
                // A null classicTicket means no sale is in progress, so the tariff picker is
                // shown; otherwise the result of the last sale is shown.
                if (sale == null) {
                    Text("Nouveau ticket", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text("Choisissez le forfait du client.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    state.tariffs.forEach { tariff ->
                        val selected = tariffId == tariff.id
                        // Cards are disabled while a sale is running, so the selection can't
                        // change under an in-flight request.
                        Card(
                            onClick = { tariffId = tariff.id },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.sellingTicket,
                            shape = RoundedCornerShape(20.dp),
                            border = BorderStroke(1.dp, Color(if (selected) 0xFF285CC4 else 0xFFE2E8F2)),
                            colors = CardDefaults.cardColors(
                                containerColor = if (selected) Color(0xFFEDF3FF) else Color.White,
                            ),
                        ) {
                            Row(
                                Modifier.fillMaxWidth().padding(18.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                            ) {
                                Box(
                                    Modifier
                                        .size(42.dp)
                                        .background(
                                            if (selected) NwmColors.Blue else Color(0xFFF1F4F9),
                                            RoundedCornerShape(14.dp),
                                        ),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        Icons.Default.Wifi,
                                        null,
                                        tint = if (selected) Color.White else Color(0xFF62748E),
                                    )
                                }
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(tariff.nom, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                                    Text("Ticket Wi-Fi", color = NwmColors.MutedText, style = MaterialTheme.typography.labelSmall)
                                }
                                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // Amounts are shown as whole francs via toInt(), which drops
                                    // any fractional part.
                                    Text(
                                        "${tariff.montant.toInt()} F",
                                        color = Color(0xFF172840),
                                        style = MaterialTheme.typography.titleLarge,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    if (selected) {
                                        Icon(
                                            Icons.Default.CheckCircle,
                                            "Forfait sélectionné",
                                            Modifier.size(18.dp),
                                            tint = NwmColors.Blue,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    if (state.tariffs.isEmpty()) Text("Aucun forfait disponible.")

                    // This button only opens the confirmation dialog; the sale itself starts from
                    // the dialog's confirm button.
                    Button(
                        { confirmSale = true },
                        Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        enabled = selectedTariff != null && !state.sellingTicket,
                    ) {
                        if (state.sellingTicket) {
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(10.dp))
                        }
                        // While selling, the label is replaced by a progress text. Otherwise the
                        // selected amount is appended, for example "Vendre un ticket · 500 F", or
                        // nothing is appended when no tariff is selected.
                        Text(
                            if (state.sellingTicket) "Préparation du ticket…"
                            else "Vendre un ticket" + (selectedTariff?.montant?.toInt()?.let { " · $it F" } ?: ""),
                        )
                    }
                    Text(
                        "Pour recharger un compte existant, utilisez Clients.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // The ticket counts as ready only when the state is READY and both credentials
                    // are present. This check is what makes the !! dereferences inside the ready
                    // branch hold.
                    val ready = sale.state == "READY" && sale.username != null && sale.password != null
                    // When not ready, the header uses ticketStateLabel, which returns any unknown
                    // state string unchanged.
                    Text(
                        if (ready) "Ticket prêt" else sale.state.ticketStateLabel(),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    Text("${sale.tarif} · ${sale.montant.toInt()} F", style = MaterialTheme.typography.titleMedium)
                    if (ready) {
                        Card(
                            Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(24.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFF0F4FA)),
                        ) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .background(
                                        Brush.linearGradient(listOf(Color(0xFF122542), NwmColors.Blue)),
                                    )
                                    .padding(20.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Icon(Icons.Default.Wifi, null, tint = Color.White)
                                Text(
                                    "TICKET WI-FI",
                                    Modifier.weight(1f),
                                    color = Color.White,
                                    letterSpacing = 1.sp,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                                Icon(Icons.Default.CheckCircle, null, tint = Color(0xFF9FE5C6))
                            }
                            Column(
                                Modifier
                                    .padding(20.dp)
                                    .fillMaxWidth()
                                    .background(Color.White, RoundedCornerShape(18.dp))
                                    .padding(16.dp),
                            ) {
                                // Both !! calls are inside the ready branch, where username and
                                // password were just checked non-null.
                                TicketCredential("Code de connexion", sale.username!!)
                                HorizontalDivider()
                                TicketCredential("Mot de passe", sale.password!!)
                            }
                        }
                        // The expiry uses shortDateTime, so a missing expiresAt prints as an empty
                        // date.
                        Text("Valable jusqu’au ${sale.expiresAt.shortDateTime()}", style = MaterialTheme.typography.bodySmall)
                        Button(
                            {
                                // Only the username goes to the clipboard here; the password is
                                // not included. Setting copied changes the button label until a
                                // new saleId arrives.
                                clipboard.setText(AnnotatedString(sale.username.orEmpty()))
                                copied = true
                            },
                            Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        ) { Text(if (copied) "Identifiants copiés" else "Copier pour le client") }
                    } else {
                        // Falls back to a generic hint when the view model supplied no message.
                        Text(sale.message ?: "Consultez l’historique pour vérifier ce ticket.")
                        // For a PENDING sale, the retry button reuses the sale's own tariff and
                        // requestKey rather than the current selection. It also syncs tariffId to
                        // that tariff, so the picker matches if the user later returns to it.
                        if (sale.state == "PENDING") {
                            Text(
                                "La vente est enregistrée. Ne faites pas payer une deuxième fois.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Button(
                                {
                                    tariffId = sale.tarifId
                                    vm.sellClassicTicket(sale.tarifId, sale.requestKey)
                                },
                                Modifier.fillMaxWidth(),
                                enabled = !state.sellingTicket,
                            ) { Text(if (state.sellingTicket) "Vérification…" else "Récupérer le ticket") }
                        }
                    }
                    // "Nouveau ticket" is hidden while a sale is PENDING, so the only way forward
                    // from a pending sale is the retry button. It is also disabled while any
                    // request is running.
                    if (sale.state != "PENDING") OutlinedButton(
                        { vm.newClassicSale(); copied = false },
                        Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        enabled = !state.sellingTicket,
                    ) { Text("Nouveau ticket") }
                }
            } else {
                // Receives the first daily-sales entry, or null when the list is empty.
                TodaySalesCard(state.dailySales.firstOrNull())
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Tickets vendus", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    IconButton(
                        {
                            // Refresh reuses the committed page and filters from NwmState, not the
                            // local drafts, so it reloads exactly the list already on screen.
                            vm.loadClassicTickets(
                                state.ticketHistoryPage,
                                state.ticketHistorySearch,
                                state.ticketHistoryFrom,
                                state.ticketHistoryTo,
                                state.ticketHistoryState,
                            )
                        },
                        enabled = !state.loading,
                    ) { Icon(Icons.Default.ReceiptLong, null) }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Rechercher") },
                        trailingIcon = {
                            IconButton(
                                {
                                    keyboard?.hide()
                                    // A new search always restarts at page 1 with the current
                                    // drafts, because the old page number may exceed the filtered
                                    // result count.
                                    vm.loadClassicTickets(1, query, from, to, status)
                                },
                                enabled = !state.loading,
                            ) { Icon(Icons.Default.Search, "Rechercher") }
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = {
                            keyboard?.hide()
                            vm.loadClassicTickets(1, query, from, to, status)
                        }),
                    )
                    // Opens the filter sheet, which edits the date and state drafts.
                    FilledTonalIconButton(onClick = { filtersOpen = true }, Modifier.size(48.dp), shape = RoundedCornerShape(14.dp)) {
                        Icon(Icons.Default.ConfirmationNumber, "Modifier les filtres")
                    }
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    // The count and total come from the view model's history result, so they
                    // reflect the whole filtered set, not just the visible page.
                    Text(
                        "${state.ticketHistoryTotal} ticket(s)" + if (filtersActive) " · filtrés" else "",
                        color = NwmColors.MutedText,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Text("${state.ticketHistoryAmount.toInt()} F", color = NwmColors.Blue, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                }
                // Clearing resets every draft and reloads page 1 with empty filters. The keyed
                // remembers would also reset the drafts once the committed values change, but
                // clearing them here updates the fields at once.
                if (filtersActive) TextButton(onClick = {
                    query = ""
                    from = ""
                    to = ""
                    status = ""
                    vm.loadClassicTickets(1, "", "", "", "")
                }) { Text("Effacer les filtres") }
                // The empty-state text tells "no match for the filters" apart from "no sales yet",
                // using the committed filter flag.
                if (state.classicHistory.isEmpty()) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFF3F6FB), RoundedCornerShape(20.dp))
                            .padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Icon(Icons.Default.ReceiptLong, null, Modifier.size(32.dp), tint = Color(0xFF8092AE))
                        Text(if (filtersActive) "Aucun ticket ne correspond à ces filtres." else "Vos ventes apparaîtront ici.", color = Color(0xFF637087))
                    }
                }
                state.classicHistory.forEach { sale ->
                    Card(
                        Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        border = BorderStroke(1.dp, NwmColors.Rule),
                    ) {
                        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Box(
                                    Modifier
                                        .size(40.dp)
                                        .background(Color(0xFFEDF3FF), RoundedCornerShape(12.dp)),
                                    contentAlignment = Alignment.Center,
                                ) { Icon(Icons.Default.ConfirmationNumber, null, Modifier.size(20.dp), tint = Color(0xFF4268B3)) }
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                    Text(sale.tarif, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                                    Text(
                                        "Vente #${sale.saleId} · ${sale.createdAt.shortDateTime()}",
                                        color = Color(0xFF7B8798),
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                                Text(
                                    "${sale.montant.toInt()} F",
                                    color = Color(0xFF172840),
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                                TicketStatePill(sale.state)
                                // Resuming is offered only for PENDING or READY sales that carry a
                                // requestKey. It selects that tariff, re-requests the same sale
                                // with its key, and switches to the sale tab to show the outcome.
                                if (sale.state in listOf("PENDING", "READY") && sale.requestKey != null) {
                                    TextButton(
                                        {
                                            tariffId = sale.tarifId
                                            vm.sellClassicTicket(sale.tarifId, sale.requestKey)
                                            tab = 0
                                        },
                                        enabled = !state.sellingTicket,
                                    ) { Text("Reprendre") }
                                }
                            }
                        }
                    }
                }
                // The page size passed is 20; a page change passes only the new page number to
                // loadClassicTickets.
                Pagination(state.ticketHistoryPage, state.ticketHistoryTotal, 20) {
                    vm.loadClassicTickets(it)
                }
            }
        }
    }

    if (filtersOpen) {
        // Dismissing the sheet without applying throws away the date and state edits by restoring
        // them from NwmState. The search query is not part of the sheet and keeps its typed value.
        ModalBottomSheet(onDismissRequest = {
            filtersOpen = false
            from = state.ticketHistoryFrom
            to = state.ticketHistoryTo
            status = state.ticketHistoryState
        }) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, bottom = 32.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text("Filtrer les tickets", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    DateField("Du", from, { from = it }, Modifier.weight(1f))
                    DateField("Au", to, { to = it }, Modifier.weight(1f))
                }
                Text("État", style = MaterialTheme.typography.labelLarge)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Filter values sent to the view model are "", READY, PENDING and DONE, where
                    // the empty string means no state filter.
                    listOf("" to "Tous", "READY" to "Prêts", "PENDING" to "En attente", "DONE" to "Terminés").forEach { (value, label) ->
                        FilterChip(selected = status == value, onClick = { status = value }, label = { Text(label) })
                    }
                }
                Button(
                    {
                        filtersOpen = false
                        keyboard?.hide()
                        vm.loadClassicTickets(1, query, from, to, status)
                    },
                    Modifier.fillMaxWidth().heightIn(min = 50.dp),
                    enabled = from.isBlank() || to.isBlank() || from <= to,
                ) { Text("Appliquer") }
                // Resets everything, including the search query, and reloads page 1. This differs
                // from dismissing, which keeps the query and only restores the sheet fields.
                TextButton(
                    {
                        filtersOpen = false
                        query = ""
                        from = ""
                        to = ""
                        status = ""
                        vm.loadClassicTickets(1, "", "", "", "")
                    },
                    Modifier.fillMaxWidth(),
                ) { Text("Réinitialiser") }
            }
        }
    }

    // The dialog shows only while a tariff is selected; if the selection turns null, for example
    // after the tariff list empties, it disappears even with confirmSale still true.
    if (confirmSale) selectedTariff?.let { tariff ->
        AlertDialog(
            onDismissRequest = { confirmSale = false },
            confirmButton = {
                TextButton({
                    confirmSale = false
                    // A confirmed sale passes only the tariff id, with no request key, unlike the
                    // retry and resume paths, which pass the existing sale's key.
                    vm.sellClassicTicket(tariffId)
                }) { Text("Confirmer") }
            },
            dismissButton = { TextButton({ confirmSale = false }) { Text("Annuler") } },
            title = { Text("Confirmer la vente") },
            text = {
                Text(
                    "${tariff.nom}\nÀ encaisser : ${tariff.montant.toInt()} F\n\nUn nouveau code sera créé pour ce client.",
                )
            },
        )
    }
}

/**
 * Labels the sale tab header for a sale that isn't ready. Unlike ticketState, an unknown state is
 * returned as-is, so a new server state shows its raw name rather than a generic label.
 */
private fun String.ticketStateLabel() = when (this) {
    "PENDING" -> "En attente"
    "READY" -> "Ticket prêt"
    "DONE" -> "Vendu"
    "FAILED" -> "À vérifier"
    else -> this
}

/**
 * Turns an ISO-style "yyyy-MM-ddTHH:mm:ss" value into "yyyy-MM-dd HH:mm" by swapping T for a space
 * and keeping the first 16 characters. A null value gives an empty string; a shorter value is kept
 * whole.
 */
internal fun String?.shortDateTime() = this?.replace("T", " ")?.take(16).orEmpty()

/**
 * The getter and setter pairs below read and write the same MutableIntState or MutableState
 * holders that back the screen's remembered vars. Writes through them trigger recomposition just
 * like direct assignment.
 */
private fun selectedTarifId(state: MutableIntState): Int = state.intValue
private fun ticketPage(state: MutableIntState): Int = state.intValue
private fun setSelectedTarifId(state: MutableIntState, value: Int) { state.intValue = value }
private fun setTicketPage(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * Boolean holders: the sale confirmation dialog flag, the copied flag and the filter sheet flag.
 */
private fun isSaleConfirmOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setSaleConfirmOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isCopied(state: MutableState<Boolean>): Boolean = state.value
private fun setCopied(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isHistoryFilterOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setHistoryFilterOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * String holders: the four history filter drafts, which are query, from, to and state.
 */
private fun filterQuery(state: MutableState<String>): String = state.value
private fun setFilterQuery(state: MutableState<String>, value: String) { state.value = value }
private fun filterFrom(state: MutableState<String>): String = state.value
private fun setFilterFrom(state: MutableState<String>, value: String) { state.value = value }
private fun filterTo(state: MutableState<String>): String = state.value
private fun setFilterTo(state: MutableState<String>, value: String) { state.value = value }
private fun filterState(state: MutableState<String>): String = state.value
private fun setFilterState(state: MutableState<String>, value: String) { state.value = value }
/**
 * Unlike the sale tab's copy button, this copies a full multi-line message with tariff, code,
 * password and expiry. The expiry is formatted by ticketDate, so an unparsable value is pasted
 * raw. It then marks the copied flag.
 */
private fun copyTicketToClipboard(manager: ClipboardManager, sale: ClassicTicketSale, copied: MutableState<Boolean>) {
    manager.setText(AnnotatedString("Ticket Wi-Fi — ${sale.tarif}\nCode : ${sale.username}\nMot de passe : ${sale.password}\nValable jusqu’au ${ticketDate(sale.expiresAt)}"))
    setCopied(copied, true)
}

private fun sellTicket(model: NwmViewModel, sale: ClassicTicketSale, state: MutableIntState) {
    // Uses the sale's tariff when its id is positive, otherwise the id held in the given state.
    // For example, a sale with tarifId 0 falls back to the current selection. No request key is
    // passed.
    model.sellClassicTicket(sale.tarifId.takeIf { it > 0 } ?: selectedTarifId(state))
}
private fun reloadTicketHistory(model: NwmViewModel, state: NwmState) {
    // Reloads only the committed page number; no filter arguments are passed.
    model.loadClassicTickets(state.ticketHistoryPage)
}

/**
 * Mirrors the search field's handler: hides the keyboard, then loads page 1 with the draft query,
 * dates and state read from the holders.
 */
private fun searchTickets(
    controller: SoftwareKeyboardController?,
    model: NwmViewModel,
    query: MutableState<String>,
    from: MutableState<String>,
    to: MutableState<String>,
    stateFilter: MutableState<String>,
    keyboardActions: KeyboardActionScope
) {
    controller?.hide(); model.loadClassicTickets(1, filterQuery(query), filterFrom(from), filterTo(to), filterState(stateFilter))
}
/**
 * Mirrors the inline clear action: empties all four drafts, then reloads page 1 with no filters.
 */
private fun clearTicketFilters(model: NwmViewModel, query: MutableState<String>, from: MutableState<String>, to: MutableState<String>, stateFilter: MutableState<String>) {
    setFilterQuery(query, ""); setFilterFrom(from, ""); setFilterTo(to, ""); setFilterState(stateFilter, ""); model.loadClassicTickets(1, "", "", "", "")
}
/**
 * Mirrors the filter sheet's dismiss handler: closes the sheet and restores the date and state
 * drafts from the committed NwmState values, leaving the query draft alone.
 */
private fun resetTicketHistoryFilters(state: NwmState, historyOpen: MutableState<Boolean>, from: MutableState<String>, to: MutableState<String>, stateFilter: MutableState<String>) {
    setHistoryFilterOpen(historyOpen, false); setFilterFrom(from, state.ticketHistoryFrom); setFilterTo(to, state.ticketHistoryTo); setFilterState(stateFilter, state.ticketHistoryState)
}

/**
 * Calls ClassicTicketsScreen with the same arguments and adds no state or modifiers of its own.
 */
@Composable
private fun restartClassicTicketsScreen(state: NwmState, model: NwmViewModel) {
    ClassicTicketsScreen(state, model)
}

/**
 * Delegates to TicketCredential unchanged, so the 6-character size rule applies the same way.
 */
@Composable
private fun restartTicketCredential(label: String, value: String) {
    TicketCredential(label, value)
}

/**
 * Delegates to TicketStatePill unchanged, keeping its colour and label mapping.
 */
@Composable
private fun restartTicketStatePill(status: String) {
    TicketStatePill(status)
}
