/*
 * Keeps spending records in step with budgets, shopping checkmarks, one-time transactions,
 * installment plans and fixed-expense reserves, doing every read and write through a
 * SpendingActions object passed into each call. Records made by the source-specific methods carry
 * a key at the head of their note (shopping-, onetime-, installment- or reserve-). A one-time note
 * may also carry a ";budget:<title>" or ";unplanned" tag, and record() adds a budget tag itself.
 * The find, delete and undo methods locate records by parsing these notes. New spends go through
 * record(), which stores the record at the start of its day and adds the amount to the matching
 * active budget. Removals go through applyBudgetDelta(), which finds that budget again via
 * budgetForRecord() and subtracts, floored at zero. Installment and reserve payments instead
 * adjust paidAmount or reservedAmount, with at most one record per plan or expense per calendar
 * month.
 */
package com.dalritor.app.domain

import com.dalritor.app.domain.DateUtils.isSameDay
import com.dalritor.app.domain.DateUtils.month
import com.dalritor.app.domain.DateUtils.nowMillis
import com.dalritor.app.domain.DateUtils.startOfDay
import com.dalritor.app.domain.DateUtils.year
import java.math.BigDecimal
import java.util.UUID

/**
 * Holds no state of its own, so every result depends on the lists that actions returns at the
 * moment of the call.
 */
object SpendingEngine {

    // ── Shopping ─────────────────────────────────────────────────────────────

    fun shoppingNote(itemId: String) = "shopping-$itemId"

    /** note совпадает с ключом или начинается с «ключ;». */
    fun matchesNote(note: String, key: String): Boolean =
        note == key || note.startsWith("$key;")

    /**
     * The key is "shopping-" plus the item id. firstOrNull returns the first match in list order.
     * With itemId "7", both "shopping-7" and "shopping-7;budget:Food" match, but "shopping-70"
     * does not, because matchesNote requires a ";" right after the key.
     */
    fun findRecordForShopping(itemId: String, records: List<SpendingRecord>): SpendingRecord? {
        val key = shoppingNote(itemId)
        return records.firstOrNull { matchesNote(it.note, key) }
    }

    /**
     * Same matching rule with the key built by oneTimeNote, which is declared further down.
     */
    fun findRecordForOneTime(txId: String, records: List<SpendingRecord>): SpendingRecord? {
        val key = oneTimeNote(txId)
        return records.firstOrNull { matchesNote(it.note, key) }
    }

    // ── Note encoding ────────────────────────────────────────────────────────

    fun budgetLinkNote(title: String) = "budget:$title"

    /**
     * The ";budget:" marker is checked first, so "onetime-5;budget:Trip" gives "Trip". A note that
     * starts with "budget:", as composeNote builds when the base is empty, gives the rest of the
     * note. Everything after the marker is returned, so the budget tag has to stay last. A note
     * with no tag gives null.
     */
    fun budgetTitleFromNote(note: String): String? {
        val marker = ";budget:"
        val idx = note.indexOf(marker)
        if (idx >= 0) {
            return note.substring(idx + marker.length)
        }
        if (note.startsWith("budget:")) {
            return note.removePrefix("budget:")
        }
        return null
    }

    /** Пользовательская часть note без бюджетной метки и признака «unplanned». */
    fun userNoteFromStored(note: String): String {
        // Examples: "lunch;budget:Food" gives "lunch", "lunch;unplanned" gives "lunch", and a bare
        // "budget:Food" or "unplanned" gives "". The final trimEnd drops separators left behind by
        // the removals.
        val marker = ";budget:"
        val idx = note.indexOf(marker)
        // A note that is only a budget tag has no user part.
        val withoutBudget = if (idx >= 0) note.substring(0, idx) else if (note.startsWith("budget:")) "" else note
        return withoutBudget.removeSuffix(";unplanned").removeSuffix("unplanned").trimEnd(';')
    }

