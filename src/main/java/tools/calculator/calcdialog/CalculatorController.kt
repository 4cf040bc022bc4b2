/*
 * Holds the calculator state apart from the dialog it drives. current is the text being typed, and
 * expression holds the numbers and operators already entered. result is the value shown after
 * equal; while it is non-null, the calculator is in its result state. answer keeps the last result
 * for the answer key. Each key handler changes this state and then calls update, which pushes it
 * to the attached view. attach must come first. After onDismissed drops the view, the state still
 * changes but nothing is shown.
 */
package tools.calculator.calcdialog

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import java.math.BigDecimal
import tools.PriceFormatter

/**
 * The logic of CalculatorDialog. The number being typed is kept as text; an operator moves it
 * into the expression. Equal evaluates the expression and shows the result, which the answer key
 * can bring back into a new expression. Copy writes the shown value into the dialog's edit text;
 * paste takes a number from the clipboard.
 */
class CalculatorController {
    private var view: CalculatorDialog? = null
    private val expression = Expression()
    private var current = StringBuilder()
    private var result: BigDecimal? = null
    private var answer: BigDecimal? = null
    /**
     * This is captured at equal, before evaluation, so the result display can show it followed by
     * " =".
     */
    private var lastExpressionText = ""

    fun attach(dialog: CalculatorDialog, value: BigDecimal) {
        view = dialog
        current.clear()
        // A zero start value leaves the typed text empty, so the display shows 0 and the first
        // digit replaces it. A non-zero value is stripped, so 2.50 is entered as 2.5.
        if (value.signum() != 0) current.append(value.stripTrailingZeros().toPlainString())
        dialog.setSignVisible(true)
        update()
    }

    fun onDismissed() {
        view = null
    }

    private fun startNewIfResultShown() {
        if (result != null) {
            result = null
            expression.clear()
            current.clear()
        }
    }

    fun onDigitBtnClicked(digit: Int) {
        startNewIfResultShown()
        // MAX_DIGITS counts every character, including a minus sign and the decimal point.
        if (current.length >= MAX_DIGITS) return
        // A lone 0 is dropped and -0 is cut back to -, so typing 0 then 5 gives 5, not 05.
        if (current.toString() == "0") current.clear()
        if (current.toString() == "-0") current.setLength(1)
        current.append(digit)
        update()
    }

    fun onDecimalSepBtnClicked() {
        startNewIfResultShown()
        if (current.contains('.')) return
        // A point typed first gets a leading zero: an empty entry becomes 0. and - becomes -0.
        if (current.isEmpty() || current.toString() == "-") current.append('0')
        current.append('.')
        update()
    }

    fun onSignBtnClicked() {
        if (result != null) {
            // Negating a shown result starts a new entry with the negated value as the typed
            // number: a result of 12 becomes -12, ready to edit.
            val r = result!!.negate()
            startNewIfResultShown()
            current.append(r.toPlainString())
        } else if (current.startsWith("-")) {
            current.deleteCharAt(0)
        } else {
            current.insert(0, '-')
        }
        update()
    }

    fun onOperatorBtnClicked(operator: Expression.Operator) {
        // An operator pressed after a result continues from that result: after 5 =, pressing +
        // gives 5 +.
        if (result != null) {
            val r = result!!
            result = null
            expression.clear()
            current.clear()
            current.append(r.toPlainString())
        }
        val number = currentNumber()
        if (number == null) {
            // No number typed yet: the operator replaces the last one, or starts from zero.
            if (expression.operators.isNotEmpty()) {
                expression.operators[expression.operators.size - 1] = operator
            } else {
                expression.numbers.add(BigDecimal.ZERO)
                expression.operators.add(operator)
            }
        } else {
            expression.numbers.add(number)
            expression.operators.add(operator)
        }
        current.clear()
        update()
    }

