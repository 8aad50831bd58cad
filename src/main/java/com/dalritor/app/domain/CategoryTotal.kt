/*
 * Pairs a category name with an amount and an income-or-expense flag.
 */
package com.dalritor.app.domain

import java.math.BigDecimal

data class CategoryTotal(val category: String, val amount: BigDecimal, val isIncome: Boolean)