    /**
     * Only the exact word or a ";unplanned" ending counts, so a note whose budget tag follows the
     * flag is not treated as unplanned.
     */
    fun isExplicitlyUnplanned(note: String): Boolean =
        note == "unplanned" || note.endsWith(";unplanned")

    /**
     * The stored note is first stripped of earlier tags, so re-encoding an edited note does not
     * stack them. Examples: ("lunch", "Food", true) gives "lunch;budget:Food"; ("lunch", null,
     * true) gives "lunch"; ("lunch", "Food", false) gives "lunch;unplanned" and drops the budget;
     * ("", any title, false) gives "unplanned".
     */
    fun encodeOneTimeNote(userNote: String, budgetTitle: String?, isPlanned: Boolean): String {
        val clean = userNoteFromStored(userNote)
        if (isPlanned && !budgetTitle.isNullOrBlank()) {
            return composeNote(clean, budgetTitle)
        }
        return if (!isPlanned) {
            if (clean.isEmpty()) "unplanned" else "$clean;unplanned"
        } else {
            clean
        }
    }

    /**
     * Puts the budget tag last, which budgetTitleFromNote relies on. ("onetime-5", "Food") gives
     * "onetime-5;budget:Food", ("", "Food") gives "budget:Food", and a blank title returns the
     * base unchanged.
     */
    private fun composeNote(base: String, budgetTitle: String?): String {
        if (budgetTitle.isNullOrBlank()) return base
        if (base.isEmpty()) return budgetLinkNote(budgetTitle)
        return "$base;budget:$budgetTitle"
    }

    /**
     * Один расход на отмеченную покупку (без дубля в истории).
     * Бюджет ищется по категории позиции на день покупки.
     */
    suspend fun completeShoppingPurchase(item: ShoppingItem, actions: SpendingActions) {
        // An unchecked item, a missing total, or a zero or negative total records nothing, so
        // budgets stay untouched.
        if (!item.isPurchased) return
        val amount = item.totalPrice ?: return
        if (amount <= BigDecimal.ZERO) return
        // When the purchase time is missing, the current time is used, so both the duplicate check
        // and the budget lookup refer to today.
        val purchaseDate = item.purchasedAtMillis ?: nowMillis()
        // A record already carrying this item's shopping key on the purchase day stops a second
        // charge when the purchase is confirmed again; one from an earlier day is an earlier purchase.
        if (findRecordForShopping(item.id, actions.getSpendingRecords().filter { isSameDay(it.dateMillis, purchaseDate) }) != null) return

        val dayMillis = startOfDay(purchaseDate)
        val budgetCategory = item.budgetCategory
        // The budget is looked up on the day start, the same unit that activeBudgetForCategory
        // compares against normalized period bounds.
        val budget = activeBudgetForCategory(budgetCategory, dayMillis, actions.getBudgets())
        // The record is marked planned even when no budget is active. In that case budgetTitle is
        // null and record() falls back to the category, which again finds nothing, so only the
        // record is written. When a budget is found, the note becomes
        // "shopping-<id>;budget:<title>".
        record(
            actions = actions,
            title = item.name,
            amount = amount,
            dateMillis = purchaseDate,
            category = budgetCategory,
            budgetCategory = budgetCategory,
            budgetTitle = budget?.title,
            isPlanned = true,
            note = shoppingNote(item.id)
        )
    }

    /**
     * Unlike completeShoppingPurchase, this searches all records without a day filter. It reverses
     * the first record carrying the item's key from its budget, deletes that record, and then
     * clears the checkmark and purchase time.
     */
    suspend fun undoShoppingPurchase(item: ShoppingItem, actions: SpendingActions) {
        val record = findRecordForShopping(item.id, actions.getSpendingRecords()) ?: return
        applyBudgetDelta(actions, delta = -record.amount, record = record, dateMillis = record.dateMillis)
        actions.deleteSpendingRecord(record.id)
        actions.updateShoppingItem(item.copy(isPurchased = false, purchasedAtMillis = null))
    }

