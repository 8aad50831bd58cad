/*
 * Drives the Plan tab through the Compose UI and checks the repository flows after each action.
 * Every test reaches its section through openPlan, which starts a local session, opens "План" and
 * taps the section chip. The reserve, installment and shopping mark tests first seed one record
 * with runBlocking, so the section has a row to toggle. addEditDelete runs one add, edit and
 * delete cycle for each list-backed section and waits on the stored flow after every save. The
 * mark and undo tests check that a toggle writes one spending record and moves reservedAmount or
 * paidAmount, and that the second toggle removes both.
 */
package com.dalritor.app.jobs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.dalritor.app.domain.DateUtils
import com.dalritor.app.domain.FixedExpense
import com.dalritor.app.domain.InstallmentPlan
import com.dalritor.app.domain.ShoppingItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal

/** Jobs 29–40: the Plan tab. */
class PlanJobsTest : LocalJobTest() {
    /**
     * Read once per test instance; the seeded reserve, installment and shopping rows all use it as
     * anchor and creation time.
     */
    private val now = DateUtils.nowMillis()

    /**
     * Compares with compareTo, so scale is ignored: 90000.00 eq 90000 is true where equals would
     * be false. A null receiver gives false, so nullable fields can be checked inside a wait
     * predicate.
     */
    private fun BigDecimal?.eq(v: Int) = this != null && compareTo(BigDecimal(v)) == 0

    private fun openPlan(section: String) {
        startLocal()
        tap("План")
        tap(section)
    }

    private fun add() {
        // Waits for idle after the click so the form is composed before the caller starts typing
        // into it.
        compose.onNodeWithContentDescription("Добавить").performClick()
        compose.waitForIdle()
    }

    private fun chipX(title: String) =
        compose.onNode(hasText(title) and hasClickAction()).fetchSemanticsNode().box.left

    /** Adds through the form, edits the stored item once, then deletes it through its form. */
    private fun <T> addEditDelete(
        flow: Flow<List<T>>, fill: () -> Unit, title: String, edit: () -> Unit,
        edited: (T) -> Boolean, deleteText: String, emptyText: String,
    ) {
        // Waiting on the stored flow before the next tap ensures the saved row is in the list when
        // its title is tapped.
        add(); fill(); tap("Сохранить")
        waitStored(flow) { it.size == 1 }
        tap(title); edit(); tap("Сохранить")
        // The size stays 1 after an edit, so this wait also needs the edited predicate to tell the
        // saved change apart from the original row.
        waitStored(flow) { it.size == 1 && edited(it[0]) }
        tap(title); tap(deleteText)
        waitStored(flow) { it.isEmpty() }
        waitText(emptyText, substring = true)
    }

    private fun seedReserve() = runBlocking {
        // The monthly reserve of 1000 is the amount the "Отложено в этом месяце" toggle is
        // expected to move into reservedAmount.
        repo.saveExpense(FixedExpense("e1", "Страховка", BigDecimal(12000), 1, anchorDateMillis = now, isActive = true,
            monthlyReserveEnabled = true, monthlyReserveAmount = BigDecimal(1000), createdAtMillis = now))
    }

    private fun seedInstallment() = runBlocking {
        // Monthly payment 5000 of a 60000 total, nothing paid yet, ending twelve months from now;
        // marking the month is expected to add exactly 5000.
        repo.saveInstallment(InstallmentPlan("i1", "Телефон", BigDecimal(5000), BigDecimal(60000), BigDecimal.ZERO,
            now, DateUtils.addMonths(now, 12), true, now))
    }

    /**
     * Both read through single(), so they throw if the seed left no rows or more than one.
     */
    private fun reserved() = stored(repo.expenses).single().reservedAmount
    private fun paid() = stored(repo.installments).single().paidAmount

