/*
 * Tests SpendingEngine, which turns shopping purchases, one-time transactions, installment
 * payments and expense reserve contributions into SpendingRecords. It keeps budget spentAmount,
 * shopping checkmarks, installment paidAmount and reservedAmount in step with those records. Each
 * record names its source in its note, such as shopping-id, onetime-id or the marks from
 * installmentNote and reserveNote, optionally followed by ;budget:Title. The engine then uses
 * these notes to find, replace or undo earlier records. FakeActions keeps every write in plain
 * lists and maps, so each test asserts directly on what the engine wrote.
 */
package com.dalritor.app.rules

import com.dalritor.app.domain.DateUtils
import com.dalritor.app.domain.FixedExpense
import com.dalritor.app.domain.FlexibleBudget
import com.dalritor.app.domain.InstallmentPlan
import com.dalritor.app.domain.OneTimeTransaction
import com.dalritor.app.domain.ShoppingItem
import com.dalritor.app.domain.SpendingActions
import com.dalritor.app.domain.SpendingEngine
import com.dalritor.app.domain.SpendingRecord
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** In-memory stand-in for the repository's raw writes. */
private class FakeActions(vararg initialBudgets: FlexibleBudget) : SpendingActions {
    /**
     * These lists are changed in place by the engine's writes, and tests read them after each
     * call.
     */
    val records = mutableListOf<SpendingRecord>()
    val budgets = initialBudgets.toMutableList()
    val shopping = mutableListOf<ShoppingItem>()
    val oneTime = mutableListOf<OneTimeTransaction>()
    /**
     * These maps keep only the last amount written per expense or plan id. The FixedExpense and
     * InstallmentPlan values are not updated, so tests pass updated copies back themselves.
     */
    val reserved = mutableMapOf<String, BigDecimal>()
    val paid = mutableMapOf<String, BigDecimal>()

    /**
     * Throws NoSuchElementException if no budget has that id.
     */
    fun spent(id: String) = budgets.first { it.id == id }.spentAmount

    /**
     * Each read returns a toList copy, so later writes do not change a list the engine already
     * holds.
     */
    override suspend fun getSpendingRecords() = records.toList()
    override suspend fun getBudgets() = budgets.toList()
    override suspend fun insertSpendingRecord(record: SpendingRecord) { records += record }
    override suspend fun deleteSpendingRecord(id: String) { records.removeAll { it.id == id } }
    override suspend fun updateBudgetSpentAmount(id: String, spentAmount: BigDecimal) {
        // Replaces by id, and an unknown id changes nothing.
        budgets.replaceAll { if (it.id == id) it.copy(spentAmount = spentAmount) else it }
    }
    override suspend fun getShoppingItems() = shopping.toList()
    override suspend fun updateShoppingItem(item: ShoppingItem) {
        // Only replaces an item with the same id; an unknown item is not added, so tests put items
        // into shopping first.
        shopping.replaceAll { if (it.id == item.id) item else it }
    }
    override suspend fun getOneTimeTransactions() = oneTime.toList()
    override suspend fun deleteOneTime(id: String) { oneTime.removeAll { it.id == id } }
    /**
     * Overwrites rather than adds, so each map holds the new total, not the change.
     */
    override suspend fun updateExpenseReservedAmount(id: String, reservedAmount: BigDecimal) { reserved[id] = reservedAmount }
    override suspend fun updateInstallmentPaidAmount(id: String, paidAmount: BigDecimal) { paid[id] = paidAmount }
}

class SpendingEngineTest {
    /**
     * Every date is relative to the real current day, and both budgets run from five days before
     * it to five days after.
     */
    private val today = DateUtils.startOfDay()
    /**
     * food starts with 100 spent, which later assertions add to or return to.
     */
    private val food = budget("b1", "Продукты", "Еда", "5000", "100", DateUtils.addDays(today, -5), DateUtils.addDays(today, 5))
    private val cafe = budget("b2", "Кафе", "Развлечения", "3000", "0", DateUtils.addDays(today, -5), DateUtils.addDays(today, 5))

    private fun item(id: String, purchasedAt: Long?, price: String? = "250") = ShoppingItem(
        id = id, name = "Молоко", totalPrice = price?.let(::money), isPurchased = true,
        purchasedAtMillis = purchasedAt, budgetCategory = "Еда", createdAtMillis = 0L,
    )

    private fun tx(id: String, amount: String, day: Long = today, category: String = "Покупки", note: String = "") =
        OneTimeTransaction(id, "Магазин", money(amount), day, false, category, note, 0L)

