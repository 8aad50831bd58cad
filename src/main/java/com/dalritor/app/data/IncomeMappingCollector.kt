/*
 * Maps each emitted list of income entities to domain incomes in the same order and emits the
 * result to the wrapped collector; an empty list passes through empty.
 */
package com.dalritor.app.data

import com.dalritor.app.data.db.entity.IncomeEntity
import com.dalritor.app.data.db.toDomain
import com.dalritor.app.domain.Income
import kotlinx.coroutines.flow.FlowCollector

internal class IncomeMappingCollector(
    private val collector: FlowCollector<List<Income>>
) : FlowCollector<List<IncomeEntity>> {
    override suspend fun emit(value: List<IncomeEntity>) {
        collector.emit(value.map { it.toDomain() })
    }
}
