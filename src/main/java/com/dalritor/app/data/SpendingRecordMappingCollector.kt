package com.dalritor.app.data

import com.dalritor.app.data.db.entity.SpendingRecordEntity
import com.dalritor.app.data.db.toDomain
import com.dalritor.app.domain.SpendingRecord
import kotlinx.coroutines.flow.FlowCollector

class SpendingRecordMappingCollector(private val collector: FlowCollector<List<SpendingRecord>>) : FlowCollector<List<SpendingRecordEntity>> {
    override suspend fun emit(value: List<SpendingRecordEntity>) {
        // Each entity of the emitted list is mapped to its domain record.
        collector.emit(value.map { e -> e.toDomain() })
    }
}
