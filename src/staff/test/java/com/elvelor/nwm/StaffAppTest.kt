/*
 * Drives MainActivity under Robolectric through the whole staff flow. It dismisses the first
 * prompt, signs in as admin, visits Historique, Tickets and Hybride, signs out, then signs in as
 * revendeur and opens Portefeuille. Each step waits for a text that only the target screen shows
 * before it clicks or captures, and it hands showScreen a name built from the section.
 */
package com.elvelor.nwm

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Signs in from MainActivity as a new user would and opens each staff section. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h720dp-xhdpi")
class StaffAppTest {
    /**
     * Lower order values wrap the higher ones, so StandInRule and FreshViewModels are in place
     * before the activity rule launches MainActivity.
     */
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val freshViewModels = FreshViewModels()
    @get:Rule(order = 2) val app = createAndroidComposeRule<MainActivity>()

    private fun signIn(username: String, password: String) {
        // performTextReplacement overwrites what a field already holds, so values left from the
        // first sign-in do not get appended to on the second.
        app.onNodeWithText("Code organisation").performTextReplacement("site-demo")
        app.onNodeWithText("Nom d’utilisateur").performTextReplacement(username)
        app.onNodeWithText("Mot de passe").performTextReplacement(password)
        app.onNodeWithText("Se connecter").performClick()
    }

    /**
     * For example, open("Tickets", "Nouveau ticket") clicks the tab, waits for Nouveau ticket,
     * then passes staff-Tickets to showScreen.
     */
    private fun open(section: String, shows: String) {
        app.onNodeWithText(section).performClick()
        app.waitForText(shows)
        showScreen(app, "staff-$section")
    }

    @Test fun signsInAndOpensEachSection() {
        // The sign-in form is only reached after this prompt is waited for and dismissed.
        app.waitForText("Plus tard")
        app.onNodeWithText("Plus tard").performClick()
        signIn("admin", "admin123")
        app.waitForText("C1001 · 97000001")
        showScreen(app, "staff-Clients")
        open("Historique", "Ventes du jour")
        open("Tickets", "Nouveau ticket")
        open("Hybride", "Mode hybride")
        // Signing out returns to the sign-in form, so the same signIn helper serves the second
        // account.
        app.onNodeWithContentDescription("Déconnexion").performClick()
        signIn("revendeur", "revendeur123")
        app.waitForText("Portefeuille")
        open("Portefeuille", "Mon solde")
    }
}
