/*
 * Shows a calculator dialog that reads its starting value from an EditText and can write a result
 * back to it. showCalculator inflates the layout, binds the views, points every button at a
 * CalculatorController, and then attaches the controller with the field's current value. The
 * controller answers through the setters on this class, which change the value text, the
 * expression line, button visibility and the EditText. The lateinit views are only assigned inside
 * showCalculator, so those setters must not be called before it runs.
 */
package tools.calculator.calcdialog

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.TextView

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

import java.math.BigDecimal
import java.util.ArrayList

import tools.AppDialogs
import tools.AppUtils
import tools.PriceFormatter
import tools.custom_views.BottomView

class CalculatorDialog(
    private var editText: EditText,
    private val activity: Activity
) {

    /**
     * This is created near the end of showCalculator and stays null until then.
     */
    private var controller: CalculatorController? = null
    /**
     * The lateinit views throw if they are read before showCalculator assigns them.
     */
    private lateinit var expressionTxv: TextView
    private lateinit var valueTxv: TextView
    private var expressionScroll: HorizontalScrollView? = null
    lateinit var signBtn: TextView
    private lateinit var decimalSepBtn: TextView
    lateinit var answerBtn: TextView
    private lateinit var equalBtn: TextView
    /**
     * A new empty list is created each time the dialog is shown.
     */
    private var historyList: ArrayList<String>? = null

    fun setSignVisible(z: Boolean) {
        // INVISIBLE keeps the button's space in the layout, so the other keys do not shift.
        signBtn.visibility = (if (z) View.VISIBLE else View.INVISIBLE)
    }

    fun showCalculator() {

        val view: View = activity.layoutInflater.inflate(R.layout.dialog_calculator, null)
        val createStyledDialog: Dialog = AppDialogs.createStyledDialog(activity, view)

        // The dialog is not shown for a finishing activity, although the view setup below still
        // runs.
        if (!activity.isFinishing)
            activity.runOnUiThread { createStyledDialog.show() }

        (view.findViewById<View>(R.id.popup_title_txv) as TextView)
            .text =
            activity.getString(R.string.calculator)

        historyList = ArrayList()

        valueTxv = view.findViewById<View>(R.id.value_txv_calculator) as TextView
        expressionScroll = view.findViewById<View>(R.id.expression_scroll_calculator) as HorizontalScrollView
        expressionTxv = view.findViewById<View>(R.id.expression_txv_calculator) as TextView

        (view.findViewById<View>(R.id.erase_btn_calculator) as CalcEraseButton).setOnEraseListener(object :
            CalcEraseButton.EraseListener {
            override fun onErase() {
                controller?.onEraseBtnClicked()
            }

            override fun onEraseAll() {
                controller!!.onEraseAllBtnClicked()
            }
        })

        for (i in 0 until 10) {
            // The button id comes from buttonIdsHolder, indexed by digit, so the label and the
            // digit passed to the controller are both i.
            val it = view.findViewById<View>(buttonIdsHolder!!.numpadLayout.buttonIds[i]) as TextView
            it.text = "" + i
            it.setOnClickListener {
                controller!!.onDigitBtnClicked(i)
            }
        }

        val tripleZeroBtn = view.findViewById<View>(R.id.triple_zero_btn_calculator) as TextView
        tripleZeroBtn.text = "000"
        tripleZeroBtn.setOnClickListener {
            // "000" is sent as three separate zero presses, so the controller handles it exactly
            // like typing 0 three times.
            controller!!.onDigitBtnClicked(0)
            controller!!.onDigitBtnClicked(0)
            controller!!.onDigitBtnClicked(0)
        }

        val addBtn = view.findViewById<View>(R.id.addBtn_calculator) as TextView
        val subtractBtn = view.findViewById<View>(R.id.subtractBtn_calculator) as TextView
        val multiplyBtn = view.findViewById<View>(R.id.multiplyBtn_calculator) as TextView
        val divideBtn = view.findViewById<View>(R.id.divideBtn_calculator) as TextView
        val percentBtn = view.findViewById<View>(R.id.percentBtn_calculator) as TextView
        addBtn.text = "+"
        subtractBtn.text = "-"
        multiplyBtn.text = "*"
        divideBtn.text = "/"
        percentBtn.text = "%"

        addBtn.setOnClickListener { controller!!.onOperatorBtnClicked(Expression.Operator.ADD) }
        subtractBtn.setOnClickListener {
            controller!!.onOperatorBtnClicked(
                Expression.Operator.SUBTRACT
            )
        }
        multiplyBtn.setOnClickListener {
            controller!!.onOperatorBtnClicked(
                Expression.Operator.MULTIPLY
            )
        }
        divideBtn.setOnClickListener { controller!!.onOperatorBtnClicked(Expression.Operator.DIVIDE) }

        signBtn = view.findViewById<View>(R.id.posNeg_btn_calculator) as TextView
        signBtn.text = "±"
        signBtn.setOnClickListener {
            controller!!.onSignBtnClicked()
        }

        decimalSepBtn = view.findViewById<View>(R.id.decimalSepBtn_calculator) as TextView
        decimalSepBtn.text = "."
        decimalSepBtn.setOnClickListener {
            controller!!.onDecimalSepBtnClicked()
        }

        equalBtn = view.findViewById<View>(R.id.equal_btn_calculator) as TextView
        equalBtn.text = "="
        equalBtn.setOnClickListener {
            controller!!.onEqualBtnClicked()
        }

        answerBtn = view.findViewById<View>(R.id.answer_btn_calculator) as TextView
        answerBtn.setOnClickListener {
            controller!!.onAnswerBtnClicked()
        }

        val historyView = view.findViewById<View>(R.id.history_view_calculator)
        historyView.setOnClickListener {
            controller!!.onHistoryViewClicked()
        }

        val copyBtn = view.findViewById<View>(R.id.copy_btn_calculator)
        copyBtn.setOnClickListener {
            // The dialog closes after copying.
            controller!!.onCopyBtnClicked()
            createStyledDialog.dismiss()
        }

        val pasteBtn = view.findViewById<View>(R.id.paste_btn_calculator)
        pasteBtn.setOnClickListener {
            controller!!.onPasteBtnClicked(createStyledDialog)
        }

        controller = CalculatorController()
        // BigDecimal.valueOf goes through the double's decimal string, so a field reading 12.5
        // starts the controller at exactly 12.5.
        controller!!.attach(this, BigDecimal.valueOf(AppUtils.getViewDouble(editText)))

        createStyledDialog.setOnDismissListener {
            // Dismissing the dialog lets the controller react, whether it was closed by the copy
            // button or otherwise.
            controller?.onDismissed()
        }

        val bottomView = view.findViewById<View>(R.id.bottom_card_calculator) as BottomView
        bottomView.expandCard()
        // This seeds the display with the field's value before any key is pressed.
        valueTxv.text = PriceFormatter.format2(AppUtils.getViewDouble(editText))

        // The font is applied to the whole inflated tree, including the buttons labelled above.
        AppUtils.applyFontToViews(view as ViewGroup, false)
    }

    fun resetValueTextSize() {
        valueTxv.textSize = AppUtils.getDimension(R.dimen.poptextSize)
    }

    /**
     * Codes 2 and 3 show the out-of-range message, and 0 shows the formula error. Any other code
     * only switches to the smaller message size and keeps the current text.
     */
    fun showResultMessage(i: Int) {
        valueTxv.textSize = AppUtils.getDimension(R.dimen.popmessageTextSize)
        if (i == 2 || i == 3)
            valueTxv.text =
                SupermarketApp.context.getString(R.string.out_of_range_error)
        if (i == 0) {
            valueTxv.text =
                SupermarketApp.context.getString(R.string.formula_error)
        }
    }

    fun setValueText(valueTxv: String?) {
        // This restores the normal size, undoing the smaller size set by showResultMessage.
        this.valueTxv.textSize = AppUtils.getDimension(R.dimen.poptextSize)
        this.valueTxv.text = valueTxv
    }

    fun setExpressionText(text: String) {
        this.expressionTxv.text = text
        // The scroll is posted so it runs after the new text is laid out, which keeps the right
        // end of the expression in view.
        expressionScroll!!.post { expressionScroll!!.fullScroll(View.FOCUS_RIGHT) }
    }

    fun setEditTextValue(newValue: BigDecimal?) {
        // A null value is written to the field as zero, formatted the same way as other values.
        editText.setText(PriceFormatter.format2(newValue ?: BigDecimal.ZERO))
    }

    fun setAnswerVisible(z: Boolean) {
        // The answer and equal buttons swap visibility, with answer removed from the layout but
        // equal only hidden.
        answerBtn.visibility = if (z) View.VISIBLE else View.GONE
        equalBtn.visibility = if (z) View.INVISIBLE else View.VISIBLE
    }

    fun setDecimalEnabled(z: Boolean) {
        decimalSepBtn.isEnabled = z
    }

    fun setExpressionVisible(z: Boolean) {
        expressionScroll!!.visibility = if (z) View.VISIBLE else View.GONE
    }

    /**
     * This is filled when the dialog object is built, so showCalculator can read the digit ids.
     * The setter is private, so only this class can replace it.
     */
    var buttonIdsHolder: ButtonIds? = ButtonIds()
        private set
}
