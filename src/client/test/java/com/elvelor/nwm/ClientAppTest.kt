/*
 * Drives the client program end to end under Robolectric. It fills the sign-in form of
 * MainActivity, waits for the home screen, then opens five home dialogs in turn and captures each
 * one with showScreen. The three rules apply in order of their values: JUnit treats lower values
 * as outer rules, so standIn and freshViewModels wrap the rule that launches the activity. The
 * open helper scrolls to a button, taps it, runs an optional host step, waits for the dialog's
 * text, captures it and closes it, so each dialog starts from a home with no dialog open.
 */
package com.elvelor.nwm

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.client.android.Intents
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Signs in from MainActivity as a client and opens each dialog of the client home. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h720dp-xhdpi")
class ClientAppTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val freshViewModels = FreshViewModels()
    @get:Rule(order = 2) val app = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = app.onNodeWithText(text).performClick()

    private fun open(button: String, shows: String, name: String, close: String, host: () -> Unit = {}) {
        // The home is a lazy list, so a button lower down is not composed until it is scrolled
        // into view; performScrollToNode brings it in before the click.
        app.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(button))
        click(button)
        // host runs between the click and the wait, which is the point where a test can answer an
        // activity that the click launched.
        host()
        app.waitForText(shows)
        showScreen(app, "client-$name")
        click(close)
    }

    @Test fun signsInAndOpensEachDialog() {
        app.waitForText("Plus tard")
        click("Plus tard")
        app.onNodeWithText("Code organisation").performTextReplacement("site-demo")
        app.onNodeWithText("Code client ou téléphone").performTextReplacement("C1001")
        app.onNodeWithText("Mot de passe").performTextReplacement("1234")
        click("Se connecter")
        app.waitForText("Recevoir mon cadeau")
        showScreen(app, "client-home")
        open("Payer en ligne", "1 mois · 6000 F", "online", "Annuler")
        open("Payer au coffre", "Coffre Gare", "coffre", "Annuler")
        // The scanner is another activity: the test hands its result back.
        open("Scanner un QR", "Bon 1 jour", "voucher", "Fermer") {
            app.waitForIdle()
            val scanner = shadowOf(app.activity)
            // Robolectric records the activity started for a result; receiveResult returns
            // RESULT_OK with the scanned text padded by spaces, which VoucherScanner trims before
            // calling inspectClientVoucher.
            scanner.receiveResult(scanner.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, " BON-A1B2C3 "))
        }
        open("Contacter l’assistance", "Écrivez votre premier message.", "support", "Fermer")
        open("Convertir en points", "Points d’un ticket", "ticket-points", "Annuler")
    }
}
