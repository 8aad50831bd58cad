/*
 * Pins the lenient JSON decoding of the backup snapshot DTOs. A date may be an epoch-millis
 * number, a digit string or ISO text with an offset, and numbers and ints may arrive quoted. A
 * boolean may be 0/1 or quoted text, and null, the text null and a missing key all decode to null.
 * Unreadable values throw IllegalArgumentException, and re-encoding writes plain typed values.
 */
package com.dalritor.app.rules

import com.dalritor.app.data.backup.GoalDTO
import com.dalritor.app.data.backup.IncomeDTO
import com.dalritor.app.data.backup.SnapshotDTO
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Decodes snapshot JSON with the configuration the sync repository uses. */
class SnapshotSerializersTest {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Every accepted date form below, including the +03:00 text, must decode to this one value.
     */
    private val noonMarch10 = 1710072000000L

    private fun exportedAt(raw: String) =
        json.decodeFromString(SnapshotDTO.serializer(), """{"exportedAt":$raw,"app":"x"}""").exportedAt

    /**
     * The defaults give a valid income, and each test swaps in one raw JSON value for isActive or
     * dayOfMonth.
     */
    private fun income(isActive: String = "1", day: String = "\"15\"") = json.decodeFromString(
        IncomeDTO.serializer(),
        """{"title":"Зарплата","amount":1500.50,"dayOfMonth":$day,"category":"Зарплата",
           "recurrenceRaw":"monthly","anchorDate":"2024-03-10T12:00:00Z","isActive":$isActive}""",
    )

    private fun goal(fields: String) =
        json.decodeFromString(GoalDTO.serializer(), """{"title":"Отпуск","targetAmount":"1000","savedAmount":0$fields}""")

    @Test
    fun datesAreReadFromMillisDigitStringsAndIsoTexts() {
        assertEquals(noonMarch10, exportedAt("1710072000000"))
        assertEquals(noonMarch10, exportedAt("\"1710072000000\""))
        assertEquals(noonMarch10, exportedAt("\"2024-03-10T12:00:00Z\""))
        // 15:00 at +03:00 is the same instant as 12:00 UTC, so the offset is applied, not ignored.
        assertEquals(noonMarch10, exportedAt("\"2024-03-10 15:00:00+03:00\""))
    }

    @Test
    fun unreadableDatesAreRefused() {
        // A fractional number, an object and free text are each rejected.
        for (raw in listOf("1.5", "{\"ms\":1}", "\"вчера\"")) {
            assertThrows(raw, IllegalArgumentException::class.java) { exportedAt(raw) }
        }
    }

    @Test
    fun missingSectionsDecodeEmptyAndSpendingStaysAbsent() {
        // Only exportedAt is given: the list sections default to empty, while spending stays null,
        // so an absent section differs from an empty one.
        val s = json.decodeFromString(SnapshotDTO.serializer(), """{"exportedAt":1}""")
        assertTrue(s.incomes.isEmpty() && s.shopping.isEmpty())
        assertNull(s.spending)
    }

    @Test
    fun numbersQuotedIntsAndNumericBoolsAreAccepted() {
        val i = income()
        // The numeric amount is kept as the exact text 1500.50, trailing zero included.
        assertEquals("1500.50", i.amount)
        assertEquals(15, i.dayOfMonth)
        assertEquals(noonMarch10, i.anchorDate)
        assertEquals(true, i.isActive)
        assertEquals(false, income(isActive = "0").isActive)
        assertEquals(false, income(isActive = "\"false\"").isActive)
    }

    @Test
    fun unreadableBoolsAndFractionalIntsAreRefused() {
        assertThrows(IllegalArgumentException::class.java) { income(isActive = "\"yes\"") }
        // 3.5 cannot become an Int, so it is refused rather than truncated.
        assertThrows(IllegalArgumentException::class.java) { income(day = "3.5") }
    }

    @Test
    fun nullableFieldsTreatNullTheTextNullAndAbsenceAlike() {
        assertNull(goal("").targetDate)
        assertNull(goal(""","targetDate":null""").targetDate)
        val quoted = goal(""","targetDate":"null","plannedMonthly":"null"""")
        assertNull(quoted.targetDate)
        assertNull(quoted.plannedMonthly)
        val set = goal(""","targetDate":"2024-03-10T12:00:00Z","plannedMonthly":2500""")
        assertEquals(noonMarch10, set.targetDate)
        // Numeric plannedMonthly and savedAmount end up as the strings 2500 and 0.
        assertEquals("2500", set.plannedMonthly)
        assertEquals("0", set.savedAmount)
    }

    @Test
    fun reExportWritesPlainValues() {
        val out = json.encodeToString(IncomeDTO.serializer(), income())
        // Whatever form was read, the output writes amount as a string, dayOfMonth as a number,
        // anchorDate as millis and isActive as a JSON boolean.
        assertTrue(out, out.contains("\"amount\":\"1500.50\""))
        assertTrue(out, out.contains("\"dayOfMonth\":15,"))
        assertTrue(out, out.contains("\"anchorDate\":1710072000000,"))
        assertTrue(out, out.contains("\"isActive\":true"))
    }
}
