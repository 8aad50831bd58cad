package com.dalritor.app.data

import com.dalritor.app.data.db.toEntity
import com.dalritor.app.domain.DateUtils
import com.dalritor.app.domain.ShoppingItem
import com.dalritor.app.domain.SpendingEngine
import java.math.BigDecimal

/** Отметка покупки — сохраняет товар и завершает или отменяет покупку. */
class ToggleShoppingPurchasedAction(
    private val item: ShoppingItem,
    private val totalPrice: BigDecimal?,
    private val repository: FinanceRepository,
) {
    suspend operator fun invoke() {
        // Marking as bought sets the given total price (or keeps the stored one when none is given)
        // and the current time. Unmarking clears only the time, so the stored price stays.
        val updated = if (!item.isPurchased) {
            val now = DateUtils.nowMillis()
            item.copy(totalPrice = totalPrice ?: item.totalPrice, isPurchased = true, purchasedAtMillis = now)
        } else {
            item.copy(isPurchased = false, purchasedAtMillis = null)
        }
        // The item is saved first. Then the spending side is completed or undone to match the new
        // state.
        repository.dao.insertShopping(updated.toEntity())
        if (updated.isPurchased) {
            SpendingEngine.completeShoppingPurchase(updated, repository.spendingActions)
        } else {
            SpendingEngine.undoShoppingPurchase(updated, repository.spendingActions)
        }
    }
}
