package tools.calculator.calcdialog

import ir.zallemex.supermarket.R

/**
 * View ids of the calculator's keys in dialog_calculator. numpadLayout.buttonIds holds the digit
 * keys in digit order, 0 to 9.
 */
class ButtonIds {
    class NumpadLayout {
        val buttonIds = intArrayOf(
            R.id.digit0_btn_calculator, R.id.digit1_btn_calculator, R.id.digit2_btn_calculator,
            R.id.digit3_btn_calculator, R.id.digit4_btn_calculator, R.id.digit5_btn_calculator,
            R.id.digit6_btn_calculator, R.id.digit7_btn_calculator, R.id.digit8_btn_calculator,
            R.id.digit9_btn_calculator
        )
    }

    val numpadLayout = NumpadLayout()
}
