/*
 * Keeps the login session in a private SharedPreferences file: the access and refresh tokens, a
 * session type of STAFF or CLIENT, the chosen organisation slug, and a User or Client cached as
 * JSON. Each save method writes a whole session in one edit and drops the other kind's cached
 * profile. The update methods change tokens or the profile in place. selectOrganization clears the
 * session before it changes the slug.
 */
package com.elvelor.nwm.data

import android.content.Context
import androidx.core.content.edit
import com.google.gson.GsonBuilder

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("nwm_session", Context.MODE_PRIVATE)
    private val gson = GsonBuilder().create()

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit { if (value == null) remove("token") else putString("token", value) }

    var refreshToken: String?
        get() = prefs.getString("refresh_token", null)
        set(value) = prefs.edit { if (value == null) remove("refresh_token") else putString("refresh_token", value) }

    var sessionType: String?
        get() = prefs.getString("session_type", null)
        set(value) = prefs.edit { if (value == null) remove("session_type") else putString("session_type", value) }

    var organizationSlug: String
        get() = prefs.getString("organization_slug", "") ?: ""
        /**
         * Blank means no organisation: the setter removes the key and the getter returns "" when
         * it is absent.
         */
        private set(value) = prefs.edit { if (value.isBlank()) remove("organization_slug") else putString("organization_slug", value) }

    fun selectOrganization(rawSlug: String) {
        val normalized = rawSlug.trim().lowercase()
        // Input is trimmed and lowercased first, so "  Acme-1 " becomes "acme-1" and passes. A
        // non-empty slug needs 3 to 64 characters and must start and end with a letter or digit,
        // so "ab" fails. Empty is allowed and unsets the organisation.
        require(normalized.isEmpty() || normalized.matches(Regex("^[a-z0-9][a-z0-9-]{1,62}[a-z0-9]$"))) {
            "Code organisation invalide. Utilisez uniquement lettres, chiffres et tirets."
        }
        // Switching organisation drops the current session.
        if (organizationSlug != normalized) {
            // The session is cleared before the new slug is stored. Selecting the same slug again
            // leaves the session untouched.
            clear()
            organizationSlug = normalized
        }
    }

    /**
     * runCatching turns unparseable JSON into null instead of an exception.
     */
    fun getCachedUser(): User? = prefs.getString("cached_user", null)
        ?.runCatching { gson.fromJson(this, User::class.java) }
        ?.getOrNull()

    fun getCachedClient(): Client? = prefs.getString("cached_client", null)
        ?.runCatching { gson.fromJson(this, Client::class.java) }
        ?.getOrNull()

    fun saveStaffSession(accessToken: String, refreshToken: String, user: User) {
        prefs.edit {
            putString("token", accessToken)
            putString("refresh_token", refreshToken)
            putString("session_type", "STAFF")
            putString("cached_user", gson.toJson(user))
            remove("cached_client")
        }
    }

    fun saveClientSession(accessToken: String, refreshToken: String, client: Client) {
        // The password is not kept in the cached client.
        prefs.edit {
            putString("token", accessToken)
            putString("refresh_token", refreshToken)
            putString("session_type", "CLIENT")
            putString("cached_client", gson.toJson(client.copy(hotspotPassword = null)))
            remove("cached_user")
        }
    }

    /**
     * The session type and the cached profile are left as they are.
     */
    fun updateTokens(accessToken: String, newRefreshToken: String) {
        prefs.edit {
            putString("token", accessToken)
            putString("refresh_token", newRefreshToken)
        }
    }

    fun updateUser(user: User) {
        prefs.edit { putString("cached_user", gson.toJson(user)) }
    }

    fun updateClient(client: Client) {
        prefs.edit { putString("cached_client", gson.toJson(client.copy(hotspotPassword = null))) }
    }

    /**
     * The organisation slug is kept, which lets selectOrganization store a new slug right after
     * this call.
     */
    fun clear() {
        prefs.edit {
            remove("token")
            remove("refresh_token")
            remove("session_type")
            remove("cached_user")
            remove("cached_client")
        }
    }
}
