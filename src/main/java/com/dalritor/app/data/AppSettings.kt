/*
 * Keeps the app's settings and sign-in state in a private SharedPreferences file and mirrors each
 * value in a StateFlow, so observers see changes as soon as a setter runs. When the object is
 * built, every flow is seeded from its stored key, or from a default if the key is missing. Each
 * setter updates its flow first and then writes the same key in the background with apply(). Tab
 * and plan-section orders are stored as JSON lists of enum names and rebuilt on load. One shared
 * instance comes from getInstance, so every caller reads and writes the same flows.
 */
package com.dalritor.app.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Persisted app settings + session. */
class AppSettings private constructor(context: Context) {

    /**
     * The preferences come from the application context, so the instance never keeps whatever
     * narrower context the first caller passed in.
     */
    private val prefs = context.applicationContext.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    private val _plumSessionActive = MutableStateFlow(prefs.getBoolean("plumSessionActive", false))
    val plumSessionActive: StateFlow<Boolean> = _plumSessionActive.asStateFlow()

    private val _userId = MutableStateFlow(prefs.getString("userID", null))
    val userId: StateFlow<String?> = _userId.asStateFlow()

    private val _userName = MutableStateFlow(prefs.getString("userName", null))
    val userName: StateFlow<String?> = _userName.asStateFlow()

    /**
     * The stored text is matched against enum names, so a missing key or a name no longer among
     * the entries falls back to SYSTEM.
     */
    private val _colorSchemeOption = MutableStateFlow(
        ColorSchemeOption.entries.firstOrNull { it.name == prefs.getString("colorScheme", null) }
            ?: ColorSchemeOption.SYSTEM
    )
    val colorSchemeOption: StateFlow<ColorSchemeOption> = _colorSchemeOption.asStateFlow()

    private val _accentPreset = MutableStateFlow(
        AccentPreset.entries.firstOrNull { it.name == prefs.getString("accentPreset", null) }
            ?: AccentPreset.PLUM
    )
    val accentPreset: StateFlow<AccentPreset> = _accentPreset.asStateFlow()

    /**
     * loadTabOrder runs while the properties are being set up, so it depends on prefs and json
     * being declared above this line; moving them below would use them before they are set.
     */
    private val _tabOrder = MutableStateFlow(loadTabOrder())
    val tabOrder: StateFlow<List<AppTab>> = _tabOrder.asStateFlow()

    private val _planSectionOrder = MutableStateFlow(loadPlanOrder())
    val planSectionOrder: StateFlow<List<PlanSectionID>> = _planSectionOrder.asStateFlow()

    private val _developerModeEnabled = MutableStateFlow(prefs.getBoolean("developerMode", false))
    val developerModeEnabled: StateFlow<Boolean> = _developerModeEnabled.asStateFlow()

    private val _cloudSyncEnabled = MutableStateFlow(prefs.getBoolean("cloudSync", false))
    val cloudSyncEnabled: StateFlow<Boolean> = _cloudSyncEnabled.asStateFlow()

    private val _hapticsEnabled = MutableStateFlow(prefs.getBoolean("haptics", true))
    val hapticsEnabled: StateFlow<Boolean> = _hapticsEnabled.asStateFlow()

    private val _compactTabBar = MutableStateFlow(prefs.getBoolean("compactTabBar", true))
    val compactTabBar: StateFlow<Boolean> = _compactTabBar.asStateFlow()

    private val _roundMoney = MutableStateFlow(prefs.getBoolean("roundMoney", false))
    val roundMoney: StateFlow<Boolean> = _roundMoney.asStateFlow()

    private val _showWeekPulse = MutableStateFlow(prefs.getBoolean("showWeekPulse", true))
    val showWeekPulse: StateFlow<Boolean> = _showWeekPulse.asStateFlow()

    private val _showOverviewForecast = MutableStateFlow(prefs.getBoolean("showOverviewForecast", true))
    val showOverviewForecast: StateFlow<Boolean> = _showOverviewForecast.asStateFlow()

    private val _confirmShoppingCheck = MutableStateFlow(prefs.getBoolean("confirmShoppingCheck", false))
    val confirmShoppingCheck: StateFlow<Boolean> = _confirmShoppingCheck.asStateFlow()