    private val plan = InstallmentPlan("p1", "Телефон", money("5000"), money("12000"), money("10800"), 0L, DateUtils.addMonths(today, 6), true, 0L)

    /**
     * A 10000 expense with reserving switched on; reserved is what has already been put aside, and
     * monthly is the optional per-month setting.
     */
    private fun expense(reserved: String, monthly: String?) = FixedExpense(
        id = "e1", title = "Страховка", amount = money("10000"), dayOfMonth = 1, anchorDateMillis = today,
        isActive = true, monthlyReserveEnabled = true, monthlyReserveAmount = monthly?.let(::money),
        reservedAmount = money(reserved), createdAtMillis = 0L,
    )

    @Test
    fun shoppingPurchaseChargesItsBudgetOnceAndUndoRevertsIt() = runBlocking {
        val a = FakeActions(food)
        val bought = item("s1", DateUtils.nowMillis())
        a.shopping += bought

        // Completing the same purchase twice still leaves one record and one charge.
        SpendingEngine.completeShoppingPurchase(bought, a)
        SpendingEngine.completeShoppingPurchase(bought, a)

        val r = a.records.single()
        // The note ties the record to item s1 and names the budget charged, Продукты, which is
        // found through the item's budgetCategory Еда.
        assertEquals("shopping-s1;budget:Продукты", r.note)
        assertEquals(today, r.dateMillis)
        assertMoney("250", r.amount)
        // 100 already spent + 250 = 350.
        assertMoney("350", a.spent("b1"))

        // Undo deletes the record, takes the 250 back off the budget and unchecks the item with
        // its purchase time cleared.
        SpendingEngine.undoShoppingPurchase(bought, a)
        assertTrue(a.records.isEmpty())
        assertMoney("100", a.spent("b1"))
        assertFalse(a.shopping.single().isPurchased)
        assertNull(a.shopping.single().purchasedAtMillis)
    }

    @Test
    fun resumeUnchecksItemsWithoutTheirSpendOrBoughtOnAnEarlierDay() = runBlocking {
        val a = FakeActions()
        val yesterday = DateUtils.addDays(today, -1)
        a.shopping += listOf(item("keep", DateUtils.nowMillis()), item("noRecord", DateUtils.nowMillis()), item("old", yesterday))
        a.records += spend("r1", "250", today, note = "shopping-keep;budget:Продукты")
        a.records += spend("r2", "250", yesterday, note = "shopping-old")

        // keep has today's matching record and stays checked, noRecord has no spend record and is
        // unchecked, and old was bought yesterday with only yesterday's record, so it is
        // unchecked.
        SpendingEngine.syncShoppingCheckmarks(a.shopping.toList(), a)

        assertEquals(listOf("keep"), a.shopping.filter { it.isPurchased }.map { it.id })
    }

    @Test
    fun itemUncheckedByTheDailyResetAndBoughtAgainTodayRecordsTodaysSpend() = runBlocking {
        val a = FakeActions(food)
        val yesterday = DateUtils.addDays(today, -1)
        a.records += spend("r1", "250", yesterday, note = "shopping-s1;budget:Продукты")

        // Yesterday's record for s1 does not count for today, so a new record dated today is added
        // and 250 is charged.
        SpendingEngine.completeShoppingPurchase(item("s1", DateUtils.nowMillis()), a)

        assertEquals(listOf(yesterday, today), a.records.map { it.dateMillis })
        assertMoney("350", a.spent("b1"))
    }

    @Test
    fun oneTimeResyncAfterEditReplacesItsSpendAndChargesTheBudgetOnce() = runBlocking {
        val a = FakeActions(food.copy(spentAmount = BigDecimal.ZERO))
        // The budget starts at zero here, so the charge shows as exactly the amount.
        SpendingEngine.syncOneTimeTransaction(tx("t1", "500"), a)
        assertMoney("500", a.spent("b1"))

        // Re-syncing the edited t1 replaces its record and moves the budget from 500 to 300,
        // instead of adding 300 on top.
        SpendingEngine.syncOneTimeTransaction(tx("t1", "300"), a)

        val r = a.records.single()
        assertMoney("300", r.amount)
        // "Покупки" is looked up as the "Еда" budget, but the record keeps its own category.
        assertEquals("Покупки", r.category)
        assertEquals("Еда", r.budgetCategory)
        assertEquals("onetime-t1;budget:Продукты", r.note)
        // A one-time spend matched to a budget is recorded as planned.
        assertTrue(r.isPlanned)
        assertMoney("300", a.spent("b1"))
    }

