package com.dalritor.app.serverjobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.dalritor.app.data.db.toEntity
import com.dalritor.app.domain.SavingsGoal
import com.dalritor.stubs.StubServers
import java.io.File
import java.math.BigDecimal
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 49–54: local backup, automatic backup, cloud pull and poll, push with conflict retry, push now, resume. */
class BackupSyncJobsTest : ServerJobTest() {
    private val backupFile get() = File(app.filesDir, "dalritor-backup.json")
    private fun count(request: String) = StubServers.requests.count { it == request }

    private fun signInAndAwaitFirstPull(): String {
        val (userId, _) = signInFromWelcome()
        waitRequest("GET $SYNC")
        eventually(5_000) { app.syncRepository.syncStatus != "Не подключено" }
        return userId
    }

    private fun goalTitles() = runBlocking { app.financeRepository.goals.first() }.map { it.title }

    private fun resume() = rule.activityRule.scenario.run {
        moveToState(Lifecycle.State.CREATED)
        moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun saveLocalBackupAndShowItsSize() {
        continueLocally()
        openAccountSheet()
        tap("Сохранить копию на устройстве")
        waitText("Размер:", substring = true)
        assertTrue(has("Размер: ${backupFile.readText().length} ", substring = true))
        assertTrue("\"exportedAt\"" in backupFile.readText())
        assertNotNull(app.appSettings.lastBackupDate.value)
    }

    @Test
    fun automaticLocalBackupInLocalModeWithFlagOn() {
        app.appSettings.setCloudSyncEnabled(true)
        assertFalse(backupFile.exists())
        continueLocally()
        eventually(5_000) { backupFile.exists() }
    }

    @Test
    fun cloudPullAfterSignInThenQuietPoll() {
        otherDevicePushes("anna@example.com", 0, "Отпуск")
        signInAndAwaitFirstPull()
        tap("Копилка")
        waitText("Отпуск")
        eventually(5_000) { app.appSettings.cloudVersion.value == 1 }
        rule.mainClock.autoAdvance = false // app time now moves only as the test says
        otherDevicePushes("anna@example.com", 1, "Отпуск", "Машина")
        rule.mainClock.advanceTimeBy(4_000)
        eventually(5_000) { "Машина" in goalTitles() && app.appSettings.cloudVersion.value == 2 }
    }

    @Test
    fun cloudPushAfterChangeRetriesOnConflict() {
        val userId = signInAndAwaitFirstPull()
        tap("Потратил сегодня")
        waitText("На что")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Кофе")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("250")
        rule.mainClock.autoAdvance = false // holds the 4-second poll: the cloud changes under the unsaved spend
        otherDevicePushes("anna@example.com", 0, "Машина")
        val puts = count("PUT $SYNC")
        tap("Сохранить")
        eventually(10_000) { StubServers.syncVersion(userId) == 2 && app.appSettings.cloudVersion.value == 2 }
        assertEquals("refused push, then the retry", 2, count("PUT $SYNC") - puts)
        assertTrue("Кофе" in StubServers.syncSnapshot(userId).toString())
    }

    @Test
    fun pushNowFromAccountSheet() {
        val userId = signInAndAwaitFirstPull()
        // A change kept only on this device (written below the repository, so nothing pushes it yet).
        runBlocking { app.financeRepository.dao.insertGoal(SavingsGoal("g1", "Отпуск", BigDecimal("1000"), BigDecimal.ZERO, null, null, 0L).toEntity()) }
        // Two pulls come as the main screen opens; its own pull, the one that greys out the button,
        // comes 800 ms later on the compose clock: let it start now.
        rule.mainClock.advanceTimeBy(1_000)
        eventually { count("GET $SYNC") >= 3 }
        openAccountSheet()
        eventually { !has("Синхронизация…") } // the button is greyed out while that pull runs
        tap("Отправить в облако сейчас")
        eventually(8_000) { StubServers.syncVersion(userId) == 1 }
        assertTrue("Отпуск" in StubServers.syncSnapshot(userId).toString())
        waitText("Версия в облаке")
        waitText("1")
    }

    @Test
    fun onResumePullsWhenSignedIn() {
        signInAndAwaitFirstPull()
        rule.mainClock.autoAdvance = false // holds the 4-second poll
        otherDevicePushes("anna@example.com", 0, "Машина")
        resume()
        eventually(5_000) { "Машина" in goalTitles() }
    }

    @Test
    fun onResumeReconcilesShoppingCheckmarks() {
        continueLocally()
        val repo = app.financeRepository
        runBlocking {
            repo.addShoppingItem("Молоко")
            repo.toggleShoppingPurchased(repo.getShoppingItems().single(), BigDecimal("90"))
            // The purchase's spend goes away outside the app's flow (as with an imported snapshot).
            repo.dao.deleteSpending(repo.getSpendingRecords().single().id)
        }
        assertTrue(runBlocking { repo.getShoppingItems() }.single().isPurchased)
        resume()
        eventually(5_000) { !runBlocking { repo.getShoppingItems() }.single().isPurchased }
    }
}
