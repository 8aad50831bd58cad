/*
 * These tests cover PlumID sign-in on the WebView login page, session restore after a simulated
 * process restart, and switching or removing saved accounts in the picker. They also cover
 * sign-out and the local profile page. Saved accounts are checked as substrings of the raw string
 * stored in "plum_accounts". Two tests hold StubServers.lock so that a request the app makes
 * blocks mid-flight. The test can then cancel, or press back, while it is pending; once the lock
 * is released, the request completes.
 */
package com.dalritor.app.serverjobs

import androidx.test.core.app.ActivityScenario
import com.dalritor.app.MainActivity
import com.dalritor.stubs.StubServers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 4–9: sign in with PlumID, restore, switch, remove, sign out, the profile page. */
class SignInJobsTest : ServerJobTest() {
    /**
     * Gives "" when nothing is stored. The string also serves as the assertion message, so a
     * failure prints what was saved.
     */
    private fun savedAccounts() = app.getSharedPreferences("plum_accounts", 0).getString("plumSavedAccounts", "")!!

    private fun signOut() {
        openAccountSheet()
        tap("Выйти")
        waitText("Продолжить без аккаунта")
    }

    @Test
    fun signInWithPlumIdLoadsProfileSessionAndHousehold() {
        val (userId, _) = signInFromWelcome("Анна Петрова", "anna@example.com")
        tap("Профиль")
        waitText("Анна Петрова")
        waitText("anna@example.com")
        // The stored account must carry an avatar URL on the accounts host that contains the
        // user's id.
        assertTrue(savedAccounts(), "accounts.example/avatars/$userId.png" in savedAccounts())
        assertTrue(HOUSEHOLD in StubServers.requests)
        assertTrue(app.appSettings.plumSessionActive.value)
        assertTrue(savedAccounts(), "\"$userId\"" in savedAccounts())
    }

    @Test
    fun restoreSessionAtLaunch() {
        signInFromWelcome("Анна Петрова", "anna@example.com")
        // Closing the activity and clearing statics leaves only persisted state, so the restore
        // must work from preferences alone.
        rule.activityRule.scenario.close()
        restartProcess()
        // Only requests made after the restart count, so the household GET at launch must be a
        // fresh one.
        val seen = StubServers.requests.size
        // A new MainActivity is launched outside the rule, and use closes it at the end.
        ActivityScenario.launch(MainActivity::class.java).use {
            eventually(8_000) { auth.isPlumSignedIn }
            tap("Профиль")
            waitText("anna@example.com")
            assertTrue(HOUSEHOLD in StubServers.requests.drop(seen))
        }
    }

    /** True once a stub server thread waits for StubServers.lock: a request is in flight and held there. */
    private fun requestHeld() = Thread.getAllStackTraces().keys.any { thread ->
        thread.state == Thread.State.BLOCKED && thread.stackTrace.any { it.className == StubServers::class.java.name }
    }

    @Test
    fun restoreCancelledByItsCallerKeepsTheSavedSession() {
        val (userId, _) = signInFromWelcome()
        rule.activityRule.scenario.close()
        restartProcess()
        // The lock is held from launch to cancel, so the restore's request is parked in the server
        // thread when the coroutine is cancelled. join runs after release, letting that request
        // finish.
        val restore = synchronized(StubServers.lock) {
            CoroutineScope(Dispatchers.IO).launch { auth.restoreSessionIfNeeded() }.also {
                rule.waitUntil(8_000) { requestHeld() }
                it.cancel()
            }
        }
        runBlocking { restore.join() }
        // The saved user id and the session flag both survive a restore cancelled by its caller.
        assertEquals(userId, app.appSettings.userId.value)
        assertTrue(app.appSettings.plumSessionActive.value)
    }

    @Test
    fun backWhileSwitchingToASavedAccountClosesTheSignInFlow() {
        signInFromWelcome()
        signOut()
        tap("Войти через PlumID")
        waitText("Сохранённые аккаунты")
        // Holding the lock keeps the saved-account switch pending while back is pressed.
        synchronized(StubServers.lock) {
            tap("Анна Петрова")
            rule.waitUntil(8_000) { requestHeld() }
            waitText("Подключение…")
            back()
            // Back must close the picker, not the activity.
            assertFalse(rule.activity.isFinishing)
            waitGone("Сохранённые аккаунты")
        }
        // After the lock is released, the held switch still completes and Anna ends up signed in.
        eventually { auth.currentUser.value?.email == "anna@example.com" && has("Профиль") }
    }

    @Test
    fun switchAccountOrLogInWithAnotherFromPicker() {
        signInFromWelcome("Анна Петрова", "anna@example.com")
        signOut()
        tap("Войти через PlumID")
        // "Войти в другой аккаунт" opens the login page again, so a second user can sign in next
        // to the saved one.
        tap("Войти в другой аккаунт")
        val (borisId, _) = signInOnPage("Борис Иванов", "boris@example.com")
        assertEquals(borisId, auth.userId.value)
        signOut()
        tap("Войти через PlumID")
        waitText("Сохранённые аккаунты")
        // A saved account signs in from the picker without the login page.
        tap("Анна Петрова")
        eventually(8_000) { auth.currentUser.value?.email == "anna@example.com" && has("Профиль") }
        tap("Профиль")
        waitText("anna@example.com")
    }

    @Test
    fun removeSavedAccountFromPicker() {
        val (userId, _) = signInFromWelcome()
        signOut()
        tap("Войти через PlumID")
        waitText("Сохранённые аккаунты")
        // With its only entry removed, the picker closes and the login page shows, and the id is
        // gone from storage.
        tap("Удалить")
        waitGone("Сохранённые аккаунты")
        waitText("PlumID")
        assertFalse(savedAccounts(), "\"$userId\"" in savedAccounts())
    }

    @Test
    fun signOutFromAccountSheet() {
        signInFromWelcome()
        signOut()
        assertFalse(auth.isPlumSignedIn)
        assertFalse(app.appSettings.plumSessionActive.value)
    }

    @Test
    fun profilePageShowsNameStatusSettingsAndPlan() {
        // The name is set before the local start, so the profile shows it with no account. The
        // developer entry stays hidden because developer mode is off in the fresh state.
        app.appSettings.setUser(null, "Вера")
        continueLocally()
        tap("Профиль")
        waitText("Вера")
        waitText("Локальный режим")
        waitText("Настройки")
        waitText("План")
        assertFalse(has("Для разработчика"))
        tap("Настройки")
        waitText("Порядок вкладок")
    }
}