    @Test
    fun oneTimeWithBudgetTagInNoteChargesThatBudgetNotTheCategoryOne() = runBlocking {
        val a = FakeActions(food, cafe)
        // The budget:Кафе tag picks the cafe budget by title, even though Покупки maps to Еда. The
        // user text обед does not go into the record's note.
        SpendingEngine.syncOneTimeTransaction(tx("t1", "700", note = "обед;budget:Кафе"), a)

        assertEquals("onetime-t1;budget:Кафе", a.records.single().note)
        assertMoney("700", a.spent("b2"))
        assertMoney("100", a.spent("b1"))
    }

    @Test
    fun explicitlyUnplannedOneTimeIsRecordedOutsideBudgets() = runBlocking {
        val a = FakeActions(food)
        // The ;unplanned suffix keeps the record out of every budget, and only the onetime-t2 mark
        // stays in its note.
        SpendingEngine.syncOneTimeTransaction(tx("t2", "200", note = "кофе;unplanned"), a)

        val r = a.records.single()
        assertFalse(r.isPlanned)
        assertNull(r.budgetCategory)
        assertEquals("onetime-t2", r.note)
        assertMoney("100", a.spent("b1"))
        assertMoney("200", SpendingEngine.unplannedTotal(a.records, today, today))
    }

    @Test
    fun oneTimeTurnedIncomeDropsItsSpendAndFutureExpenseRecordsNothing() = runBlocking {
        val a = FakeActions(food)
        SpendingEngine.syncOneTimeTransaction(tx("t1", "500"), a)
        // Turning t1 into income removes its 500 record and returns the charge, and t3, dated
        // tomorrow, produces no record at all.
        SpendingEngine.syncOneTimeTransaction(tx("t1", "500").copy(isIncome = true), a)
        SpendingEngine.syncOneTimeTransaction(tx("t3", "400", day = DateUtils.addDays(today, 1)), a)

        assertTrue(a.records.isEmpty())
        assertMoney("100", a.spent("b1"))
    }

    @Test
    fun deletingASpendClearsItsSourceAndRevertsTheBudgetNotBelowZero() = runBlocking {
        val a = FakeActions(food.copy(spentAmount = BigDecimal.ZERO))
        val t = tx("t1", "500")
        a.oneTime += t
        SpendingEngine.syncOneTimeTransaction(t, a)
        val bought = item("s1", DateUtils.nowMillis())
        a.shopping += bought
        SpendingEngine.completeShoppingPurchase(bought, a)
        // The budget was lowered by an edit since, so reverting 500 + 250 would go below zero.
        a.updateBudgetSpentAmount("b1", money("600"))

        // Deleting each record also deletes one-time transaction t1 and unchecks item s1. Taking
        // 500 + 250 = 750 off the 600 stops the budget at zero.
        a.records.toList().forEach { SpendingEngine.deleteSpendingRecord(it, a) }

        assertTrue(a.records.isEmpty())
        assertTrue(a.oneTime.isEmpty())
        assertFalse(a.shopping.single().isPurchased)
        assertMoney("0", a.spent("b1"))
    }

    @Test
    fun installmentToggleCapsAtRemainingAndSecondToggleUndoesIt() = runBlocking {
        val a = FakeActions(food)
        // With 10800 of 12000 paid, the plan's 5000 is capped at the 1200 left. The record goes to
        // the installment category, and the food budget stays at 100.
        SpendingEngine.toggleInstallmentPayment(plan, null, a)

        val r = a.records.single()
        assertMoney("1200", r.amount)
        assertEquals("Рассрочка", r.category)
        assertEquals(SpendingEngine.installmentNote("p1"), r.note)
        assertMoney("12000", a.paid["p1"])
        assertTrue(SpendingEngine.isInstallmentPaidThisMonth("p1", a.records))
        assertMoney("100", a.spent("b1"))

        // paid was only written to the map, so the plan copy carries it back. A second toggle in
        // the same month deletes the record and takes 1200 back off.
        SpendingEngine.toggleInstallmentPayment(plan.copy(paidAmount = a.paid.getValue("p1")), null, a)
        assertTrue(a.records.isEmpty())
        assertMoney("10800", a.paid["p1"])
    }

