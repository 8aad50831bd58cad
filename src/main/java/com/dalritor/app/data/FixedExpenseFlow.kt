/*
 * Turns a flow of stored fixed-expense entities into a flow of domain fixed expenses, because each
 * collect wraps the downstream collector in a FixedExpenseMappingCollector.
 */
package com.dalritor.app.data

import com.dalritor.app.data.db.entity.FixedExpenseEntity
import com.dalritor.app.domain.FixedExpense
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FixedExpenseFlow(
    private val source: Flow<List<FixedExpenseEntity>>
) : Flow<List<FixedExpense>> {
    override suspend fun collect(collector: FlowCollector<List<FixedExpense>>) {
        source.collect(FixedExpenseMappingCollector(collector))
    }
}
