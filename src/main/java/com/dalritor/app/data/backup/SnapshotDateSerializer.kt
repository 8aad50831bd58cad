/*
 * Serializes a Long of epoch millis for backup snapshots. Reading goes through decodeDateMillis,
 * so JSON numbers and date strings are both accepted, while writing always emits a plain number.
 */
package com.dalritor.app.data.backup

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive

internal object SnapshotDateSerializer : KSerializer<Long> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("SnapshotDate", PrimitiveKind.LONG)

    override fun deserialize(decoder: Decoder): Long = decodeDateMillis(decoder)

    override fun serialize(encoder: Encoder, value: Long) {
        // JSON output gets a numeric element, so a value that was read from a date string is
        // written back as millis.
        if (encoder is JsonEncoder) {
            encoder.encodeJsonElement(JsonPrimitive(value))
        } else {
            encoder.encodeLong(value)
        }
    }
}
