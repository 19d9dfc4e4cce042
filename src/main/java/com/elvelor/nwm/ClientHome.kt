/*
 * Hosts the client home. It keeps five remembered flags, builds ClientHomeContent with them and
 * shows it in a scaffold whose top bar refreshes or logs out. The dialogs are chosen after the
 * scaffold: the coffre intent and voucher dialogs follow state fields set by the view model, and
 * the others follow flags set by the content's buttons. The tarif and coffre choices hold their
 * selected ids in remembered int states, where 0 means nothing is selected and the confirm button
 * is disabled. VoucherScanner turns its flag into one camera launch and passes the trimmed text to
 * inspectClientVoucher.
 */
package com.elvelor.nwm

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.elvelor.nwm.data.ClientPaymentOptions
import com.elvelor.nwm.data.ClientVoucher
import com.elvelor.nwm.data.CoffreIntent
import com.elvelor.nwm.data.Tarif
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.delay

/** The client home: ClientHomeContent in a scaffold, and the dialogs that its buttons open. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClientHome(state: NwmState, vm: NwmViewModel) {
    // These holders are remembered here and passed into ClientHomeContent, so a tap inside the
    // list and the dialogs below read the same values.
    val onlineChoice = remember { mutableStateOf(false) }
    val coffreChoice = remember { mutableStateOf(false) }
    val scannerOpen = remember { mutableStateOf(false) }
    val supportOpen = remember { mutableStateOf(false) }
    val ticketPointsOpen = remember { mutableStateOf(false) }
    val options = state.clientPaymentOptions
    // A new ClientHomeContent is built on every recomposition; it caches its list builder only by
    // state, dashboard, view model and options.
    val content = ClientHomeContent(
        state, vm, state.clientDashboard, options, onlineChoice, coffreChoice, scannerOpen, supportOpen, ticketPointsOpen,
    )
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(state.client?.nom ?: "Mon espace") },
                actions = {
                    IconButton(vm::refreshClientSpace) { Icon(Icons.Default.Refresh, "Actualiser") }
                    IconButton(vm::logout) { Icon(Icons.AutoMirrored.Filled.Logout, "Déconnexion") }
                },
            )
        },
    ) { padding -> content(padding) }

    // Both choice dialogs need loaded options. While options is null, a raised flag shows nothing
    // and stays raised until the options arrive.
    if (onlineChoice.value && options != null) TarifChoiceDialog("Payer en ligne", options.tarifs, { onlineChoice.value = false }) {
        vm.startClientOnlinePayment(it)
    }
    if (coffreChoice.value && options != null) CoffreChoiceDialog(options, vm) { coffreChoice.value = false }
    // This dialog follows state.coffreIntent alone: it appears after createCoffreIntent succeeds
    // and goes away when the view model clears the intent.
    state.coffreIntent?.let { CoffreIntentDialog(it, vm) }
    VoucherScanner(scannerOpen, vm)
    state.clientVoucher?.let { VoucherDialog(it, state, vm) }
    // Closing lowers the flag and also calls closeClientSupport; until a thread is set again, the
    // dialog shows its loading block.
    if (supportOpen.value) SupportDialog(state, vm) { supportOpen.value = false; vm.closeClientSupport() }
    if (ticketPointsOpen.value) TicketPointsDialog(vm) { ticketPointsOpen.value = false }
}

@Composable
private fun TarifRow(tarif: Tarif, tarifId: MutableIntState) = Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    // remember(tarif) keeps one SelectTarifAction per tarif across recompositions, and the radio
    // is checked when the shared id equals this tarif's id.
    RadioButton(tarifId.intValue == tarif.id, remember(tarif) { SelectTarifAction(tarif, tarifId) })
    // toInt drops the decimals, so 6000.0 shows as "6000 F".
    Text("${tarif.nom} · ${tarif.montant.toInt()} F")
}

@Composable
private fun TarifChoiceDialog(title: String, tarifs: List<Tarif>, close: () -> Unit, pay: (Int) -> Unit) {
    // The first tarif is preselected; with an empty list the id is 0 and Payer stays disabled. The
    // remember has no key, so a changed list keeps the old id.
    val tarifId = remember { mutableIntStateOf(tarifs.firstOrNull()?.id ?: 0) }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton({ pay(tarifId.intValue); close() }, enabled = tarifId.intValue > 0) { Text("Payer") } },
        dismissButton = { TextButton(close) { Text("Annuler") } },
        title = { Text(title) },
        text = { Column { tarifs.forEach { TarifRow(it, tarifId) } } },
    )
}

@Composable
private fun CoffreChoiceDialog(options: ClientPaymentOptions, vm: NwmViewModel, close: () -> Unit) {
    // Both ids start on the first entries; an empty list gives 0, which keeps the confirm button
    // disabled.
    val coffreId = remember { mutableIntStateOf(options.coffres.firstOrNull()?.id ?: 0) }
    val tarifId = remember { mutableIntStateOf(options.tarifs.firstOrNull()?.id ?: 0) }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton({ vm.createCoffreIntent(coffreId.intValue, tarifId.intValue); close() }, enabled = coffreId.intValue > 0 && tarifId.intValue > 0) {
                Text("Payer au coffre")
            }
        },
        dismissButton = { TextButton(close) { Text("Annuler") } },
        title = { Text("Payer au coffre") },
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                item { SectionTitle("Coffre") }
                // Coffre rows come from CoffreItemContent with the shared coffreId, and tarif rows
                // reuse TarifRow with tarifId, so both selections live in this dialog's two int
                // states.
                items(options.coffres.size, contentType = CoffreItemContentType(CoffreItemsNullContentType, options.coffres)) { index ->
                    CoffreItemContent(options.coffres, coffreId)(this, index, currentComposer, 0)
                }
                item { SectionTitle("Forfait") }
                items(options.tarifs.size, contentType = TarifItemContentType(CoffreItemsNullContentType, options.tarifs)) { index ->
                    TarifRow(options.tarifs[index], tarifId)
                }
            }
        },
    )
}

@Composable
private fun CoffreIntentDialog(intent: CoffreIntent, vm: NwmViewModel) {
    // Only a PENDING intent offers cancelling and shows the expiry. Dismiss requests are ignored,
    // so the dialog leaves only through Fermer or a state change.
    val pending = intent.status == "PENDING"
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { TextButton(vm::closeCoffreIntent) { Text("Fermer") } },
        dismissButton = if (pending) ({ TextButton(vm::cancelCoffreIntent) { Text("Annuler la demande") } }) else null,
        title = {
            Text(
                when (intent.status) {
                    "PENDING" -> "Insérez ${intent.remainingAmount} F dans le coffre"
                    "COMPLETED" -> "Paiement reçu"
                    "EXPIRED" -> "Demande expirée"
                    "CANCELLED" -> "Demande annulée"
                    else -> "Paiement non abouti"
                },
            )
        },
        text = {
            Text(
                "${intent.coffreNom} · ${intent.siteNom}\n${intent.tarifNom} · ${intent.dureeMinutes} min\n" +
                    "Reçu : ${intent.amountReceived} F sur ${intent.amountExpected} F\nCompte ${intent.clientCode} · ${intent.clientPhoneMasked}" +
                    (intent.failureMessage?.let { "\n$it" } ?: "") + (if (pending) "\nValable jusqu’à ${intent.expiresAt.shortDateTime()}" else ""),
            )
        },
    )
}

/** Opens the camera scanner when its flag is set; the scanned text goes to inspectClientVoucher. */
@Composable
private fun VoucherScanner(open: MutableState<Boolean>, vm: NwmViewModel) {
    // A cancelled scan gives null contents and does nothing; otherwise the surrounding spaces are
    // trimmed, so " BON-A1B2C3 " is inspected as BON-A1B2C3.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result -> result.contents?.let { vm.inspectClientVoucher(it.trim()) } }
    // The effect restarts each time the flag changes. Setting the flag back to false before
    // launching opens the camera once per tap, and the restart caused by false returns at once.
    LaunchedEffect(open.value) {
        if (!open.value) return@LaunchedEffect
        open.value = false
        scanner.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setPrompt("Scannez le QR du bon").setBeepEnabled(false))
    }
}

