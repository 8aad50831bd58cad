package com.dalritor.app.jobs

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.toSize
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalritor.app.DalritorApplication
import com.dalritor.app.MainActivity
import com.dalritor.app.data.AppSettings
import com.dalritor.app.data.api.PlumAuthRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import kotlin.math.abs

/** A node's unclipped bounds in its root (boundsInRoot is empty for nodes scrolled out of view). */
val SemanticsNode.box: Rect get() = Rect(positionInRoot, size.toSize())

/** Drops the settings and account singletons, which outlive a Robolectric test. */
fun dropAppSingletons() {
    AppSettings::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    PlumAuthRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/**
 * Local-mode job tests: MainActivity under Robolectric, driven through its own screens.
 * The settings and account singletons outlive a Robolectric test, so each test drops them and
 * runs the application's wiring again before the activity starts (and drops them again after,
 * so later test classes start clean too).
 */
@RunWith(AndroidJUnit4::class)
abstract class LocalJobTest {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            after()
            app.onCreate()
        }

        override fun after() = dropAppSingletons()
    }).around(compose)

    val app: DalritorApplication get() = ApplicationProvider.getApplicationContext()
    val repo get() = app.financeRepository
    val settings get() = app.appSettings

    fun <T> stored(flow: Flow<T>): T = runBlocking { flow.first() }

    /**
     * Waits until [done]. A write hops between Room's threads and the main looper, which only runs
     * while the test idles it, hence waitForIdle in the loop.
     */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            compose.waitForIdle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun <T> waitStored(flow: Flow<T>, check: (T) -> Boolean) =
        waitFor("a stored value") { check(stored(flow)) }

    fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun waitText(text: String, substring: Boolean = false) = waitFor("\"$text\"") { shown(text, substring) }

    fun waitGone(text: String, substring: Boolean = false) = waitFor("\"$text\" to go") { !shown(text, substring) }

    /** Taps the clickable element labelled [text] (button, row, tab), scrolling it into view first. */
    fun tap(text: String, substring: Boolean = false) {
        waitText(text, substring)
        val clickable = compose.onAllNodes(hasText(text, substring) and hasClickAction())
        // The extended FAB's label is not merged into its clickable node; a tap on the label reaches it.
        val node = if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable[0]
        else compose.onAllNodesWithText(text, substring, useUnmergedTree = true)[0]
        node.apply {
            runCatching { performScrollTo() }
        }.performClick()
        compose.waitForIdle()
    }

    /** Types into the text field labelled [label], replacing what it held. */
    fun type(label: String, text: String) {
        val matcher = hasSetTextAction() and hasText(label)
        // A form opens in its own dialog window, which can take a moment to show up.
        waitFor("field \"$label\"") { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        val field = compose.onAllNodes(matcher)[0]
        runCatching { field.performScrollTo() }
        field.performTextReplacement(text)
        compose.waitForIdle()
    }

    /**
     * Welcome -> "Продолжить без аккаунта" -> the Home tab, once it has its data: only the snapshot
     * card says "Свободно после обязательного", and its arrival moves the buttons below it.
     */
    fun startLocal() {
        tap("Продолжить без аккаунта")
        waitText("Свободно после обязательного")
    }

    /** The node matching [matcher] on the same row as the text [anchor] (a row's switch or button). */
    fun inRowOf(anchor: String, matcher: SemanticsMatcher): SemanticsNodeInteraction {
        waitText(anchor)
        val a = compose.onAllNodesWithText(anchor, useUnmergedTree = true)[0]
        runCatching { a.performScrollTo() }
        val y = a.fetchSemanticsNode().box.center.y
        val best = compose.onAllNodes(matcher).fetchSemanticsNodes().minBy { abs(it.box.center.y - y) }
        return compose.onNode(matcher and SemanticsMatcher("node ${best.id}") { it.id == best.id })
    }

    /** True when [value] is shown to the right of [label] on the same row (a labelled figure). */
    fun rowShows(label: String, value: String): Boolean {
        fun nodes(t: String) = compose.onAllNodesWithText(t, useUnmergedTree = true).fetchSemanticsNodes().map { it.box }
        val values = nodes(value)
        return nodes(label).any { l -> values.any { v -> abs(v.center.y - l.center.y) < 2f && v.left > l.left } }
    }

    fun waitRow(label: String, value: String) = waitFor("$label · $value") { rowShows(label, value) }

    /** Flips the switch or checkbox on the row of [anchor]. */
    fun toggle(anchor: String) {
        inRowOf(anchor, isToggleable()).performClick()
        compose.waitForIdle()
    }

    /** Labels of the bottom tab bar, left to right. */
    fun tabLabels(): List<String> =
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).fetchSemanticsNodes()
            .sortedBy { it.boundsInRoot.left }
            .map { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text } }
}
