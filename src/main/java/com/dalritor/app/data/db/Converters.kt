/*
 * Lets Room store BigDecimal amounts as plain decimal strings and read them back, passing null
 * through unchanged.
 */
package com.dalritor.app.data.db

import androidx.room.TypeConverter
import java.math.BigDecimal

class Converters {
    @TypeConverter
    fun fromBigDecimal(value: BigDecimal?): String? = value?.toPlainString()

    @TypeConverter
    fun toBigDecimal(value: String?): BigDecimal? = value?.let { BigDecimal(it) }
}
