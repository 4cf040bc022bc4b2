/*
 * Keeps a flat list of numbers and a list of operators, as CalculatorController fills them.
 * evaluate needs exactly one more number than operators. It folds multiply and divide into running
 * terms in a single pass, then adds or subtracts those terms left to right. format renders the
 * same two lists for display, with a space on each side of every operator.
 */
package tools.calculator.calcdialog

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/**
 * A calculator expression: numbers joined by operators. Evaluated with the usual priority
 * (multiply and divide before add and subtract), left to right.
 */
class Expression {
    enum class Operator(val symbol: String) { ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/") }

    val numbers = ArrayList<BigDecimal>()
    val operators = ArrayList<Operator>()

    fun clear() {
        numbers.clear()
        operators.clear()
    }

    fun isEmpty() = numbers.isEmpty()

    /** Throws ArithmeticException on a division by zero. */
    fun evaluate(): BigDecimal {
        if (numbers.isEmpty()) return BigDecimal.ZERO
        val terms = ArrayList<BigDecimal>()
        val signs = ArrayList<Operator>()
        var term = numbers[0]
        // For example, 2 + 3 * 4 keeps 2 as a term, folds 3 * 4 into 12, and then adds the terms
        // to give 14.
        for (i in operators.indices) {
            val next = numbers[i + 1]
            when (operators[i]) {
                Operator.MULTIPLY -> term = term.multiply(next, MathContext.DECIMAL128)
                // DECIMAL128 rounds each quotient to 34 significant digits, so 1 / 3 does not
                // throw for its endless expansion; only a zero divisor does.
                Operator.DIVIDE -> term = term.divide(next, MathContext.DECIMAL128)
                else -> {
                    terms.add(term)
                    signs.add(operators[i])
                    term = next
                }
            }
        }
        terms.add(term)
        var result = terms[0]
        for (i in signs.indices) {
            result = if (signs[i] == Operator.ADD) result.add(terms[i + 1]) else result.subtract(terms[i + 1])
        }
        // The final value is rounded half-up to 8 decimal places, and trailing zeros are stripped,
        // so 1 / 3 shows as 0.33333333 and 2.50 as 2.5.
        return result.setScale(MAX_SCALE, RoundingMode.HALF_UP).stripTrailingZeros()
    }

    fun format(format: (BigDecimal) -> String): String {
        val sb = StringBuilder()
        for (i in numbers.indices) {
            sb.append(format(numbers[i]))
            if (i < operators.size) sb.append(' ').append(operators[i].symbol).append(' ')
        }
        return sb.toString()
    }

    companion object {
        const val MAX_SCALE = 8
    }
}
