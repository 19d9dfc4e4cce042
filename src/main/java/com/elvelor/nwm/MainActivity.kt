package com.elvelor.nwm

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elvelor.nwm.data.AppVersion

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { NwmTheme { NwmApp(viewModel()) } }
    }
}

/** Sign-in, or the home of the signed-in user or client; the update dialog and payment links over both. */
@Composable
fun NwmApp(vm: NwmViewModel) {
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    LaunchedEffect(Unit) { vm.checkAppUpdate(BuildConfig.VERSION_CODE) }
    LifecycleEventEffect(Lifecycle.Event.ON_START) { vm.onAppForeground() }
    LaunchedEffect(state.paymentUrl) {
        val url = state.paymentUrl ?: return@LaunchedEffect
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        vm.consumePaymentUrl()
    }
    when {
        state.user != null -> StaffHome(state, vm)
        state.client != null -> ClientHome(state, vm)
        else -> SignInScreen(state, vm)
    }
    state.appUpdate?.let { AppUpdateDialog(it, vm) }
}

@Composable
private fun AppUpdateDialog(update: AppVersion, vm: NwmViewModel) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = { if (!update.required) vm.dismissAppUpdate() },
        confirmButton = {
            TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.apkUrl))) }) { Text("Mettre à jour") }
        },
        dismissButton = if (update.required) null else ({ TextButton(vm::dismissAppUpdate) { Text("Plus tard") } }),
        title = { Text("Version ${update.versionName} disponible") },
        text = { Text(update.message ?: if (update.required) "Cette mise à jour est obligatoire." else "Une nouvelle version de l’application est disponible.") },
    )
}