    /**
     * The item's own purchase time decides whether it was bought today. Only when that time is
     * null does the date of its shopping record decide. With neither, the item counts as not
     * bought today.
     */
    suspend fun resetShoppingCheckmarksForNewDay(items: List<ShoppingItem>, actions: SpendingActions) {
        val today = startOfDay()
        val records = actions.getSpendingRecords()
        items.filter { it.isPurchased }.forEach { item ->
            val purchasedToday = item.purchasedAtMillis?.let { isSameDay(it, today) }
                ?: findRecordForShopping(item.id, records)?.let { isSameDay(it.dateMillis, today) }
                ?: false
            // An item checked on an earlier day is unchecked, but its record stays, so the spend
            // remains in history and the item can be bought and charged again.
            if (!purchasedToday) {
                actions.updateShoppingItem(item.copy(isPurchased = false, purchasedAtMillis = null))
            }
        }
    }

    /** Снять автоматическую отметку, когда удаляют/редактируют расход покупки. */
    suspend fun uncheckShoppingItemForRecord(record: SpendingRecord, actions: SpendingActions) {
        // Only notes beginning with the shopping prefix can belong to an item. The lookup also
        // requires the item to still be checked, so an item that is already unchecked is not
        // rewritten.
        if (!record.note.startsWith("shopping-")) return
        val item = actions.getShoppingItems().firstOrNull { item ->
            item.isPurchased && matchesNote(record.note, shoppingNote(item.id))
        } ?: return
        actions.updateShoppingItem(item.copy(isPurchased = false, purchasedAtMillis = null))
    }

    /**
     * Runs two passes. First it unchecks each checked item that has no record with its key on any
     * day. Then it runs the daily reset over the same original list. An item unchecked in the
     * first pass is still marked purchased in that list, so it can receive the same unchecked copy
     * a second time.
     */
    suspend fun syncShoppingCheckmarks(items: List<ShoppingItem>, actions: SpendingActions) {
        val records = actions.getSpendingRecords()
        items.filter { it.isPurchased }.forEach { item ->
            if (findRecordForShopping(item.id, records) == null) {
                actions.updateShoppingItem(item.copy(isPurchased = false, purchasedAtMillis = null))
            }
        }
        resetShoppingCheckmarksForNewDay(items, actions)
    }

    // ── Unified deletion ────────────────────────────────────────────────────

    /**
     * Удаление любого расхода: сбрасывает чекбокс покупки, удаляет связанную разовую операцию,
     * вычитает сумму из бюджета через [applyBudgetDelta] и удаляет запись.
     */
    suspend fun deleteSpendingRecord(record: SpendingRecord, actions: SpendingActions) {
        // Each helper returns early when the note lacks its prefix, so a plain record only reaches
        // the budget reversal and the delete. The budget reversal reads the record object already
        // in hand, not storage.
        uncheckShoppingItemForRecord(record, actions)
        deleteLinkedOneTimeForSpendingRecord(record, actions)
        applyBudgetDelta(actions, delta = -record.amount, record = record, dateMillis = record.dateMillis)
        actions.deleteSpendingRecord(record.id)
    }

    // ── One-time transactions ────────────────────────────────────────────────