    @Test
    fun customInstallmentPaymentIsRecordedOncePerMonth() = runBlocking {
        val a = FakeActions()
        val fresh = plan.copy(paidAmount = BigDecimal.ZERO)
        // A second payment in the same month is ignored, even with another amount and an updated
        // plan, so only 2000 is recorded and paid.
        SpendingEngine.recordInstallmentPayment(fresh, money("2000"), a)
        SpendingEngine.recordInstallmentPayment(fresh.copy(paidAmount = money("2000")), money("3000"), a)

        assertMoney("2000", a.records.single().amount)
        assertMoney("2000", a.paid["p1"])
    }

    @Test
    fun undoingAPastInstallmentPaymentLowersPaidNotBelowZero() = runBlocking {
        val a = FakeActions()
        val lastMonth = DateUtils.addMonths(today, -1)
        // The past record carries last month's installment note, and the current record carries
        // the default note.
        val past = spend("old", "1500", lastMonth, "Рассрочка", note = SpendingEngine.installmentNote("p1", lastMonth))
        val current = spend("now", "500", today, "Рассрочка", note = SpendingEngine.installmentNote("p1"))
        a.records += listOf(past, current)
        // Here the current month's record is listed before last month's.
        assertEquals(listOf("now", "old"), SpendingEngine.installmentPaymentRecords("p1", a.records).map { it.id })

        // Undoing last month's 1500 against 1000 paid removes only that record and stops paid at
        // zero instead of −500.
        SpendingEngine.undoInstallmentPayment(past, plan.copy(paidAmount = money("1000")), a)

        assertEquals(listOf("now"), a.records.map { it.id })
        assertMoney("0", a.paid["p1"])
    }

    @Test
    fun reserveToggleCapsAtWhatIsLeftAndSecondToggleUndoesIt() = runBlocking {
        val a = FakeActions()
        val e = expense(reserved = "9500", monthly = "3000")
        // 9500 of 10000 is reserved, so the 3000 setting is capped at the 500 left, bringing
        // reserved to 10000.
        SpendingEngine.toggleReserveContribution(e, null, a)

        val r = a.records.single()
        assertMoney("500", r.amount)
        assertEquals("Накопление", r.category)
        assertEquals(today, r.dateMillis)
        assertTrue(r.isPlanned)
        assertEquals(SpendingEngine.reserveNote("e1"), r.note)
        assertMoney("10000", a.reserved["e1"])
        // Reserve contributions are planned and dated today, yet todayBudgetSpent does not count
        // them.
        assertMoney("0", SpendingEngine.todayBudgetSpent(a.records))

        // Given the updated reservedAmount, a second toggle the same day deletes the record and
        // restores 9500.
        SpendingEngine.toggleReserveContribution(e.copy(reservedAmount = money("10000")), null, a)
        assertTrue(a.records.isEmpty())
        assertMoney("9500", a.reserved["e1"])
    }

    @Test
    fun reserveAmountComesFromArgumentThenSettingThenSuggestion() = runBlocking {
        val custom = FakeActions()
        // The explicit 700 wins over the 3000 setting.
        SpendingEngine.recordReserveContribution(expense("0", "3000"), money("700"), custom)
        assertMoney("700", custom.records.single().amount)

        // A monthly expense with no setting is suggested its whole amount.
        val suggested = FakeActions()
        SpendingEngine.recordReserveContribution(expense("0", null), null, suggested)
        // With nothing reserved yet, the full 10000 goes in at once.
        assertMoney("10000", suggested.reserved["e1"])
    }

    @Test
    fun reEncodingAStoredNoteKeepsOneMarker() {
        // Re-encoding replaces the old budget tag instead of adding a second one. With no budget
        // and planned false, ;unplanned takes its place.
        assertEquals("обед;budget:Кафе", SpendingEngine.encodeOneTimeNote("обед;budget:Продукты", "Кафе", true))
        assertEquals("обед;unplanned", SpendingEngine.encodeOneTimeNote("обед;budget:Продукты", null, false))
        assertEquals("обед", SpendingEngine.userNoteFromStored("обед;unplanned"))
        // A note that is only a tag gives just the new tag, with no leading separator.
        assertEquals("budget:Продукты", SpendingEngine.encodeOneTimeNote("budget:Кафе", "Продукты", true))
        assertEquals("Кафе", SpendingEngine.budgetTitleFromNote("budget:Кафе"))
        // Source marks such as onetime-7 are not budget tags.
        assertNull(SpendingEngine.budgetTitleFromNote("onetime-7"))
    }
}
