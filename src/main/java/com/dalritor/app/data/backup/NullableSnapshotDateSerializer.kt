/*
 * Decodes nullable snapshot dates from JSON null, the text "null" or a date primitive, and encodes
 * them back. Non-null values reuse the encoding of SnapshotDateSerializer, so nullable and
 * required date fields are written in the same form.
 */
package com.dalritor.app.data.backup

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Null-safe decoding для дат снимка: JsonNull и строка "null" дают null.
 */
internal object NullableSnapshotDateSerializer : KSerializer<Long?> {
    override val descriptor = PrimitiveSerialDescriptor(
        "NullableSnapshotDate",
        PrimitiveKind.LONG
    )

    override fun deserialize(decoder: Decoder): Long? {
        val jsonDecoder = decoder as? JsonDecoder
        if (jsonDecoder != null) {
            val element = jsonDecoder.decodeJsonElement()
            if (element is JsonNull) return null
            // Arrays and objects are rejected here, so they never reach parseDatePrimitive.
            if (element !is JsonPrimitive) {
                throw IllegalArgumentException("Unsupported nullable date JSON element")
            }
            if (element.content == "null") return null
            return parseDatePrimitive(element)
        }
        // Outside JSON, the null mark is read first, and decodeLong runs only when that mark
        // reports a value.
        return if (decoder.decodeNotNullMark()) decoder.decodeLong() else null
    }

    override fun serialize(encoder: Encoder, value: Long?) {
        // Null is written directly, so SnapshotDateSerializer only ever receives real values.
        if (value == null) {
            encoder.encodeNull()
            return
        }
        SnapshotDateSerializer.serialize(encoder, value)
    }
}