    suspend fun syncOneTimeTransaction(tx: OneTimeTransaction, actions: SpendingActions) {
        // Rebuilds rather than edits. Any earlier record for this transaction is reversed from its
        // budget and deleted first, so running it again after an edit leaves one record with the
        // new amount, day and budget.
        val noteKey = oneTimeNote(tx.id)
        val existing = actions.getSpendingRecords().firstOrNull { matchesNote(it.note, noteKey) }
        if (existing != null) {
            applyBudgetDelta(actions, delta = -existing.amount, record = existing, dateMillis = existing.dateMillis)
            actions.deleteSpendingRecord(existing.id)
        }
        // Income, and below it a future-dated transaction, ends with no record at all. Editing a
        // past spend into income or a future day therefore removes its charge.
        if (tx.isIncome) return

        val dateMillis = startOfDay(tx.dateMillis)
        if (dateMillis > startOfDay()) return

        val budgets = actions.getBudgets()
        // Only tx.note decides planning. It is read with the same tags that encodeOneTimeNote
        // writes.
        val plannedToBudget = !isExplicitlyUnplanned(tx.note)
        val explicitBudget = budgetTitleFromNote(tx.note)

        if (plannedToBudget) {
            // A budget named in the note takes priority over the category. If that named budget is
            // not active on the day, the category is not tried as a fallback.
            val budget = if (!explicitBudget.isNullOrBlank()) {
                activeBudgetNamed(explicitBudget, dateMillis, budgets)
            } else {
                // "Покупки" transactions look up budgets under "Еда". The record itself keeps
                // tx.category.
                val budgetCategory = mapOneTimeCategory(tx.category)
                activeBudgetForCategory(budgetCategory, dateMillis, budgets)
            }
            // isPlanned is true only when a budget was found. Passing that budget's title makes
            // record() find it again by name and charge it.
            record(
                actions = actions,
                title = tx.title,
                amount = tx.amount,
                dateMillis = dateMillis,
                category = tx.category,
                budgetCategory = budget?.category,
                budgetTitle = budget?.title,
                isPlanned = budget != null,
                note = noteKey
            )
        } else {
            // Both budget fields are null, so record() charges no budget, and unplannedTotal
            // counts this record.
            record(
                actions = actions,
                title = tx.title,
                amount = tx.amount,
                dateMillis = dateMillis,
                category = tx.category,
                budgetCategory = null,
                budgetTitle = null,
                isPlanned = false,
                note = noteKey
            )
        }
    }

    /**
     * Reverses and deletes only the first record keyed to the transaction. The transaction itself
     * is not touched here.
     */
    suspend fun removeOneTimeTransaction(tx: OneTimeTransaction, actions: SpendingActions) {
        val noteKey = oneTimeNote(tx.id)
        val record = actions.getSpendingRecords().firstOrNull { matchesNote(it.note, noteKey) } ?: return
        applyBudgetDelta(actions, delta = -record.amount, record = record, dateMillis = record.dateMillis)
        actions.deleteSpendingRecord(record.id)
    }

    fun oneTimeNote(txId: String) = "onetime-$txId"

    /**
     * The key is the text before the first ";", so "onetime-5;budget:Food" gives "onetime-5". Any
     * other head, including a shopping key, gives null.
     */
    fun oneTimeKeyFromSpendingNote(note: String): String? {
        val head = note.substringBefore(';')
        return head.takeIf { it.startsWith("onetime-") }
    }

    /**
     * Удаляет разовую операцию, породившую расход: сначала по ключу в note,
     * затем по совпадению названия, суммы и дня, затем по id из ключа.
     */
    suspend fun deleteLinkedOneTimeForSpendingRecord(record: SpendingRecord, actions: SpendingActions) {
        val key = oneTimeKeyFromSpendingNote(record.note) ?: return
        val idSuffix = key.removePrefix("onetime-")
        val txs = actions.getOneTimeTransactions()
        // If no transaction matches the key, the second pass looks for a non-income transaction
        // with the same title and amount on the same day. compareTo treats 100 and 100.00 as
        // equal, which equals() would not.
        val match = txs.firstOrNull { oneTimeNote(it.id) == key }
            ?: txs.firstOrNull { tx ->
                !tx.isIncome &&
                tx.title == record.title &&
                tx.amount.compareTo(record.amount) == 0 &&
                isSameDay(tx.dateMillis, record.dateMillis)
            }
            ?: txs.firstOrNull { it.id == idSuffix }
        // When no pass matches, nothing is deleted and no error is raised.
        if (match != null) {
            actions.deleteOneTime(match.id)
        }
    }

    /**
     * This is the only remapping; every other category is used as is.
     */
    private fun mapOneTimeCategory(category: String): String = when (category) {
        "Покупки" -> "Еда"
        else -> category
    }