    fun onEqualBtnClicked() {
        // Equal pressed again on a shown result does nothing; it does not repeat the last
        // operation.
        if (result != null) return
        val number = currentNumber()
        if (number != null) {
            expression.numbers.add(number)
        } else if (expression.operators.isNotEmpty()) {
            expression.operators.removeAt(expression.operators.size - 1)
        }
        current.clear()
        lastExpressionText = expression.format { it.toPlainString() }
        val v = view ?: return
        try {
            val value = expression.evaluate()
            // A result of magnitude 1E15 or more is refused: the expression is cleared, result
            // stays null and the view shows result message 2.
            if (value.abs() >= MAX_VALUE) {
                expression.clear()
                v.setExpressionText("")
                v.setExpressionVisible(false)
                v.showResultMessage(2)
                return
            }
            result = value
            answer = value
            update()
        } catch (e: ArithmeticException) {
            expression.clear()
            v.setExpressionText("")
            v.setExpressionVisible(false)
            v.showResultMessage(0)
        }
    }

    fun onAnswerBtnClicked() {
        val a = answer ?: return
        startNewIfResultShown()
        current.clear()
        current.append(a.toPlainString())
        update()
    }

    /** Tapping the expression above a result opens it again for editing. */
    fun onHistoryViewClicked() {
        val r = result ?: return
        result = null
        if (expression.numbers.isNotEmpty()) {
            // Reopening puts the last number back into the typing and keeps the rest of the
            // expression: 2 + 3 = 5 turns back into 2 + with 3 being typed.
            val last = expression.numbers.removeAt(expression.numbers.size - 1)
            current.clear()
            current.append(last.toPlainString())
        } else {
            current.append(r.toPlainString())
        }
        update()
    }

    fun onEraseBtnClicked() {
        if (result != null) {
            onEraseAllBtnClicked()
            return
        }
        if (current.isNotEmpty()) {
            // Erase removes one typed character. When nothing is typed, it steps back over the
            // last operator and brings its number back for editing.
            current.setLength(current.length - 1)
        } else if (expression.operators.isNotEmpty()) {
            expression.operators.removeAt(expression.operators.size - 1)
            current.append(expression.numbers.removeAt(expression.numbers.size - 1).toPlainString())
        }
        update()
    }

    fun onEraseAllBtnClicked() {
        expression.clear()
        current.clear()
        result = null
        update()
    }

    fun onCopyBtnClicked() {
        val value = result ?: currentNumber() ?: BigDecimal.ZERO
        view?.setEditTextValue(value)
    }

    fun onPasteBtnClicked(dialog: Dialog) {
        val clipboard = dialog.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip: ClipData = clipboard.primaryClip ?: return
        if (clip.itemCount == 0) return
        // Group separators (the comma and the Arabic thousands separator) are removed before
        // parsing, so 1,250 pastes as 1250. Text that is still not a number is ignored.
        val text = clip.getItemAt(0).coerceToText(dialog.context).toString()
            .replace(",", "").replace("\u066c", "").trim()
        val number = text.toBigDecimalOrNull() ?: return
        startNewIfResultShown()
        current.clear()
        current.append(number.stripTrailingZeros().toPlainString())
        update()
    }

    private fun currentNumber(): BigDecimal? {
        val text = current.toString()
        if (text.isEmpty() || text == "-") return null
        return text.removeSuffix(".").toBigDecimalOrNull()
    }

    private fun update() {
        val v = view ?: return
        val r = result
        if (r != null) {
            v.setExpressionText("$lastExpressionText =")
            v.setExpressionVisible(true)
            v.setValueText(PriceFormatter.format2(r))
            v.setDecimalEnabled(true)
            v.setAnswerVisible(false)
            return
        }
        val exprText = expression.format { it.toPlainString() }
        v.setExpressionText(exprText)
        v.setExpressionVisible(exprText.isNotEmpty())
        v.setValueText(if (current.isEmpty()) "0" else current.toString())
        v.setDecimalEnabled(!current.contains('.'))
        // The answer key shows only when there is an earlier result and an operator is waiting for
        // its number.
        v.setAnswerVisible(answer != null && current.isEmpty() && expression.operators.isNotEmpty())
    }

    companion object {
        private const val MAX_DIGITS = 15
        private val MAX_VALUE = BigDecimal("1E15")
    }
}
