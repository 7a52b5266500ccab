package org.galvetec.tickets

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.Dispatchers
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * The app as a person starts it: MainActivity launched after the test set up the server (and, if
 * it wants, a stored session with Banc.session), under a Compose rule whose effects run on the
 * main thread as on a phone. The server of stubs/ is started first.
 */
@OptIn(ExperimentalTestApi::class)
class Appli : TestRule {
    val regle = createEmptyComposeRule(Dispatchers.Main)
    private var scenario: ActivityScenario<MainActivity>? = null

    override fun apply(base: Statement, description: Description): Statement {
        Banc.demarrer()
        val suite = object : Statement() {
            override fun evaluate() = try { base.evaluate() } finally { scenario?.close() }
        }
        return regle.apply(suite, description)
    }

    fun lancer() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    /** Waits (real time: the server answers over the network) until the text shows. */
    fun attendre(texte: String, ms: Long = 15_000): SemanticsNodeInteraction {
        regle.waitUntil(ms) { regle.onAllNodesWithText(texte, substring = true).fetchSemanticsNodes().isNotEmpty() }
        return regle.onAllNodesWithText(texte, substring = true)[0]
    }

    /** Waits until no node shows the text any more. */
    fun attendreAbsence(texte: String, ms: Long = 15_000) =
        regle.waitUntil(ms) { regle.onAllNodesWithText(texte, substring = true).fetchSemanticsNodes().isEmpty() }

    /** Scrolls to the node with exactly this text and taps it. */
    fun cliquer(texte: String) {
        attendre(texte)
        val noeud = regle.onNodeWithText(texte)
        // Outside a scrolling list there is nothing to scroll.
        runCatching { noeud.performScrollTo() }
        noeud.performClick()
    }
}
