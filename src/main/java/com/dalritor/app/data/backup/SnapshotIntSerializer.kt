/*
 * Reads snapshot integers leniently through decodeFlexibleInt, accepting numbers or numeric
 * strings, and always writes them back as JSON numbers or plain ints.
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

internal object SnapshotIntSerializer : KSerializer<Int> {
    /**
     * The INT kind matches what serialize writes; deserialize accepts more than that.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("SnapshotInt", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Int = decodeFlexibleInt(decoder)

    override fun serialize(encoder: Encoder, value: Int) {
        if (encoder is JsonEncoder) {
            encoder.encodeJsonElement(JsonPrimitive(value))
        } else {
            encoder.encodeInt(value)
        }
    }
}
