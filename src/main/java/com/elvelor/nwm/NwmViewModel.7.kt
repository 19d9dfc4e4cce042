package com.elvelor.nwm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.elvelor.nwm.data.NwmRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class NwmViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = NwmRepository()

    private val _state = MutableStateFlow(NwmState())
    val state: StateFlow<NwmState> = _state

    private suspend fun loadData() {
        // Without a user, nothing is loaded and the state stays unchanged.
        val user = _state.value.user ?: return
        val rec = if (user.can("sales.recharges.view")) repo.recharges() else null
        val cl = if (user.can("clients.view")) repo.clientsPage("") else null
        // Sections the user may not view are reset to empty lists and zeros. The search is cleared
        // because clients were fetched unfiltered.
        _state.value = _state.value.copy(
            clients = cl?.items ?: emptyList(),
            clientsTotal = cl?.total ?: 0, clientsAll = cl?.total ?: 0,
            tariffs = if (user.can("tariffs.view") && user.can("clients.recharge")) repo.tariffs() else emptyList(),
            recharges = rec?.items ?: emptyList(),
            sales = if (user.can("sales.recharges.view")) repo.dailySales(1) else emptyList(),
            rechPage = rec?.page ?: 1, rechTotal = rec?.total ?: 0,
            rechRevenu = rec?.totalAmount ?: 0.0,
            clientSearch = ""
        )
        // solde portefeuille : revendeur ayant wallet.self
        if (user.role == "REVENDEUR" && user.can("resellers.wallet.self")) {
            // For any other user, the previous wallet value is kept.
            _state.value = _state.value.copy(wallet = repo.wallet())
        }
    }

    fun searchClients(search: String) = run {
        val page = repo.clientsPage(search = search)
        // clientsAll is left alone so it still holds the unfiltered total.
        _state.value = _state.value.copy(clients = page.items, clientsTotal = page.total, clientSearch = search)
    }

    fun refreshClients() = run {
        val page = repo.clientsPage(search = _state.value.clientSearch)
        // toujours compter l'ensemble des clients
        val all = if (_state.value.clientSearch.isBlank()) page else repo.clientsPage(search = "")
        _state.value = _state.value.copy(clients = page.items, clientsTotal = page.total, clientsAll = all.total, info = "Liste des clients actualisée")
    }

    fun createClient(nom: String, tel: String) = run {
        repo.createClient(nom, tel)
        // The search is dropped and the full list reloaded, so clientsAll includes the new client.
        val page = repo.clientsPage(search = "")
        _state.value = _state.value.copy(clients = page.items, clientsTotal = page.total, clientsAll = page.total, clientSearch = "", info = "Client créé avec succès")
    }

    fun showClient(code: String) = run { _state.value = _state.value.copy(clientDetail = repo.client(code)) }

    fun closeClient() {
        _state.value = _state.value.copy(clientDetail = null)
    }

}
