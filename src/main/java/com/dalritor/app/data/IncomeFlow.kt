/*
 * Exposes stored income entities as domain incomes: collecting it collects the source through an
 * IncomeMappingCollector, so each emitted list is converted as it arrives.
 */
package com.dalritor.app.data

import com.dalritor.app.data.db.entity.IncomeEntity
import com.dalritor.app.domain.Income
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IncomeFlow(
    private val source: Flow<List<IncomeEntity>>
) : Flow<List<Income>> {
    override suspend fun collect(collector: FlowCollector<List<Income>>) {
        source.collect(IncomeMappingCollector(collector))
    }
}