    // ── Recording ────────────────────────────────────────────────────────────

    /**
     * Создаёт запись расхода и прибавляет сумму к spentAmount активного бюджета.
     *
     * [isPlanned] = false → расход без бюджета, учитывается в [unplannedTotal].
     *
     * [budgetTitle]    — для привязки к конкретному бюджету по имени; приоритетнее [budgetCategory].
     * [budgetCategory] — для привязки к бюджету по категории.
     * [note]           — внутренний ключ (shopping-id, onetime-id). Бюджетная метка в note
     *                    добавляется автоматически через [composeNote].
     */
    suspend fun record(
        actions: SpendingActions,
        title: String,
        amount: BigDecimal,
        dateMillis: Long = nowMillis(),
        category: String,
        budgetCategory: String?,
        budgetTitle: String? = null,
        isPlanned: Boolean,
        note: String = ""
    ) {
        // The record is stored with the start of its day, so later same-day and range checks work
        // on day values. createdAtMillis keeps the real time of insertion.
        val dayMillis = startOfDay(dateMillis)
        val composedNote = composeNote(note, budgetTitle)
        actions.insertSpendingRecord(
            SpendingRecord(
                id = UUID.randomUUID().toString(),
                title = title,
                amount = amount,
                dateMillis = dayMillis,
                category = category,
                budgetCategory = budgetCategory,
                isPlanned = isPlanned,
                note = composedNote,
                createdAtMillis = nowMillis()
            )
        )
        // Списываем напрямую через updateBudgetSpentAmount.
        val budgets = actions.getBudgets()
        // A title takes priority over a category, the same order that budgetForRecord uses, so a
        // later reversal finds the same budget while budgets are unchanged. With a title that
        // matches no active budget, the category is not tried and nothing is charged.
        val budget = when {
            !budgetTitle.isNullOrBlank() -> activeBudgetNamed(budgetTitle, dayMillis, budgets)
            !budgetCategory.isNullOrBlank() -> activeBudgetForCategory(budgetCategory, dayMillis, budgets)
            else -> null
        }
        // isPlanned does not gate the charge; any matching budget is charged. Installment payments
        // pass neither a title nor a category, so they never charge a budget.
        if (budget != null) {
            actions.updateBudgetSpentAmount(budget.id, budget.spentAmount + amount)
        }
    }

    /**
     * Применяет изменение [delta] к полю spentAmount бюджета,
     * на который был расход [record] в день [dateMillis]. Результат не опускается ниже нуля.
     *
     * Удаление: вызывай с delta = -record.amount
     */
    private suspend fun applyBudgetDelta(
        actions: SpendingActions,
        delta: BigDecimal,
        record: SpendingRecord,
        dateMillis: Long
    ) {
        // If that budget has since been removed or its period no longer covers the day, the
        // method returns without changing anything.
        val budget = budgetForRecord(record, dateMillis, actions.getBudgets()) ?: return
        // Floored at zero: with 30 spent and a delta of -50, spentAmount becomes 0, not -20.
        val newSpent = (budget.spentAmount + delta).max(BigDecimal.ZERO)
        actions.updateBudgetSpentAmount(budget.id, newSpent)
    }

    /**
     * The budget a spend on [dateMillis] was charged to, mirroring record(): the tag in the stored
     * note, then the record's budgetCategory, on that day.
     */
    fun budgetForRecord(record: SpendingRecord, dateMillis: Long, budgets: List<FlexibleBudget>): FlexibleBudget? {
        // For "shopping-7;budget:Trip", this resolves the active "Trip" budget. A note with no
        // tag, such as "shopping-7" stored when no budget was active, falls back to
        // record.budgetCategory and whatever category budget is active on that day now.
        val dayMillis = startOfDay(dateMillis)
        val budgetTitle = budgetTitleFromNote(record.note)
        return when {
            !budgetTitle.isNullOrBlank() -> activeBudgetNamed(budgetTitle, dayMillis, budgets)
            !record.budgetCategory.isNullOrBlank() -> activeBudgetForCategory(record.budgetCategory, dayMillis, budgets)
            else -> null
        }
    }

