/*
 * Cleans typed money text for an input field, parses it to a BigDecimal or null, and renders
 * values back with a comma separator.
 */
package com.dalritor.app.domain

import java.math.BigDecimal

object MoneyInput {
    fun sanitize(input: String): String {
        val builder = StringBuilder()
        var hasSeparator = false
        var decimalDigits = 0

        input.forEach { character ->
            when {
                character.isDigit() -> {
                    // For example, "12.345a,6" becomes "12,34": the letter, the second separator
                    // and any fraction digit after the second are dropped.
                    if (!hasSeparator || decimalDigits < 2) {
                        builder.append(character)
                        if (hasSeparator) {
                            decimalDigits += 1
                        }
                    }
                }

                (character == '.' || character == ',') && !hasSeparator -> {
                    builder.append(',')
                    hasSeparator = true
                }
            }
        }

        return builder.toString()
    }

    fun parse(input: String): BigDecimal? {
        val normalized = input
            .replace(" ", "")
            .replace(",", ".")

        // A lone separator is rejected here, and any other malformed text becomes null through
        // toBigDecimalOrNull.
        if (normalized.isEmpty() || normalized == ".") return null
        return normalized.toBigDecimalOrNull()
    }

    fun formatForField(value: BigDecimal): String {
        return value.stripTrailingZeros()
            .toPlainString()
            .replace('.', ',')
    }
}
