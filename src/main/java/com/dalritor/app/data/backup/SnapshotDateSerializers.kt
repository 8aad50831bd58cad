/*
 * Turns a snapshot date field into epoch milliseconds. decodeDateMillis reads one JSON element and
 * hands primitives to parseDatePrimitive, which sends quoted text to parseDateString and reads
 * bare numbers directly; non-JSON decoders just read a long.
 */
package com.dalritor.app.data.backup

import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

internal fun decodeDateMillis(decoder: Decoder): Long {
    val jsonDecoder = decoder as? JsonDecoder
    if (jsonDecoder != null) {
        val element = jsonDecoder.decodeJsonElement()
        // Arrays and objects are rejected here; JSON null is a primitive and fails later in
        // parseDatePrimitive.
        val primitive = element as? JsonPrimitive
            ?: throw IllegalArgumentException("Unsupported date JSON element")
        return parseDatePrimitive(primitive)
    }
    return decoder.decodeLong()
}

internal fun parseDatePrimitive(element: JsonPrimitive): Long {
    if (element.isString) {
        return parseDateString(element.content)
    }
    element.longOrNull?.let { return it }
    // An unquoted fraction such as 1.5 fits no Long and throws.
    return element.content.toLongOrNull()
        ?: throw IllegalArgumentException("Unsupported date value: ${element.content}")
}

// Accepts epoch millis as digits, an ISO-8601 instant, or an offset date-time
// whose date and time may be separated by a space.
private fun parseDateString(raw: String): Long {
    val trimmed = raw.trim()
    // Only unsigned digit runs take this path, e.g. " 1700000000000 " gives 1700000000000; a
    // leading minus falls through to the date parsers and fails.
    if (trimmed.all { it.isDigit() }) {
        return trimmed.toLong()
    }
    return runCatching { Instant.parse(trimmed).toEpochMilli() }
        .getOrElse {
            runCatching { OffsetDateTime.parse(trimmed.replace(' ', 'T')).toInstant().toEpochMilli() }
                .getOrElse { throw IllegalArgumentException("Unsupported date string: $raw") }
        }
}
