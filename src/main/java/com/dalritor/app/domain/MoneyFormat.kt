/*
 * Formats amounts as ruble strings with space grouping and comma decimals, and parses such strings
 * back, with zero for unreadable input.
 */
package com.dalritor.app.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object MoneyFormat {
    fun format(value: BigDecimal, round: Boolean = false): String {
        val formatSymbols = DecimalFormatSymbols(Locale("ru", "RU")).apply {
            groupingSeparator = ' '
            decimalSeparator = ','
        }
        val scaled = if (round) value.setScale(0, RoundingMode.HALF_UP) else value
        val hasCents = scaled.stripTrailingZeros().scale() > 0
        // Fraction digits appear only when the value has a nonzero fraction, so 1500.50 prints "1
        // 500,5 ₽" and 1500.00 prints "1 500 ₽".
        val pattern = if (round || !hasCents) "#,##0" else "#,##0.##"
        val formatter = DecimalFormat(pattern, formatSymbols)
        return "${formatter.format(scaled)} ₽"
    }

    fun parse(raw: String): BigDecimal {
        val normalized = raw
            .replace("₽", "")
            .replace(" ", "")
            .replace(",", ".")
            .trim()
        // Text that is still not a number after cleanup yields zero instead of an error.
        return normalized.toBigDecimalOrNull() ?: BigDecimal.ZERO
    }

    fun decimalString(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()

    fun shortMoney(value: BigDecimal): String {
        // Counts whole thousands, truncated, so 2999 gives "2к" while 999 gives "999".
        val k = value.divide(BigDecimal(1000), 0, RoundingMode.DOWN)
        return if (k.toInt() >= 1) "${k.toInt()}к" else value.setScale(0, RoundingMode.DOWN).toPlainString()
    }
}
