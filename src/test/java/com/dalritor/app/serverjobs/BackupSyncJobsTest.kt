package com.dalritor.app.serverjobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.dalritor.app.data.db.toEntity
import com.dalritor.app.domain.SavingsGoal
import com.dalritor.stubs.StubServers
import java.io.File
import java.math.BigDecimal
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
        rule.waitUntil(5_000) { app.syncRepository.syncStatus != "Не подключено" }
        return userId
    }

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
        println("DBG backup " + rule.onAllNodes(androidx.compose.ui.test.hasText("Размер:", substring = true), true).fetchSemanticsNodes().map { it.config } + " file=" + backupFile.readText().length)
        assertTrue(has("Размер: ${backupFile.readText().length} байт", substring = true))
        assertTrue("\"exportedAt\"" in backupFile.readText())
        assertNotNull(app.appSettings.lastBackupDate.value)
    }

    @Test
    fun automaticLocalBackupInLocalModeWithFlagOn() {
        app.appSettings.setCloudSyncEnabled(true)
        assertFalse(backupFile.exists())
        continueLocally()
        Thread.sleep(2000); rule.waitForIdle(); println("DBG auto " + app.filesDir.list()?.toList() + " flag=" + app.appSettings.cloudSyncEnabled.value)
        rule.waitUntil(5_000) { backupFile.exists() }
    }

    @Test
    fun cloudPullAfterSignInThenQuietPoll() {
        otherDevicePushes("anna@example.com", 0, "Отпуск")
        signInFromWelcome()
        tap("Копилка")
        waitText("Отпуск")
        assertEquals(1, app.appSettings.cloudVersion.value)
        otherDevicePushes("anna@example.com", 1, "Отпуск", "Машина")
        rule.mainClock.advanceTimeBy(4_000)
        waitText("Машина", ms = 10_000)
        assertEquals(2, app.appSettings.cloudVersion.value)
    }

    @Test
    fun cloudPushAfterChangeRetriesOnConflict() {
        val userId = signInAndAwaitFirstPull()
        otherDevicePushes("anna@example.com", 0, "Машина")
        tap("Потратил сегодня")
        waitText("На что")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Кофе")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("250")
        tap("Сохранить")
        Thread.sleep(3000); rule.waitForIdle(); println("DBG conflict " + StubServers.requests + " v=" + StubServers.syncVersion(userId) + " status=" + app.syncRepository.syncStatus)
        rule.waitUntil(10_000) { StubServers.syncVersion(userId) == 2 }
        assertEquals(2, count("PUT $SYNC"))
        assertTrue("Кофе" in StubServers.syncSnapshot(userId).toString())
        assertEquals(2, app.appSettings.cloudVersion.value)
    }

    @Test
    fun pushNowFromAccountSheet() {
        val userId = signInAndAwaitFirstPull()
        // A change kept only on this device (written below the repository, so nothing pushes it yet).
        runBlocking { app.financeRepository.dao.insertGoal(SavingsGoal("g1", "Отпуск", BigDecimal("1000"), BigDecimal.ZERO, null, null, 0L).toEntity()) }
        openAccountSheet()
        tap("Отправить в облако сейчас")
        rule.waitUntil(8_000) { StubServers.syncVersion(userId) == 1 }
        assertTrue("Отпуск" in StubServers.syncSnapshot(userId).toString())
        waitText("Версия в облаке")
        waitText("1")
    }

    @Test
    fun onResumePullsWhenSignedIn() {
        signInAndAwaitFirstPull()
        otherDevicePushes("anna@example.com", 0, "Машина")
        val pulls = count("GET $SYNC")
        resume()
        tap("Копилка")
        waitText("Машина", ms = 3_000)
        assertTrue(count("GET $SYNC") > pulls)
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
        Thread.sleep(2000); rule.waitForIdle(); println("DBG shop " + runBlocking { repo.getShoppingItems() } + runBlocking { repo.getSpendingRecords() })
        rule.waitUntil(5_000) { !runBlocking { repo.getShoppingItems() }.single().isPurchased }
    }
}