@Composable
private fun VoucherDialog(voucher: ClientVoucher, state: NwmState, vm: NwmViewModel) = AlertDialog(
    onDismissRequest = vm::closeClientVoucher,
    confirmButton = {
        TextButton(vm::redeemClientVoucher, enabled = voucher.status == "ACTIVE" && !state.loading) { Text("Utiliser ce bon") }
    },
    dismissButton = { TextButton(vm::closeClientVoucher) { Text("Fermer") } },
    title = { Text("Bon ${voucher.tariffName}") },
    text = {
        Text(
            "${voucher.amount.toInt()} F · ${voucher.durationMinutes} min\n${voucher.siteName} · ${voucher.coffreName}\n" +
                "Pour le compte ${voucher.targetClientCode}\nÉtat : ${voucher.status}",
        )
    },
)

@Composable
private fun SupportDialog(state: NwmState, vm: NwmViewModel, close: () -> Unit) {
    // The draft survives recompositions and is emptied after each send.
    var text by remember { mutableStateOf("") }
    // A silent refresh while the thread is open shows the support's answers.
    LaunchedEffect(Unit) {
        while (true) {
            delay(5_000)
            vm.loadClientSupport(silent = true)
        }
    }
    val messages = state.supportThread?.messages.orEmpty()
    val message = SupportMessageItemContent(messages)
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton({ vm.sendClientSupportMessage(text.trim()); text = "" }, enabled = text.isNotBlank() && !state.loading) { Text("Envoyer") }
        },
        dismissButton = { TextButton(close) { Text("Fermer") } },
        title = { Text("Assistance") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                LazyColumn(Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A null thread means it is not loaded yet and shows the loading block; an
                    // empty thread shows the first-message hint; messages follow either one.
                    if (state.supportThread == null) item { LoadingBlock() }
                    else if (messages.isEmpty()) item { Text("Écrivez votre premier message.", color = NwmColors.MutedText) }
                    items(messages.size) { message(this, it) }
                }
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("Votre message") })
            }
        },
    )
}

@Composable
private fun TicketPointsDialog(vm: NwmViewModel, close: () -> Unit) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton({ vm.claimTicketPoints(username, password); close() }, enabled = username.isNotBlank() && password.isNotBlank()) {
                Text("Convertir")
            }
        },
        dismissButton = { TextButton(close) { Text("Annuler") } },
        title = { Text("Points d’un ticket") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(username, { username = it }, label = { Text("Identifiant du ticket") }, singleLine = true)
                OutlinedTextField(
                    password,
                    { password = it },
                    label = { Text("Mot de passe du ticket") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
            }
        },
    )
}
