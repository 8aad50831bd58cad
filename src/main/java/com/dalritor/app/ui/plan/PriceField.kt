/*
 * Records which price input, per-item or total, the user edited last.
 */
package com.dalritor.app.ui.plan

internal enum class PriceField { UNIT, TOTAL }
