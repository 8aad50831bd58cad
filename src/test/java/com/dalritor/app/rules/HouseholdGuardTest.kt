/*
 * Checks that FinanceRepository asks the attached HouseholdAccess before each write. MemberAccess
 * grants add, edit and delete through its constructor flags and throws HouseholdAccessException
 * for a missing right. Each test performs the allowed writes, then checks that refused calls leave
 * the in-memory Room tables unchanged. notified must equal the number of writes that went through.
 */
package com.dalritor.app.rules

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dalritor.app.data.AppSettings
import com.dalritor.app.data.FinanceRepository
import com.dalritor.app.data.HouseholdAccess
import com.dalritor.app.data.HouseholdAccessException
import com.dalritor.app.data.backup.BackupRepository
import com.dalritor.app.data.db.DalritorDatabase
import com.dalritor.app.data.db.toDomain
import com.dalritor.app.data.sync.DalritorSyncRepository
import com.dalritor.app.domain.DateUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A signed-in member whose rights come from the household; each check refuses a missing right. */
private class MemberAccess(
    override val canAdd: Boolean,
    override val canEdit: Boolean,
    override val canDelete: Boolean,
) : HouseholdAccess {
    /**
     * Raised by notifyMutation; the tests compare it with the count of successful repository
     * writes.
     */
    var notified = 0
    override suspend fun ensureCanAdd() { if (!canAdd) throw HouseholdAccessException("Нет права добавлять") }
    override suspend fun ensureCanEdit() { if (!canEdit) throw HouseholdAccessException("Нет права редактировать") }
    override suspend fun ensureCanDelete() { if (!canDelete) throw HouseholdAccessException("Нет права удалять") }
    override suspend fun pullIfSignedIn() = Unit
    override suspend fun notifyMutation() { notified++ }
    override val isPlumSignedIn: Boolean = true
}

@RunWith(RobolectricTestRunner::class)
class HouseholdGuardTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Main-thread queries are allowed because the DAO reads run under runBlocking on the test
     * thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, DalritorDatabase::class.java).allowMainThreadQueries().build()
    private val dao = db.financeDao()
    private val backup = BackupRepository(dao)
    /**
     * The sync repository is built on the AppSettings singleton, so it shares that state with
     * other tests in the same process.
     */
    private val repo = FinanceRepository(dao, backup, DalritorSyncRepository(backup, AppSettings.getInstance(context)))
    private val today = DateUtils.startOfDay()

    @After fun close() = db.close()

    private fun refused(block: suspend () -> Unit) {
        // assertThrows takes a plain block, so the suspending call is wrapped in runBlocking
        // inside it.
        assertThrows(HouseholdAccessException::class.java) { runBlocking { block() } }
    }

    @Test
    fun memberWithoutAddRightWritesNothing() = runBlocking {
        val access = MemberAccess(canAdd = false, canEdit = true, canDelete = true)
        repo.attachHouseholdAccess(access)

        refused { repo.addIncome("Зарплата", money("1000"), 10) }
        refused { repo.addOneTime("Обед", money("500"), today, isIncome = false) }
        refused { repo.recordSpending("Кофе", money("200"), "Еда", null, isPlanned = false) }

        // The three refused adds leave every table empty and bring no notifications.
        assertEquals(0, dao.getAllIncomes().size + dao.getAllOneTime().size + dao.getAllSpending().size)
        assertEquals(0, access.notified)
    }

    @Test
    fun memberWithoutDeleteRightCannotRemoveSpendsOrUndoPaymentsButCanMarkThem() = runBlocking {
        val access = MemberAccess(canAdd = true, canEdit = true, canDelete = false)
        repo.attachHouseholdAccess(access)
        repo.addOneTime("Обед", money("500"), today, isIncome = false)
        repo.addInstallment("Телефон", money("1000"), money("6000"), DateUtils.addMonths(today, 6))
        val plan = dao.getAllInstallments().single().toDomain()
        // Marking the month paid writes a "Рассрочка" spending record next to the one the one-time
        // expense produced; with the two adds, three writes succeed.
        repo.toggleInstallmentPayment(plan)
        val spends = dao.getAllSpending().map { it.toDomain() }
        val payment = spends.single { it.category == "Рассрочка" }

        // The other record is the spending row produced by the one-time expense.
        refused { repo.deleteSpendingRecord(spends.first { it != payment }) }
        refused { repo.deleteOneTime(dao.getAllOneTime().single().toDomain()) }
        // The copy with paidAmount 1000 matches the plan as it stands after marking, so an allowed
        // undo would lower it.
        refused { repo.undoInstallmentPayment(payment, plan.copy(paidAmount = money("1000"))) }

        assertEquals(2, dao.getAllSpending().size)
        assertEquals(1, dao.getAllOneTime().size)
        // paidAmount still shows the marked 1000, so the refused undo changed nothing.
        assertMoney("1000", dao.getAllInstallments().single().paidAmount)
        assertEquals(3, access.notified)
    }

    @Test
    fun memberWithoutEditRightCannotChangeOrCheckOff() = runBlocking {
        val access = MemberAccess(canAdd = true, canEdit = false, canDelete = true)
        repo.attachHouseholdAccess(access)
        repo.addIncome("Зарплата", money("1000"), 10)
        repo.addShoppingItem("Молоко")
        val income = dao.getAllIncomes().single().toDomain()
        val item = dao.getAllShopping().single().toDomain()

        refused { repo.saveIncome(income.copy(amount = money("2000"))) }
        // Checking off a shopping item counts as an edit here, and being refused it writes no
        // spending record.
        refused { repo.toggleShoppingPurchased(item, money("90")) }

        assertMoney("1000", dao.getAllIncomes().single().amount)
        assertEquals(false, dao.getAllShopping().single().isPurchased)
        assertEquals(0, dao.getAllSpending().size)
        // Only the two adds notify; the refused edit and check-off do not.
        assertEquals(2, access.notified)
    }
}
