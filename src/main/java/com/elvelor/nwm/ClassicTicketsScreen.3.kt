package com.elvelor.nwm

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import com.elvelor.nwm.data.ClassicTicketSale

// This file holds the latter part of the classic tickets screen: small state readers and writers,
// the clipboard copy, the ticket sale and history actions, and the restart wrappers.
// Used here, declared in other parts:
//   private fun ticketDate(value: String): String
//   @Composable private fun TicketCredential(s: String, s1: String)
//   @Composable private fun TicketStatePill(s: String)
//   @Composable fun ClassicTicketsScreen(state: NwmState, vm: NwmViewModel)
private fun selectedTarifId(state: MutableIntState): Int = state.intValue
private fun ticketPage(state: MutableIntState): Int = state.intValue
private fun setSelectedTarifId(state: MutableIntState, value: Int) { state.intValue = value }
private fun setTicketPage(state: MutableIntState, value: Int) { state.intValue = value }
private fun isSaleConfirmOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setSaleConfirmOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isCopied(state: MutableState<Boolean>): Boolean = state.value
private fun setCopied(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isHistoryFilterOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setHistoryFilterOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun filterQuery(state: MutableState<String>): String = state.value
private fun setFilterQuery(state: MutableState<String>, value: String) { state.value = value }
private fun filterFrom(state: MutableState<String>): String = state.value
private fun setFilterFrom(state: MutableState<String>, value: String) { state.value = value }
private fun filterTo(state: MutableState<String>): String = state.value
private fun setFilterTo(state: MutableState<String>, value: String) { state.value = value }
private fun filterState(state: MutableState<String>): String = state.value
private fun setFilterState(state: MutableState<String>, value: String) { state.value = value }
private fun copyTicketToClipboard(manager: ClipboardManager, sale: ClassicTicketSale, copied: MutableState<Boolean>) {
    // Builds a four-line French text with tariff, code, password and expiry. The copied flag is
    // set only after the text is handed to the clipboard.
    manager.setText(AnnotatedString("Ticket Wi-Fi — ${sale.tarif}\nCode : ${sale.username}\nMot de passe : ${sale.password}\nValable jusqu’au ${ticketDate(sale.expiresAt)}"))
    setCopied(copied, true)
}

private fun sellTicket(model: NwmViewModel, sale: ClassicTicketSale, state: MutableIntState) {
    // A tariff id of zero or below means the sale carries no tariff, so the sale falls back to the
    // tariff currently selected on screen.
    model.sellClassicTicket(sale.tarifId.takeIf { it > 0 } ?: selectedTarifId(state))
}
private fun reloadTicketHistory(model: NwmViewModel, state: NwmState) {
    // This reloads the page already shown, keeping its position.
    model.loadClassicTickets(state.ticketHistoryPage)
}

private fun searchTickets(
    controller: SoftwareKeyboardController?,
    model: NwmViewModel,
    query: MutableState<String>,
    from: MutableState<String>,
    to: MutableState<String>,
    stateFilter: MutableState<String>,
    keyboardActions: KeyboardActionScope
) {
    // A new search always restarts at page 1, because the filtered result may hold fewer pages
    // than the page being shown.
    controller?.hide(); model.loadClassicTickets(1, filterQuery(query), filterFrom(from), filterTo(to), filterState(stateFilter))
}
private fun clearTicketFilters(model: NwmViewModel, query: MutableState<String>, from: MutableState<String>, to: MutableState<String>, stateFilter: MutableState<String>) {
    // The local fields are emptied before the reload, so the inputs and the list both show the
    // unfiltered state. Paging restarts at 1.
    setFilterQuery(query, ""); setFilterFrom(from, ""); setFilterTo(to, ""); setFilterState(stateFilter, ""); model.loadClassicTickets(1, "", "", "", "")
}
private fun resetTicketHistoryFilters(state: NwmState, historyOpen: MutableState<Boolean>, from: MutableState<String>, to: MutableState<String>, stateFilter: MutableState<String>) {
    // This discards unapplied edits by copying back the from, to and state values held in
    // NwmState. The text query is left as typed.
    setHistoryFilterOpen(historyOpen, false); setFilterFrom(from, state.ticketHistoryFrom); setFilterTo(to, state.ticketHistoryTo); setFilterState(stateFilter, state.ticketHistoryState)
}

@Composable
private fun restartClassicTicketsScreen(state: NwmState, model: NwmViewModel) {
    ClassicTicketsScreen(state, model)
}

@Composable
private fun restartTicketCredential(label: String, value: String) {
    TicketCredential(label, value)
}

@Composable
private fun restartTicketStatePill(status: String) {
    TicketStatePill(status)
}
