/*
 * Renders the app settings as one scrolling column of sections, reading each preference from an
 * AppSettings state flow and writing changes back through that setting's setter. The screen keeps
 * no local copy: a setter call updates the flow, and the composition redraws with the new value.
 * The order section edits nothing here. It only calls the two navigation callbacks passed in by
 * the caller, which lead to the tab order and plan order pages.
 */
package com.dalritor.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalritor.app.data.AccentPreset
import com.dalritor.app.data.AppSettings
import com.dalritor.app.data.ColorSchemeOption
import com.dalritor.app.ui.components.DalritorScreen
import com.dalritor.app.ui.components.DalritorSection
import com.dalritor.app.ui.components.FormDropdown
import com.dalritor.app.ui.components.FormSegmentedPicker
import com.dalritor.app.ui.profile.NavRow

/** App settings: appearance, the two order pages, behaviour switches and developer mode. */
@Composable
fun AppSettingsScreen(
    appSettings: AppSettings,
    onOpenTabOrder: () -> Unit,
    onOpenPlanOrder: () -> Unit
) {
    // collectAsState without an initial value needs a StateFlow, so each control starts from the
    // flow's current value rather than a default. One subscription per setting keeps every switch
    // in step with the stored value.
    val scheme by appSettings.colorSchemeOption.collectAsState()
    val accent by appSettings.accentPreset.collectAsState()
    val compactTabBar by appSettings.compactTabBar.collectAsState()
    val haptics by appSettings.hapticsEnabled.collectAsState()
    val roundMoney by appSettings.roundMoney.collectAsState()
    val weekPulse by appSettings.showWeekPulse.collectAsState()
    val forecast by appSettings.showOverviewForecast.collectAsState()
    val confirmShopping by appSettings.confirmShoppingCheck.collectAsState()
    val hidePurchased by appSettings.hidePurchasedItems.collectAsState()
    val weekMonday by appSettings.weekStartsOnMonday.collectAsState()
    val pulseInstallments by appSettings.pulseIncludeInstallments.collectAsState()
    val developerMode by appSettings.developerModeEnabled.collectAsState()

    // The padding from DalritorScreen is applied before verticalScroll, so it stays fixed. The 16
    // dp padding after it sits inside the scroll and moves with the content.
    DalritorScreen(title = "Настройки") { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            DalritorSection("Оформление") {
                // Setter references are passed straight in: the picker calls them with the chosen
                // entry, and the new choice comes back through the scheme flow above.
                FormSegmentedPicker(ColorSchemeOption.entries, scheme, { it.label }, appSettings::setColorSchemeOption)
                FormDropdown("Акцент", AccentPreset.entries, accent, { it.label }, appSettings::setAccentPreset)
                SettingSwitch("Компактная панель вкладок", "Короткие названия вкладок", compactTabBar, appSettings::setCompactTabBar)
                // resetAppearance takes no argument, and the controls above pick up whatever
                // values it restores through their flows.
                OutlinedButton(onClick = appSettings::resetAppearance, modifier = Modifier.fillMaxWidth()) {
                    Text("Сбросить оформление")
                }
            }
            DalritorSection("Порядок") {
                NavRow("Порядок вкладок", onOpenTabOrder)
                NavRow("Порядок разделов плана", onOpenPlanOrder)
            }
            DalritorSection("Поведение") {
                SettingSwitch("Виброотклик", "Лёгкая вибрация при нажатиях", haptics, appSettings::setHapticsEnabled)
                SettingSwitch("Округлять суммы", "Показывать суммы без копеек", roundMoney, appSettings::setRoundMoney)
                SettingSwitch("Пульс недели", "Траты недели в обзоре", weekPulse, appSettings::setShowWeekPulse)
                SettingSwitch("Прогноз", "Прогноз на конец периода в обзоре", forecast, appSettings::setShowOverviewForecast)
                SettingSwitch("Подтверждать покупку", "Спрашивать перед отметкой «куплено»", confirmShopping, appSettings::setConfirmShoppingCheck)
                SettingSwitch("Скрывать купленное", "Убирать купленные товары из списка", hidePurchased, appSettings::setHidePurchasedItems)
                SettingSwitch("Неделя с понедельника", "Иначе — последние семь дней", weekMonday, appSettings::setWeekStartsOnMonday)
                SettingSwitch("Рассрочки в пульсе", "Учитывать платежи по рассрочкам в пульсе недели", pulseInstallments, appSettings::setPulseIncludeInstallments)
            }
            DalritorSection("Для разработчика") {
                SettingSwitch("Режим разработчика", "Показывать раздел «Для разработчика» в профиле", developerMode, appSettings::setDeveloperModeEnabled)
            }
        }
    }
}
