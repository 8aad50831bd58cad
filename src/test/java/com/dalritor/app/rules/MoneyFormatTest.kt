/*
 * Pins how MoneyFormat shows roubles: thousands are grouped with spaces, the decimal mark is a
 * comma and trailing zeros are dropped. It also checks half-up rounding, that parse reads its own
 * output back and turns bad text into zero, the short labels cut to thousands and the plain
 * decimal strings.
 */
package com.dalritor.app.rules

import com.dalritor.app.domain.MoneyFormat
import org.junit.Assert.assertEquals
import org.junit.Test

class MoneyFormatTest {

    @Test
    fun formatGroupsThousandsAndShowsCentsOnlyWhenThereAreAny() {
        // The trailing zero of .50 is dropped, leaving only ,5.
        assertEquals("1 234 567,5 ₽", MoneyFormat.format(money("1234567.50")))
        assertEquals("1 200 ₽", MoneyFormat.format(money("1200.00")))
    }

    @Test
    fun roundedFormatRoundsHalfUpToWholeRoubles() {
        assertEquals("1 235 ₽", MoneyFormat.format(money("1234.50"), round = true))
    }

    @Test
    fun parseReadsFormattedTextBackAndBadTextAsZero() {
        assertMoney("1234567.5", MoneyFormat.parse(MoneyFormat.format(money("1234567.50"))))
        assertMoney("0", MoneyFormat.parse("двенадцать"))
    }

    @Test
    fun shortMoneyTruncatesToThousandsFromOneThousand() {
        // 1999 / 1000 is cut down to 1, not rounded to 2, so the label is 1к.
        assertEquals("1к", MoneyFormat.shortMoney(money("1999")))
        assertEquals("999", MoneyFormat.shortMoney(money("999.99")))
    }

    @Test
    fun decimalStringDropsTrailingZerosWithoutExponent() {
        assertEquals("1200", MoneyFormat.decimalString(money("1200.00")))
        assertEquals("0.5", MoneyFormat.decimalString(money("0.50")))
    }
}
