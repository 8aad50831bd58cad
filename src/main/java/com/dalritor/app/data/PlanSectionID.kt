/*
 * A fixed set of plan sections, each paired with its short Russian display title.
 */
package com.dalritor.app.data

/** Разделы плана. */
enum class PlanSectionID(val title: String) {
    INCOMES("Доходы"),
    EXPENSES("Расходы"),
    RESERVES("Накопл."),
    INSTALLMENTS("Рассроч."),
    BUDGETS("Бюджеты"),
    SHOPPING("Покупки"),
}
