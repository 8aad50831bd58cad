package com.dalritor.app.ui.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import com.dalritor.app.ui.components.FormComponentsKt
import com.dalritor.app.ui.components.MoneyTextKt
import com.dalritor.app.ui.viewmodel.FinanceViewModel
import java.math.BigDecimal

// Строка с оставшейся суммой рассрочки
internal class AddInstallmentFormContent2 (
    private val remaining: BigDecimal?,
    private val viewModel: FinanceViewModel
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(
        col: ColumnScope,
        composer: Composer,
        changed: Int
    ): Unit {
        // This block may only be composed when remaining is non-null, because the !! throws
        // NullPointerException otherwise. The amount is formatted with viewModel.appSettings.
        val formatMoney = MoneyTextKt.formatMoney(
            remaining!!,
            viewModel.appSettings,
            composer,
            0,
            0
        )
        FormComponentsKt.FormLabeledRow_FNF3uiM(
            "Осталось",
            formatMoney,
            0L,
            composer,
            6,
            4
        )
    }
}