    /**
     * Both period ends are inclusive after normalizing to the day start, so a budget ending at any
     * time of a day still covers that whole day. When several active budgets share a title, the
     * first in list order wins.
     */
    private fun activeBudgetNamed(title: String, dayMillis: Long, budgets: List<FlexibleBudget>) =
        budgets.firstOrNull {
            it.title == title &&
            startOfDay(it.startDateMillis) <= dayMillis &&
            startOfDay(it.endDateMillis) >= dayMillis
        }

    /**
     * Same inclusive day window as activeBudgetNamed, keyed by category, with the first match in
     * list order.
     */
    private fun activeBudgetForCategory(category: String, dayMillis: Long, budgets: List<FlexibleBudget>) =
        budgets.firstOrNull { budget ->
            budget.category == category &&
            startOfDay(budget.startDateMillis) <= dayMillis &&
            startOfDay(budget.endDateMillis) >= dayMillis
        }

    // ── Planned / Unplanned filtering ────────────────────────────────────────

    /**
     * Сумма расходов без бюджета (UnplannedMoney).
     * Только за выбранный период.
     */
    fun unplannedTotal(records: List<SpendingRecord>, fromMillis: Long, toMillis: Long): BigDecimal {
        // Both ends of the range are whole days and inclusive. Only records with isPlanned false
        // count, so shopping, installment and reserve records never do. Example: unplanned 200 and
        // 50 plus planned 300 in the range gives 250.
        val start = startOfDay(fromMillis)
        val end = startOfDay(toMillis)
        return records
            .filter { !it.isPlanned && startOfDay(it.dateMillis) in start..end }
            .fold(BigDecimal.ZERO) { acc, r -> acc + r.amount }
    }

    fun todayRecords(records: List<SpendingRecord>): List<SpendingRecord> {
        val today = startOfDay()
        // Compares each record against today's start, so any time of today matches.
        return records.filter { isSameDay(it.dateMillis, today) }
    }

    fun todayBudgetSpent(records: List<SpendingRecord>): BigDecimal {
        // Reserve contributions use the "Накопление" category and are left out, while installment
        // payments in "Рассрочка" are included. Example: a 100 shopping record and a 40
        // contribution today give 100.
        return todayRecords(records)
            .filter { it.isPlanned && it.category != "Накопление" }
            .fold(BigDecimal.ZERO) { acc, r -> acc + r.amount }
    }

    fun recordsInRange(records: List<SpendingRecord>, fromMillis: Long, toMillis: Long): List<SpendingRecord> {
        val start = startOfDay(fromMillis)
        val end = startOfDay(toMillis)
        // Inclusive on both days, with no planned or category filter.
        return records.filter { startOfDay(it.dateMillis) in start..end }
    }

    /**
     * Leaves out reserve contributions, the only records written here with this category.
     */
    fun countsInPulse(record: SpendingRecord): Boolean =
        record.category != "Накопление"

    // ── Installments ────────────────────────────────────────────────────────

    /**
     * Уникальный ключ записи платежа по рассрочке в привязке к месяцу.
     * Формат: installment-{planId}-{year}-{month}
     */
    fun installmentNote(planId: String, dateMillis: Long = nowMillis()): String {
        // The key changes with the month, which is what allows one payment per plan per month. The
        // default time makes it the current month's key.
        val year  = year(dateMillis)
        val month = month(dateMillis)
        return "installment-$planId-$year-$month"
    }

    fun installmentPaymentRecords(planId: String, records: List<SpendingRecord>): List<SpendingRecord> {
        val prefix = "installment-$planId-"
        // The trailing "-" keeps plan "1" from picking up keys of plan "12". Results are sorted
        // newest first.
        return records.filter { it.note.startsWith(prefix) }.sortedByDescending { it.dateMillis }
    }

