/*
 * Five internal constants naming the profile area's screens and settings subpages.
 */
package com.dalritor.app.ui.profile

internal enum class ProfileRoute { Main, Settings, SettingsTabOrder, SettingsPlanOrder, Developer }
