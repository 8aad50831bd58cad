/*
 * Runs DalritorSyncRepository against an in-memory Room database, an AppSettings read anew from
 * preferences and the StubServers sync backend. Local data is exported through BackupRepository
 * and pushed as a versioned snapshot. settings.cloudVersion holds the last version this device
 * knows, and push, pull and the conflict retry compare it with the server's version. The tests
 * cover a conflict retry that keeps local data, a local version ahead of the server, auto pull
 * importing only newer copies, an import that keeps nothing when it fails, and push rights checked
 * both locally and by the server.
 */
package com.dalritor.app.rules

import android.content.Context
import android.database.sqlite.SQLiteFullException
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dalritor.app.data.api.DalritorApiClient
import com.dalritor.app.data.backup.BackupRepository
import com.dalritor.app.data.backup.GoalDTO
import com.dalritor.app.data.backup.SnapshotDTO
import com.dalritor.app.data.db.DalritorDatabase
import com.dalritor.app.data.db.FinanceDao
import com.dalritor.app.data.db.entity.IncomeEntity
import com.dalritor.app.data.db.entity.SavingsGoalEntity
import com.dalritor.app.data.sync.DalritorSyncException
import com.dalritor.app.data.sync.DalritorSyncRepository
import com.dalritor.app.data.sync.SyncResult
import com.dalritor.stubs.StubLogin
import com.dalritor.stubs.StubServers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DalritorSyncRepository against the sync stand-in. */
@RunWith(RobolectricTestRunner::class)
class SyncRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance per test, so each test gets its own empty database, which
     * close() shuts.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, DalritorDatabase::class.java).allowMainThreadQueries().build()
    private val dao = db.financeDao()
    private val settings = newAppSettings(context)
    private val sync = DalritorSyncRepository(BackupRepository(dao), settings)
    /**
     * A pair from StubLogin.register: first keys the owner's data on StubServers, and both are
     * passed to every sync call.
     */
    private lateinit var owner: Pair<String, String>

    @Before fun stubs() {
        // reset runs after start, so each test begins with empty server state and request log
        // before the owner registers.
        StubServers.start()
        StubServers.reset()
        owner = StubLogin.register("Анна Иванова", "anna@example.com")
    }

    @After fun close() = db.close()

    private suspend fun onlyIncome(title: String) {
        // Clears every table first, so the database holds exactly this one income.
        dao.clearAll()
        dao.insertIncome(IncomeEntity("i-$title", title, money("1000"), 10, "Зарплата", "monthly", 0L, true, 0L))
    }

    private suspend fun localTitles() = dao.getAllIncomes().map { it.title }

    /**
     * Reads the income titles from the owner's stored server snapshot; the !! throws if nothing
     * was pushed.
     */
    private fun cloudTitles() = StubServers.syncSnapshot(owner.first)!!.jsonObject
        .getValue("incomes").jsonArray.map { it.jsonObject.getValue("title").jsonPrimitive.content }

    @Test
    fun conflictIsRetriedOnTopOfTheCloudVersionKeepingLocalData() = runBlocking {
        onlyIncome("С другого устройства")
        // Two pushes bring the server to version 2.
        sync.push(owner.first, owner.second)
        sync.push(owner.first, owner.second)
        // This device last saw version 1, and its data has changed since.
        settings.setCloudVersion(1)
        onlyIncome("Моё")

        // Pushing from version 1 conflicts with the server's 2. The retry builds on the cloud
        // version and pushes local data as version 3, so both sides hold only Моё.
        val result = sync.pushWithConflictRetry(owner.first, owner.second)

        assertEquals(3, result.version)
        assertEquals(3, StubServers.syncVersion(owner.first))
        assertEquals(3, settings.cloudVersion.value)
        assertEquals(listOf("Моё"), localTitles())
        assertEquals(listOf("Моё"), cloudTitles())
    }

    @Test
    fun pushLowersALocalVersionAheadOfTheServerFirst() = runBlocking {
        onlyIncome("Моё")
        // The recorded 5 is above the server's 0, so push lowers it before pushing, and the result
        // is version 1.
        settings.setCloudVersion(5)

        assertEquals(1, sync.push(owner.first, owner.second).version)
        assertEquals(1, settings.cloudVersion.value)
    }

    @Test
    fun pullImportsANewerCloudCopyButAutoPullLeavesAnEqualVersionAlone() = runBlocking {
        onlyIncome("Облако")
        sync.push(owner.first, owner.second)
        // Forgetting the version and clearing data makes this device look as if it never saw the
        // cloud copy.
        settings.setCloudVersion(0)
        dao.clearAll()

        // The cloud's version 1 is newer than 0, so the auto pull runs the import lambda and
        // records version 1.
        sync.pull(owner.first, owner.second, autoOnly = true) { BackupRepository(dao).importSnapshot(it) }
        assertEquals(listOf("Облако"), localTitles())
        assertEquals(1, settings.cloudVersion.value)

        onlyIncome("Локально")
        // Now the versions are equal, so the auto pull imports nothing and the local change
        // survives.
        sync.pull(owner.first, owner.second, autoOnly = true) { BackupRepository(dao).importSnapshot(it) }
        assertEquals(listOf("Локально"), localTitles())
    }

    @Test
    fun importFailingMidwayLeavesTheLocalDataAsItWas() = runBlocking {
        onlyIncome("Моё")
        // Every DAO call goes to the real dao except insertGoal, which fails as if the disk were
        // full.
        val diskFullOnGoals = object : FinanceDao by dao {
            override suspend fun insertGoal(entity: SavingsGoalEntity) = throw SQLiteFullException("database or disk is full")
        }
        val cloud = SnapshotDTO(0L, goals = listOf(GoalDTO("Отпуск", "1000", "0")))

        // The failure on goals reaches the caller, and the earlier local income is still there, so
        // no part of the import is kept.
        assertThrows(SQLiteFullException::class.java) { runBlocking { BackupRepository(diskFullOnGoals).importSnapshot(cloud) } }
        assertEquals(listOf("Моё"), localTitles())
    }

    @Test
    fun pushWithoutRightsIsRefusedLocallyAndByTheServer() {
        // With canPush false, push throws and pushWithConflictRetry returns SyncResult(0, 0L), and
        // neither sends a request to the server.
        assertThrows(DalritorSyncException::class.java) { runBlocking { sync.push(owner.first, owner.second, canPush = false) } }
        assertEquals(SyncResult(0, 0L), runBlocking { sync.pushWithConflictRetry(owner.first, owner.second, canPush = false) })
        assertTrue(StubServers.requests.isEmpty())

        // Invites a second member with every right switched off, so only the server can refuse
        // that member's push.
        val invite = JSONObject().put("email", "boris@example.com").put("can_add", false).put("can_edit", false).put("can_delete", false)
        DalritorApiClient.request("household/invite", "POST", owner.first, owner.second, invite)
        val member = StubLogin.register("Борис", "boris@example.com")
        val refused = assertThrows(DalritorSyncException::class.java) { runBlocking { sync.push(member.first, member.second) } }

        // The server's refusal text becomes the exception message, and the member's stored version
        // stays 0.
        assertEquals("Нет права сохранять семейные данные", refused.message)
        assertEquals(0, StubServers.syncVersion(member.first))
    }
}
