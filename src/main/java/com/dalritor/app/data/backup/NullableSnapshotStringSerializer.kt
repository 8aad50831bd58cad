/*
 * Decodes optional snapshot strings, treating both JSON null and the literal text "null" as
 * absent, and encodes them back. Non-null values go through SnapshotStringSerializer, so optional
 * and required strings are written the same way.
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
 * Null-безопасное декодирование опциональных строк снимка:
 * JsonNull и строка "null" дают null.
 */
internal object NullableSnapshotStringSerializer : KSerializer<String?> {
    override val descriptor = PrimitiveSerialDescriptor(
        "NullableSnapshotString",
        PrimitiveKind.STRING
    )

    override fun deserialize(decoder: Decoder): String? {
        val jsonDecoder = decoder as? JsonDecoder
        if (jsonDecoder != null) {
            val element = jsonDecoder.decodeJsonElement()
            if (element is JsonNull) return null
            // Only primitives are accepted, and arrays and objects throw instead of being
            // converted.
            if (element !is JsonPrimitive) {
                throw IllegalArgumentException("Unsupported nullable string JSON element")
            }
            // The check compares content, so the quoted string "null" decodes to null, the same as
            // a bare JSON null.
            if (element.content == "null") return null
            return primitiveToString(element)
        }
        // For decoders other than JSON, the null mark decides whether decodeString is called at
        // all.
        return if (decoder.decodeNotNullMark()) decoder.decodeString() else null
    }

    override fun serialize(encoder: Encoder, value: String?) {
        // Null is written with encodeNull here, so SnapshotStringSerializer is never handed null.
        if (value == null) {
            encoder.encodeNull()
            return
        }
        SnapshotStringSerializer.serialize(encoder, value)
    }
}
