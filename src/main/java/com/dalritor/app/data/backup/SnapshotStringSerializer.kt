/*
 * Reads snapshot text leniently via decodeFlexibleString, so numbers and booleans become their
 * literal text, and writes every value back as a JSON string.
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

internal object SnapshotStringSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("SnapshotString", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String = decodeFlexibleString(decoder)

    override fun serialize(encoder: Encoder, value: String) {
        // A value read from the number 42 is therefore written back as the quoted "42".
        if (encoder is JsonEncoder) {
            encoder.encodeJsonElement(JsonPrimitive(value))
        } else {
            encoder.encodeString(value)
        }
    }
}
