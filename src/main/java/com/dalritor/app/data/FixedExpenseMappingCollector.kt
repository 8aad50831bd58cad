package com.dalritor.app.data

import com.dalritor.app.data.db.entity.FixedExpenseEntity
import com.dalritor.app.data.db.toDomain
import com.dalritor.app.domain.FixedExpense
import kotlinx.coroutines.flow.FlowCollector

/**
 * Sits between an entity-list source and a collector that wants domain fixed expenses.
 */
internal class FixedExpenseMappingCollector(
    private val collector: FlowCollector<List<FixedExpense>>
) : FlowCollector<List<FixedExpenseEntity>> {
    override suspend fun emit(value: List<FixedExpenseEntity>) {
        // Keeps list order; an empty entity list emits an empty fixed-expense list.
        collector.emit(value.map { it.toDomain() })
    }
}
