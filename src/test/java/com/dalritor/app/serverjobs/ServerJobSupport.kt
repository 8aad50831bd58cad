package com.dalritor.app.serverjobs

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalritor.app.DalritorApplication
import com.dalritor.app.MainActivity
import com.dalritor.app.jobs.dropAppSingletons
import com.dalritor.app.data.api.DalritorApiClient
import com.dalritor.app.data.api.PlumAuthRepository
import com.dalritor.app.data.backup.GoalDTO
import com.dalritor.app.data.backup.SnapshotDTO
import com.dalritor.app.data.backup.SyncPushRequest
import com.dalritor.stubs.StubLogin
import com.dalritor.stubs.StubServers
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith

/**
 * Base of the server-job tests: fresh stubs and a fresh app process state (the app keeps
 * AppSettings and PlumAuthRepository in statics that outlive a Robolectric test), then MainActivity.
 */
@RunWith(AndroidJUnit4::class)
abstract class ServerJobTest {
    protected val app: DalritorApplication = ApplicationProvider.getApplicationContext()

    init {
        StubServers.start()
        StubServers.reset()
        restartProcess()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun forgetStatics() = clearStatics()

    /** As after a process restart: statics dropped, the application wiring built again. */
    protected fun restartProcess() {
        clearStatics()
        app.onCreate()
    }

    private fun clearStatics() = dropAppSingletons()

    protected val auth: PlumAuthRepository get() = PlumAuthRepository.getInstance(app)

    protected fun has(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    protected fun waitText(text: String, substring: Boolean = false, ms: Long = 8_000) =
        rule.waitUntil(ms) { has(text, substring) }

    protected fun waitGone(text: String, substring: Boolean = false, ms: Long = 8_000) =
        rule.waitUntil(ms) { !has(text, substring) }

    protected fun tap(text: String, substring: Boolean = false) {
        waitText(text, substring)
        val node = rule.onAllNodesWithText(text, substring = substring)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** The switch in the row of a FormToggle / SettingSwitch title (the rows carry no semantics of their own). */
    protected fun switchOf(title: String): SemanticsNodeInteraction {
        waitText(title)
        rule.onAllNodes(hasText(title), useUnmergedTree = true)[0].let { runCatching { it.performScrollTo() } }
        val row = rule.onAllNodes(hasText(title), useUnmergedTree = true).fetchSemanticsNodes()[0].boundsInWindow
        return rule.onNode(SemanticsMatcher("switch beside '$title'") { node ->
            SemanticsProperties.ToggleableState in node.config &&
                node.boundsInWindow.let { it.top < row.bottom && row.top < it.bottom }
        })
    }

    /** Waits for a condition on state the app's main-thread coroutines change (waitUntil alone does not run them). */
    protected fun eventually(ms: Long = 8_000, condition: () -> Boolean) =
        rule.waitUntil(ms) { rule.waitForIdle(); condition() }

    protected fun waitRequest(request: String, ms: Long = 8_000) = eventually(ms) { request in StubServers.requests }

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    /** On the PlumID login page the app shows: signs in as the user would and waits for the main tabs. */
    protected fun signInOnPage(name: String, email: String): Pair<String, String> {
        rule.waitUntil(8_000) { findWebView(rule.activity.window.decorView) != null }
        lateinit var ids: Pair<String, String>
        rule.runOnUiThread { ids = StubLogin.signIn(findWebView(rule.activity.window.decorView)!!, name, email) }
        eventually { auth.isPlumSignedIn && has("Профиль") }
        return ids
    }

    /** From Welcome: "Войти через PlumID", then the page. */
    protected fun signInFromWelcome(name: String = "Анна Петрова", email: String = "anna@example.com"): Pair<String, String> {
        tap("Войти через PlumID")
        return signInOnPage(name, email)
    }

    protected fun openAccountSheet() {
        tap("Профиль")
        waitText("Настройки")
        tap(auth.currentUser.value?.email ?: "Локальный режим")
        waitText("Аккаунт")
    }

    /** Local mode: Welcome, "Продолжить без аккаунта", the main tabs. */
    protected fun continueLocally() {
        tap("Продолжить без аккаунта")
        waitText("Профиль")
    }

    protected fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** Household seeded through the app's API client: the owner invites [memberEmail]; the member joins when [join]. */
    protected fun ownerInvites(memberEmail: String, add: Boolean, edit: Boolean, delete: Boolean, join: Boolean = true): Pair<String, String> {
        val owner = StubLogin.register("Анна Петрова", "anna@example.com")
        val body = JSONObject().put("email", memberEmail).put("can_add", add).put("can_edit", edit).put("can_delete", delete)
        DalritorApiClient.ensureSuccess(DalritorApiClient.request("household/invite", "POST", owner.first, owner.second, body))
        if (join) StubLogin.register("Борис Иванов", memberEmail).let { DalritorApiClient.request("household", "GET", it.first, it.second) }
        return owner
    }

    /** Another device of the same user stores a snapshot with these goals in the cloud. */
    protected fun otherDevicePushes(email: String, baseVersion: Int, vararg goals: String) {
        val (id, token) = StubLogin.register("", email)
        val snapshot = SnapshotDTO(System.currentTimeMillis(), goals = goals.map { GoalDTO(it, "1000", "0") })
        val body = Json.encodeToString(SyncPushRequest.serializer(), SyncPushRequest(snapshot, baseVersion))
        val connection = URL(SYNC).openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.setRequestProperty("Cookie", "userid=$id; auth_token=$token")
        connection.outputStream.use { it.write(body.toByteArray()) }
        check(connection.responseCode == 200) { "cloud push refused: ${connection.responseCode}" }
    }

    companion object {
        const val HOUSEHOLD = "GET https://api.backend.example/dalritor/v1/household"
        const val SYNC = "https://api.sync-host.example/dalritor/v1/sync"
    }
}
