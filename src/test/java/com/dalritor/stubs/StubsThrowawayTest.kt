package com.dalritor.stubs

import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalritor.app.MainActivity
import com.dalritor.app.auth.PlumWebSession
import com.dalritor.app.data.PlumAccountStore
import com.dalritor.app.data.api.PlumApiService
import com.dalritor.app.data.api.PlumAuthRepository
import com.dalritor.app.data.backup.BackupRepository
import com.dalritor.app.data.db.DalritorDatabase
import com.dalritor.app.data.db.entity.IncomeEntity
import com.dalritor.app.data.sync.DalritorSyncRepository
import com.dalritor.app.rules.money
import com.dalritor.app.rules.newAppSettings
import com.dalritor.app.ui.auth.AuthWebView
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StubsThrowawayTest {
    init { StubServers.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun everything() {
        StubServers.reset()
        var got: Pair<String, String>? = null
        var webView: WebView? = null
        rule.runOnUiThread {
            rule.activity.setContent {
                AuthWebView(PlumWebSession.freshLoginUrl, true, {}, { u, t -> got = u to t }, { fail(it) }, { webView = it })
            }
        }
        rule.waitForIdle()
        val owner = rule.runOnUiThread { StubLogin.signIn(webView!!, "Анна Иванова", "anna@example.com") }
        assertEquals(owner, got)
        val user = PlumApiService().fetchCurrentUser(owner.first, owner.second)
        println("USER $user")
        val png = URL(user.avatarURL).openConnection() as HttpURLConnection
        assertEquals(200, png.responseCode); assertEquals("image/png", png.contentType)

        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        runBlocking {
            val ownerRepo = PlumAuthRepository(newAppSettings(ctx), PlumAccountStore(ctx))
            ownerRepo.completeWebSignIn(owner.first, owner.second)
            assertTrue(ownerRepo.isHouseholdOwner.value)
            assertNull(ownerRepo.householdLoadError.value)
            ownerRepo.inviteMember("boris@example.com", true, true, false)
            val boris = StubLogin.register("Борис", "boris@example.com")
            val memberRepo = PlumAuthRepository(newAppSettings(ctx), PlumAccountStore(ctx))
            memberRepo.completeWebSignIn(boris.first, boris.second)
            assertEquals(ownerRepo.household.value!!.id, memberRepo.household.value!!.id)
            assertFalse(memberRepo.isHouseholdOwner.value)
            assertTrue(memberRepo.canEdit); assertFalse(memberRepo.canDelete)
            ownerRepo.refreshHousehold()
            println("MEMBERS ${ownerRepo.members.value}")
            val m = ownerRepo.members.value.single { it.userId == boris.first }
            ownerRepo.updateMemberPermissions(m.id, false, false, false)
            memberRepo.refreshHousehold()
            assertFalse(memberRepo.canAdd); assertFalse(memberRepo.canEdit)
            ownerRepo.updateMemberPermissions(m.id, true, true, true)
            memberRepo.refreshHousehold()
            assertTrue(memberRepo.canDelete)

            // two accounts of one household share one snapshot
            val db1 = Room.inMemoryDatabaseBuilder(ctx, DalritorDatabase::class.java).allowMainThreadQueries().build()
            val db2 = Room.inMemoryDatabaseBuilder(ctx, DalritorDatabase::class.java).allowMainThreadQueries().build()
            val s1 = DalritorSyncRepository(BackupRepository(db1.financeDao()), newAppSettings(ctx))
            db1.financeDao().insertIncome(IncomeEntity("i-1", "Зарплата Анны", money("1000"), 10, "Зарплата", "monthly", 0L, true, 0L))
            assertEquals(1, s1.push(owner.first, owner.second).version)
            val s2settings = newAppSettings(ctx); s2settings.setCloudVersion(0)
            val s2 = DalritorSyncRepository(BackupRepository(db2.financeDao()), s2settings)
            s2.pull(boris.first, boris.second) { BackupRepository(db2.financeDao()).importSnapshot(it) }
            assertEquals(listOf("Зарплата Анны"), db2.financeDao().getAllIncomes().map { it.title })
            assertEquals(1, StubServers.syncVersion(boris.first))

            ownerRepo.removeMember(m.id)
            memberRepo.refreshHousehold()
            assertTrue(memberRepo.isHouseholdOwner.value)
            assertNotEquals(ownerRepo.household.value!!.id, memberRepo.household.value!!.id)
            ownerRepo.inviteMember("boris@example.com", true, false, false)
            memberRepo.refreshHousehold()
            assertEquals(ownerRepo.household.value!!.id, memberRepo.household.value!!.id)
            memberRepo.leaveHousehold()
            assertTrue(memberRepo.isHouseholdOwner.value)
            assertNotEquals(ownerRepo.household.value!!.id, memberRepo.household.value!!.id)
            db1.close(); db2.close()
        }
        println("REQUESTS ${StubServers.requests.size}: ${StubServers.requests.take(8)}")
    }
}