    fun isInstallmentPaidThisMonth(planId: String, records: List<SpendingRecord>): Boolean {
        val expected = installmentNote(planId)
        // Requires exact equality with the current month's key, so earlier months do not count.
        return records.any { it.note == expected }
    }

    /** Переключает оплату рассрочки за текущий месяц. */
    suspend fun toggleInstallmentPayment(plan: InstallmentPlan, amount: BigDecimal?, actions: SpendingActions) {
        // The choice rests on the records at call time, so two quick calls undo what the first one
        // recorded.
        if (isInstallmentPaidThisMonth(plan.id, actions.getSpendingRecords())) {
            undoInstallmentPayment(plan, actions)
        } else {
            recordInstallmentPayment(plan, amount, actions)
        }
    }

    /**
     * Отмечает рассрочку как оплаченную за текущий месяц.
     * Сумма — [amount] или ежемесячный платёж, но не больше остатка;
     * она прибавляется к paidAmount.
     *
     * Защита от двойной записи: проверяем наличие записи с тем же note.
     */
    suspend fun recordInstallmentPayment(plan: InstallmentPlan, amount: BigDecimal?, actions: SpendingActions) {
        // An explicit amount replaces the monthly payment, but both are capped by what remains.
        // With a monthly payment of 500 and 300 remaining, 300 is paid; with nothing remaining,
        // the method returns.
        val payment = (amount ?: plan.monthlyPayment).min(plan.remaining)
        if (payment <= BigDecimal.ZERO) return

        val note = installmentNote(plan.id)
        val allRecords = actions.getSpendingRecords()
        val alreadyPaidThisMonth = allRecords.any { it.note == note }
        // The duplicate check runs before any write, so a repeated call this month changes
        // nothing.
        if (alreadyPaidThisMonth) return

        // paidAmount is raised before the record is inserted. record() gets no budget title or
        // category, and its date defaults to now, which matches the month in the note.
        actions.updateInstallmentPaidAmount(plan.id, plan.paidAmount + payment)
        record(
            actions = actions, title = plan.title, amount = payment,
            category = "Рассрочка", budgetCategory = null,
            isPlanned = true, note = note
        )
    }

    /**
     * Отменяет текущемесячный платёж по рассрочке.
     * Находит запись по note (installment-id-year-month), уменьшает paidAmount.
     */
    suspend fun undoInstallmentPayment(plan: InstallmentPlan, actions: SpendingActions) {
        val note = installmentNote(plan.id)
        val record = actions.getSpendingRecords().firstOrNull { it.note == note } ?: return
        // Subtracts the record's amount, floored at zero. No budget is touched, since installment
        // payments never charge one.
        val newPaid = (plan.paidAmount - record.amount).max(BigDecimal.ZERO)
        actions.updateInstallmentPaidAmount(plan.id, newPaid)
        actions.deleteSpendingRecord(record.id)
    }

    /**
     * Отменяет конкретный платёж по рассрочке (передаём готовый record+plan).
     */
    suspend fun undoInstallmentPayment(record: SpendingRecord, plan: InstallmentPlan, actions: SpendingActions) {
        // Takes any month's record, for example one from installmentPaymentRecords. The caller has
        // to pass a record that belongs to the given plan.
        val newPaid = (plan.paidAmount - record.amount).max(BigDecimal.ZERO)
        actions.updateInstallmentPaidAmount(plan.id, newPaid)
        actions.deleteSpendingRecord(record.id)
    }

    // ── Fixed expense reserve ────────────────────────────────────────────────

    /**
     * Уникальный ключ записи накопления на платёж в конкретном месяце.
     * Формат: reserve-{expenseId}-{year}-{month}
     */
    fun reserveNote(expenseId: String, dateMillis: Long = nowMillis()): String {
        // Same monthly key scheme as installmentNote, with a "reserve-" prefix.
        val year  = year(dateMillis)
        val month = month(dateMillis)
        return "reserve-$expenseId-$year-$month"
    }

