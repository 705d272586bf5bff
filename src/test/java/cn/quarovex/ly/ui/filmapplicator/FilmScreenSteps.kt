package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction

/** Steps on the film applicator's screen that both of its test classes take. */
internal interface FilmScreenSteps {
    val rule: ComposeTestRule

    fun until(condition: () -> Boolean) {
        rule.waitUntil(20_000) { condition() }
        rule.waitForIdle()
    }

    fun click(text: String, index: Int = 0) {
        // Dialogs that follow background work appear a little later.
        until { rule.onAllNodesWithText(text).fetchSemanticsNodes().size > index }
        val node = rule.onAllNodesWithText(text)[index]
        runCatching { node.performScrollTo() }
        node.performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /** The dialogs' buttons share their labels with the section's chips. */
    fun clickInDialog(text: String, index: Int = 0) {
        rule.onAllNodes(hasText(text) and hasAnyAncestor(isDialog()))[index].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    fun showsText(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}