    private val _hidePurchasedItems = MutableStateFlow(prefs.getBoolean("hidePurchasedItems", false))
    val hidePurchasedItems: StateFlow<Boolean> = _hidePurchasedItems.asStateFlow()

    private val _weekStartsOnMonday = MutableStateFlow(prefs.getBoolean("weekStartsOnMonday", true))
    val weekStartsOnMonday: StateFlow<Boolean> = _weekStartsOnMonday.asStateFlow()

    private val _pulseIncludeInstallments = MutableStateFlow(prefs.getBoolean("pulseIncludeInstallments", true))
    val pulseIncludeInstallments: StateFlow<Boolean> = _pulseIncludeInstallments.asStateFlow()

    // A stored value of 0 (or less) means no backup has been made yet.
    private val _lastBackupDate = MutableStateFlow<Long?>(prefs.getLong("lastBackup", 0L).takeIf { it > 0L })
    val lastBackupDate: StateFlow<Long?> = _lastBackupDate.asStateFlow()

    private val _cloudVersion = MutableStateFlow(prefs.getInt("cloudVersion", 0))
    val cloudVersion: StateFlow<Int> = _cloudVersion.asStateFlow()

    /**
     * This checks the current values instead of a flow, so nothing is told when it changes. A
     * blank user ID such as "  " with the session flag off counts as signed out.
     */
    val isSignedIn: Boolean get() = _plumSessionActive.value || !_userId.value.isNullOrBlank()

    /**
     * Every setter follows this order: update the flow, then persist with apply(). Collectors see
     * the new value at once, while the disk write may finish a little later.
     */
    fun setPlumSessionActive(active: Boolean) { _plumSessionActive.value = active; prefs.edit().putBoolean("plumSessionActive", active).apply() }

    fun setUser(userId: String?, userName: String?) {
        _userId.value = userId; _userName.value = userName
        // Passing null to putString removes the key, so after clearing, the next launch reads null
        // back for both values.
        prefs.edit().putString("userID", userId).putString("userName", userName).apply()
    }

    /**
     * Clears both the user and the session flag, which are the two conditions isSignedIn checks,
     * so it reports false afterwards.
     */
    fun clearUser() { setUser(null, null); setPlumSessionActive(false) }

    fun setColorSchemeOption(option: ColorSchemeOption) { _colorSchemeOption.value = option; prefs.edit().putString("colorScheme", option.name).apply() }
    fun setAccentPreset(preset: AccentPreset) { _accentPreset.value = preset; prefs.edit().putString("accentPreset", preset.name).apply() }
    /**
     * Only the enum names are stored, as a JSON string array, and loadTabOrder maps them back by
     * name.
     */
    fun setTabOrder(order: List<AppTab>) { _tabOrder.value = order; prefs.edit().putString("tabOrder", json.encodeToString(order.map { it.name })).apply() }
    fun setPlanSectionOrder(order: List<PlanSectionID>) { _planSectionOrder.value = order; prefs.edit().putString("planSectionOrder", json.encodeToString(order.map { it.name })).apply() }
    fun setDeveloperModeEnabled(enabled: Boolean) { _developerModeEnabled.value = enabled; prefs.edit().putBoolean("developerMode", enabled).apply() }
    fun setCloudSyncEnabled(enabled: Boolean) { _cloudSyncEnabled.value = enabled; prefs.edit().putBoolean("cloudSync", enabled).apply() }
    fun setHapticsEnabled(enabled: Boolean) { _hapticsEnabled.value = enabled; prefs.edit().putBoolean("haptics", enabled).apply() }
    fun setCompactTabBar(enabled: Boolean) { _compactTabBar.value = enabled; prefs.edit().putBoolean("compactTabBar", enabled).apply() }
    fun setRoundMoney(enabled: Boolean) { _roundMoney.value = enabled; prefs.edit().putBoolean("roundMoney", enabled).apply() }
    fun setShowWeekPulse(enabled: Boolean) { _showWeekPulse.value = enabled; prefs.edit().putBoolean("showWeekPulse", enabled).apply() }
    fun setShowOverviewForecast(enabled: Boolean) { _showOverviewForecast.value = enabled; prefs.edit().putBoolean("showOverviewForecast", enabled).apply() }
    fun setConfirmShoppingCheck(enabled: Boolean) { _confirmShoppingCheck.value = enabled; prefs.edit().putBoolean("confirmShoppingCheck", enabled).apply() }
    fun setHidePurchasedItems(enabled: Boolean) { _hidePurchasedItems.value = enabled; prefs.edit().putBoolean("hidePurchasedItems", enabled).apply() }
    fun setWeekStartsOnMonday(enabled: Boolean) { _weekStartsOnMonday.value = enabled; prefs.edit().putBoolean("weekStartsOnMonday", enabled).apply() }
    fun setPulseIncludeInstallments(enabled: Boolean) { _pulseIncludeInstallments.value = enabled; prefs.edit().putBoolean("pulseIncludeInstallments", enabled).apply() }
    /**
     * Null is stored as 0, which the loader reads back as null (no backup), so the value survives
     * a restart.
     */
    fun setLastBackupDate(millis: Long?) { _lastBackupDate.value = millis; prefs.edit().putLong("lastBackup", millis ?: 0L).apply() }
    fun setCloudVersion(version: Int) { _cloudVersion.value = version; prefs.edit().putInt("cloudVersion", version).apply() }

