package com.elvelor.nwm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Organisation code, then a staff username or a client's code or phone, and the password. */
@Composable
fun SignInScreen(state: NwmState, vm: NwmViewModel) {
    val clientMode = BuildConfig.APP_MODE == "CLIENT"
    var organization by rememberSaveable { mutableStateOf(state.organizationSlug) }
    var identifier by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold, color = NwmColors.Blue)
        Text(if (clientMode) "Espace client Wi-Fi" else "Espace vendeur", color = NwmColors.MutedText)
        Message(state.error, true, vm::clearMessage)
        Message(state.notice, false, vm::clearMessage)
        OutlinedTextField(organization, { organization = it }, Modifier.fillMaxWidth(), label = { Text("Code organisation") }, singleLine = true)
        OutlinedTextField(
            identifier,
            { identifier = it },
            Modifier.fillMaxWidth(),
            label = { Text(if (clientMode) "Code client ou téléphone" else "Nom d’utilisateur") },
            singleLine = true,
        )
        OutlinedTextField(
            password,
            { password = it },
            Modifier.fillMaxWidth(),
            label = { Text("Mot de passe") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        Button(
            {
                if (clientMode) vm.clientLogin(organization, identifier, password) else vm.login(organization, identifier, password)
            },
            Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = !state.loading && identifier.isNotBlank() && password.isNotBlank(),
        ) { Text(if (state.loading) "Connexion…" else "Se connecter") }
    }
}
