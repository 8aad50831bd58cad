/*
 * Checks MoneyInput, the text-field side of money: sanitize filters what is typed down to digits
 * and one comma, parse turns spaced comma text into a BigDecimal or null, and formatForField
 * writes text that parse reads back unchanged.
 */
package com.dalritor.app.rules

import com.dalritor.app.domain.MoneyInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MoneyInputTest {

    @Test
    fun sanitizeKeepsDigitsAndOneCommaWithAtMostTwoDecimals() {
        // In 1a2.3,45 the letter is dropped, the dot becomes the one comma, the later comma is
        // dropped and the third decimal digit is cut.
        assertEquals("12,34", MoneyInput.sanitize("1a2.3,45"))
        assertEquals(",5", MoneyInput.sanitize(".5"))
    }

    @Test
    fun parseReadsSpacedCommaInputAndRejectsEmptyOrNonNumbers() {
        assertMoney("1234.5", MoneyInput.parse("1 234,5"))
        assertNull(MoneyInput.parse(""))
        assertNull(MoneyInput.parse(","))
        assertNull(MoneyInput.parse("12a"))
    }

    @Test
    fun formatForFieldWritesWhatParseReadsBack() {
        assertEquals("1500,5", MoneyInput.formatForField(money("1500.50")))
        assertEquals("1000", MoneyInput.formatForField(money("1000.00")))
        assertMoney("1500.5", MoneyInput.parse(MoneyInput.formatForField(money("1500.50"))))
    }
}
