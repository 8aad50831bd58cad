/*
 * Six app tabs, each with a full title and a short title; only CALENDAR shortens it.
 */
package com.dalritor.app.data

enum class AppTab(val title: String, val shortTitle: String) {
    HOME("Сегодня", "Сегодня"),
    CALENDAR("Календарь", "Календ."),
    OVERVIEW("Обзор", "Обзор"),
    SAVINGS("Копилка", "Копилка"),
    PLAN("План", "План"),
    PROFILE("Профиль", "Профиль"),
}