    /**
     * Restores the enum's declaration order and persists it like any other reorder.
     */
    fun resetTabOrder() = setTabOrder(AppTab.entries.toList())
    fun resetPlanOrder() = setPlanSectionOrder(PlanSectionID.entries.toList())
    /**
     * Resets only the colour scheme, the accent and the compact tab bar, to the same defaults the
     * loaders use.
     */
    fun resetAppearance() { setColorSchemeOption(ColorSchemeOption.SYSTEM); setAccentPreset(AccentPreset.PLUM); setCompactTabBar(true) }

    /**
     * Both indices are checked against the list before removal; out of range leaves the order
     * unchanged. The target index applies after the removal: for [A, B, C], moveTab(0, 2) removes
     * A to give [B, C], then inserts at 2 to give [B, C, A].
     */
    fun moveTab(from: Int, to: Int) { val order = _tabOrder.value.toMutableList(); if (from !in order.indices || to !in order.indices) return; val moved = order.removeAt(from); order.add(to, moved); setTabOrder(order) }
    /**
     * Same remove-then-insert rules as moveTab, applied to the plan sections.
     */
    fun movePlanSection(from: Int, to: Int) { val order = _planSectionOrder.value.toMutableList(); if (from !in order.indices || to !in order.indices) return; val moved = order.removeAt(from); order.add(to, moved); setPlanSectionOrder(order) }

    // Unknown names are skipped; an empty or unreadable stored list falls back to the default order.
    private fun loadTabOrder(): List<AppTab> = prefs.getString("tabOrder", null)?.let {
        // The stored list is kept as decoded beyond dropping unknown names: entries that are
        // missing from it are not added back, and duplicates are not removed. An enum constant
        // added later stays hidden until resetTabOrder runs.
        runCatching { json.decodeFromString<List<String>>(it).mapNotNull { n -> AppTab.entries.firstOrNull { it.name == n } }.ifEmpty { null } }.getOrNull()
    } ?: AppTab.entries.toList()

    private fun loadPlanOrder(): List<PlanSectionID> = prefs.getString("planSectionOrder", null)?.let {
        // Follows the same rules as loadTabOrder: a partial list is kept as is, and only an empty
        // or unreadable result falls back to all entries.
        runCatching { json.decodeFromString<List<String>>(it).mapNotNull { n -> PlanSectionID.entries.firstOrNull { it.name == n } }.ifEmpty { null } }.getOrNull()
    } ?: PlanSectionID.entries.toList()

    companion object {
        // @Volatile lets a thread see an instance that another thread has just published without
        // taking the lock.
        @Volatile private var INSTANCE: AppSettings? = null
        fun getInstance(context: Context): AppSettings =
            INSTANCE ?: synchronized(this) {
                // This second null check inside the lock stops two threads that both saw null from
                // building separate instances. Only the first caller's context is used; contexts
                // passed later are ignored.
                INSTANCE ?: AppSettings(context).also { INSTANCE = it }
            }
    }
}
