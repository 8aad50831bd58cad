package com.dalritor.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.dalritor.app.data.AppSettings
import com.dalritor.app.domain.MoneyFormat
import java.math.BigDecimal

/** Formats an amount, rounded to whole roubles while the "round money" setting is on. */
@Composable
fun formatMoney(value: BigDecimal, appSettings: AppSettings): String {
    val round by appSettings.roundMoney.collectAsState()
    return MoneyFormat.format(value, round = round)
}

@JvmName("formatMoneyOf")
@Composable
fun BigDecimal.formatMoney(appSettings: AppSettings): String = formatMoney(this, appSettings)

/** Formats an amount without the rounding setting, for use outside composition. */
fun formatMoneyValue(value: BigDecimal): String = MoneyFormat.format(value)