    @Test
    fun sectionsFollowSavedOrderAndEachHasItsAddForm() {
        startLocal()
        tap("План")
        waitText("Доходов пока нет")
        val titles = listOf("Доходы", "Расходы", "Накопл.", "Рассроч.", "Бюджеты", "Покупки")
        // Sorting the default titles by the left edge of each chip must give back the same list,
        // which proves the chips run left to right in that order.
        assertEquals(titles, titles.sortedBy { chipX(it) })
        // Moves index 5 (Покупки) to index 0; the shopping empty text that follows shows that the
        // first section in the new order is the one displayed.
        compose.runOnUiThread { settings.movePlanSection(5, 0) }
        waitText("Список покупок пуст")
        assertTrue(chipX("Покупки") < chipX("Доходы"))

        // Накопл. is left out of this loop because that section offers no add control, as the
        // final assertion checks.
        for ((section, form) in listOf("Покупки" to "Новая покупка", "Доходы" to "Новый доход", "Расходы" to "Новый расход",
            "Рассроч." to "Новая рассрочка", "Бюджеты" to "Новый бюджет")) {
            tap(section); add(); waitText(form); tap("Отмена"); waitGone(form)
        }
        tap("Накопл.")
        waitText("Откладывать ежемесячно", substring = true)
        assertTrue(compose.onAllNodesWithContentDescription("Добавить").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun incomesAddEditDelete() {
        openPlan("Доходы")
        addEditDelete(repo.incomes, { type("Название", "Зарплата ООО"); type("Сумма", "80000") }, "Зарплата ООО",
            { type("Сумма", "90000") }, { it.amount.eq(90000) }, "Удалить доход", "Доходов пока нет")
    }

    @Test
    fun fixedExpensesAddEditDeleteWithMonthlyReserve() {
        openPlan("Расходы")
        addEditDelete(repo.expenses, {
            type("Название", "Страховка"); type("Сумма", "12000")
            toggle("Откладывать ежемесячно"); type("Откладывать в месяц", "1000")
        }, "Страховка", { type("Сумма", "15000") }, {
            it.amount.eq(15000) && it.monthlyReserveEnabled && it.monthlyReserveAmount.eq(1000)
        }, "Удалить расход", "Расходов пока нет")
    }

    @Test
    fun reserveMarkThisMonthAndUndo() {
        seedReserve()
        openPlan("Накопл.")
        toggle("Отложено в этом месяце")
        // Marking writes a spending record in the "Накопление" category and raises reservedAmount
        // by the seeded 1000.
        waitStored(repo.spending) { it.singleOrNull()?.category == "Накопление" }
        assertTrue(reserved().eq(1000))
        toggle("Отложено в этом месяце")
        // The predicate reads reserved() directly, so this wait only uses the expenses flow to
        // know when to check again.
        waitStored(repo.expenses) { reserved().eq(0) }
        waitStored(repo.spending) { it.isEmpty() }
    }

    @Test
    fun reserveCustomContribution() {
        seedReserve()
        openPlan("Накопл.")
        tap("Другая сумма")
        waitText("Отложить сумму")
        type("Сумма", "2500")
        tap("Сохранить")
        waitStored(repo.spending) { it.singleOrNull()?.amount.eq(2500) }
        // The entered 2500 is recorded in place of the monthly 1000; starting from zero,
        // reservedAmount becomes 2500.
        assertTrue(reserved().eq(2500))
    }

    @Test
    fun installmentsAddEditDelete() {
        openPlan("Рассроч.")
        addEditDelete(repo.installments, {
            // The edit changes only "Уже выплачено", so the predicate also checks that totalAmount
            // keeps the 60000 typed when the item was added.
            type("Название", "Телефон"); type("Платёж в месяц", "5000"); type("Общая сумма", "60000")
        }, "Телефон", { type("Уже выплачено", "10000") }, { it.paidAmount.eq(10000) && it.totalAmount.eq(60000) },
            "Удалить рассрочку", "Рассрочек пока нет")
    }

    @Test
    fun installmentMarkThisMonthPaidAndUndo() {
        seedInstallment()
        openPlan("Рассроч.")
        toggle("Оплачено в этом месяце")
        // Marking writes a "Рассрочка" spending record and adds the seeded monthly 5000 to
        // paidAmount.
        waitStored(repo.spending) { it.singleOrNull()?.category == "Рассрочка" }
        assertTrue(paid().eq(5000))
        toggle("Оплачено в этом месяце")
        waitStored(repo.installments) { paid().eq(0) }
        waitStored(repo.spending) { it.isEmpty() }
    }

    @Test
    fun installmentCustomPayment() {
        seedInstallment()
        openPlan("Рассроч.")
        tap("Другая сумма")
        waitText("Внести платёж")
        type("Сумма платежа", "7000")
        tap("Сохранить")
        waitStored(repo.spending) { it.singleOrNull()?.amount.eq(7000) }
        // A custom payment of 7000 replaces the monthly 5000 for this month, so paidAmount goes
        // from 0 to 7000.
        assertTrue(paid().eq(7000))
    }

    @Test
    fun installmentUndoPaymentFromHistory() {
        seedInstallment()
        // Records the 5000 payment before the UI opens, so the plan's "История платежей" list
        // holds exactly one row.
        runBlocking { repo.recordInstallmentPayment(stored(repo.installments).single(), BigDecimal(5000)) }
        openPlan("Рассроч.")
        tap("Телефон")
        waitText("История платежей")
        // Picks a clickable node that has no text, no content description and no toggle state; the
        // toggle-state exclusion keeps a checkbox or switch in the same row from matching.
        val bareButton = SemanticsMatcher("button without a label") {
            it.config.contains(SemanticsActions.OnClick) && !it.config.contains(SemanticsProperties.Text) &&
                !it.config.contains(SemanticsProperties.ContentDescription) &&
                !it.config.contains(SemanticsProperties.ToggleableState)
        }
        // The match is scoped to the row that shows the formatted "5 000 ₽", so only that
        // payment's button is pressed.
        inRowOf("5 000 ₽", bareButton).performClick()
        waitStored(repo.installments) { paid().eq(0) }
        waitStored(repo.spending) { it.isEmpty() }
    }

    @Test
    fun budgetsAddEditDelete() {
        openPlan("Бюджеты")
        addEditDelete(repo.budgets, { type("Название", "Продукты"); type("Сумма", "7000") }, "Продукты",
            { type("Уже потрачено", "1000") }, { it.spentAmount.eq(1000) && it.totalAmount.eq(7000) },
            "Удалить бюджет", "Бюджетов пока нет")
    }

    @Test
    fun shoppingAddEditDelete() {
        openPlan("Покупки")
        // The "+" tap in the form and the one in the edit lead to quantity 3, and totalPrice is
        // checked as 3 × 90 = 270.
        addEditDelete(repo.shopping, { type("Название", "Молоко"); type("За 1 штуку", "90"); tap("+") }, "Молоко",
            { tap("+") }, { it.quantity == 3 && it.totalPrice.eq(270) },
            "Удалить покупку", "Список покупок пуст")
    }

    @Test
    fun shoppingMarkBoughtRecordsSpendAndUnmark() {
        runBlocking {
            // Quantity 2 at 90 each with a total of 180; marking it bought is expected to record
            // the 180 total as spending, not the unit price.
            repo.saveShopping(ShoppingItem("s1", "Молоко", 2, BigDecimal(90), BigDecimal(180), false, null, "Еда", now))
        }
        openPlan("Покупки")
        toggle("Молоко")
        waitStored(repo.shopping) { it.single().isPurchased }
        waitStored(repo.spending) { it.singleOrNull()?.amount.eq(180) }
        toggle("Молоко")
        waitStored(repo.shopping) { !it.single().isPurchased }
        waitStored(repo.spending) { it.isEmpty() }
    }
}
