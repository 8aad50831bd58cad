/*
 * Adapts a flow of entity lists into a flow of SpendingRecord lists. Each collect call collects
 * the source anew, through a SpendingRecordMappingCollector that wraps the caller's collector.
 */
package com.dalritor.app.data

import com.dalritor.app.data.db.entity.SpendingRecordEntity
import com.dalritor.app.domain.SpendingRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpendingRecordFlow(private val source: Flow<List<SpendingRecordEntity>>) : Flow<List<SpendingRecord>> {
    override suspend fun collect(collector: FlowCollector<List<SpendingRecord>>) {
        source.collect(SpendingRecordMappingCollector(collector))
    }
}
