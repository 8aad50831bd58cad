package com.dalritor.app.data

import com.dalritor.app.data.db.entity.SpendingRecordEntity
import com.dalritor.app.data.db.toDomain
import com.dalritor.app.domain.SpendingRecord
import kotlinx.coroutines.flow.FlowCollector

class FinanceRepositoryMappedFlowCollector<T>(private val collector: FlowCollector<List<SpendingRecord>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Every emitted value is taken as a list of entities, then each entity is mapped to its
        // domain record.
        val entities = value as List<SpendingRecordEntity>
        val mapped = entities.map { e -> e.toDomain() }
        collector.emit(mapped)

    }
}