    fun reserveContributionRecords(expenseId: String, records: List<SpendingRecord>): List<SpendingRecord> {
        val prefix = "reserve-$expenseId-"
        // The trailing "-" separates one expense's keys from another whose id starts the same way.
        // Results are sorted newest first.
        return records.filter { it.note.startsWith(prefix) }.sortedByDescending { it.dateMillis }
    }

    fun isReserveContributedThisMonth(expenseId: String, records: List<SpendingRecord>): Boolean {
        val expected = reserveNote(expenseId)
        // Exact match on the current month's key only.
        return records.any { it.note == expected }
    }

    /**
     * Переключает отметку накопления за текущий месяц: если запись есть — удаляет её и
     * вычитает сумму из [FixedExpense.reservedAmount], иначе записывает взнос.
     */
    suspend fun toggleReserveContribution(expense: FixedExpense, amount: BigDecimal?, actions: SpendingActions) {
        // Decided from the records at call time, as with installments.
        if (isReserveContributedThisMonth(expense.id, actions.getSpendingRecords())) {
            undoReserveContribution(expense, actions)
        } else {
            recordReserveContribution(expense, amount, actions)
        }
    }

    /**
     * Записывает месячный взнос в резерв по расходу.
     *
     * Сумма — [amount], иначе [FixedExpense.monthlyReserveAmount], иначе рекомендованная
     * [ReserveCalculator.suggestedMonthly]; не больше остатка резерва. Она прибавляется к
     * [FixedExpense.reservedAmount] и записывается расходом категории «Накопление».
     * Записывается только разово в месяц.
     */
    suspend fun recordReserveContribution(expense: FixedExpense, amount: BigDecimal?, actions: SpendingActions) {
        // Falls back in order: explicit amount, then the expense's own monthly amount, then the
        // suggestion. Example: null, null and a suggestion of 1200 with 800 reserve remaining
        // gives 800. A zero or negative result stops before the cap is applied.
        val monthly = amount ?: expense.monthlyReserveAmount ?: ReserveCalculator.suggestedMonthly(expense)
        if (monthly <= BigDecimal.ZERO) return
        val payment = monthly.min(expense.reserveRemaining)
        if (payment <= BigDecimal.ZERO) return

        val note = reserveNote(expense.id)
        val already = actions.getSpendingRecords().any { it.note == note }
        // Only one contribution per month; a repeated call this month returns before any write.
        if (already) return

        // The record is inserted directly, not through record(), so no budget is ever charged. It
        // is dated at today's start in the "Накопление" category, which todayBudgetSpent and
        // countsInPulse exclude.
        actions.updateExpenseReservedAmount(expense.id, expense.reservedAmount + payment)
        actions.insertSpendingRecord(
            SpendingRecord(
                id = UUID.randomUUID().toString(),
                title = expense.title,
                amount = payment,
                dateMillis = startOfDay(),
                category = "Накопление",
                budgetCategory = null,
                isPlanned = true,
                note = note,
                createdAtMillis = nowMillis()
            )
        )
    }

    suspend fun undoReserveContribution(expense: FixedExpense, actions: SpendingActions) {
        val note = reserveNote(expense.id)
        // Handles only the current month's contribution; earlier months need the overload below.
        val record = actions.getSpendingRecords().firstOrNull { it.note == note } ?: return
        val newReserved = (expense.reservedAmount - record.amount).max(BigDecimal.ZERO)
        actions.updateExpenseReservedAmount(expense.id, newReserved)
        actions.deleteSpendingRecord(record.id)
    }

    /**
     * For a contribution from any month. Subtracts the record's amount from reservedAmount,
     * floored at zero, and then deletes the record.
     */
    suspend fun undoReserveContribution(record: SpendingRecord, expense: FixedExpense, actions: SpendingActions) {
        val newReserved = (expense.reservedAmount - record.amount).max(BigDecimal.ZERO)
        actions.updateExpenseReservedAmount(expense.id, newReserved)
        actions.deleteSpendingRecord(record.id)
    }
}
