/*
 * Provides a form field that shows a date, a time or both, and opens a dialog of numeric fields to
 * edit that value in the Persian or Gregorian calendar. The view keeps the shown text in an
 * EditFieldView. Clicking it runs showDialog, which fills the year, month, day, hour, minute and
 * second fields from that text or from the current moment. It then wires the step buttons and text
 * watchers to static helpers in the companion, and each watcher clamps its own field and
 * re-renders a preview line through refreshDisplay. confirmSelection hands off to saveDateTime,
 * which checks the fields with PersianDate, writes the formatted result according to displayMode,
 * calls work and dismisses dialog.
 */
package tools.custom_views

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.styleable.StyleableAttrIds
import ir.zallemex.supermarket.SupermarketApp
import listeners.DateChangedListener
import saman.zamani.persiandate.PersianDate
import tools.AppDialogs
import tools.AppUtils
import tools.activity.SecureBaseActivity as ActivityRoot
import tools.calender.PersianCalendar
import tools.custom_views.my_selector.MySelector
import widgets.BaseActionView
import widgets.EditFieldView
import widgets.InOutStatus

class MyDateView : BaseActionView {
    /**
     * Assigned only inside showDialog; helpers that dismiss it, such as saveDateTime, must run
     * after the dialog has been created, or the lateinit access throws.
     */
    lateinit var dialog: Dialog
    /**
     * Date part of the current value, for example "1402/03/05". updateDisplay prints a preview
     * only when this is non-empty, so showDialog fills it before the first render.
     */
    var date: String = ""
    /**
     * Time part of the current value, for example "09:07:00". If it is empty while date is not,
     * the preview shows the date and weekday only.
     */
    var time: String = ""
    /**
     * One of modeDate, modeTime or modeDateTime. It chooses which dialog containers are visible,
     * how the seed text is split and which format saveDateTime writes.
     */
    private var displayMode: Int = modeDateTime

    /**
     * Raw value given at construction, split by setDataOrTime1. When it is empty, showDialog
     * replaces it with the current date, time or both.
     */
    private var dateTimeToShow: String = ""
    var wrapLayout: ViewGroup? = null
    /**
     * typePersian (0) or typeGregorian (1). It chooses which PersianDate setters saveDateTime and
     * the day helpers use, and which month lengths maxDayOfMonth applies.
     */
    var dateType: Int = 0
    /**
     * When false, showDialog hides the calendar selector, so dateType stays at its constructor
     * value.
     */
    var showDateTypePicker: Boolean = false // default
    private lateinit var textView: EditFieldView
    /**
     * Set by hideClearButton, which also detaches the button from textView.
     */
    var clearBtnIsHide: Boolean = false
    /**
     * Receives the date string, the time string and the selector's current item after a successful
     * save; a null value skips the callback.
     */
    var work: DateChangedListener? = null
    lateinit var mContext: ActivityRoot
    var boarder_color = 0
    var hint_color = 0
    /**
     * Resolved from hint, then title, then label in the constructor; a styled attribute can
     * replace it in readAttributes.
     */
    private var hintDescText = ""

    companion object {
        /**
         * Persian must be 0 and Gregorian 1, because showDialog adds the selector items in that
         * order and selects the item whose index equals dateType.
         */
        const val typePersian = 0
        private var typeGregorian = 1
        /**
         * Three mode values, 5, 6 and 7, compared with == throughout. Any other value matches no
         * branch in setDataOrTime1, saveDateTime or showDialog, so nothing is shown or written for
         * it.
         */
        const val modeDate = 5
        private var modeTime = 6
        private var modeDateTime = 7

        fun getModeDate(): Int {
            return modeDate
        }

        fun getModeDateTime(): Int {
            return modeDateTime
        }

        fun getTypeGregorian(): Int {
            return typeGregorian
        }

        fun getTypePersian(): Int {
            return typePersian
        }

        private fun setDissableOnClick(findViewById: View) {
        }

        /**
         * Public entry used by the watcher classes; it forwards unchanged to updateDisplay.
         */
        fun refreshDisplay(
            etYear: MyEditText,
            etMonth: MyEditText,
            etDay: MyEditText,
            etHour: MyEditText,
            etMinute: MyEditText,
            etSecond: MyEditText,
            view: MyDateView,
            tv: TextView
        ) {
            updateDisplay(etYear, etMonth, etDay, etHour, etMinute, etSecond, view, tv)
        }

        /**
         * Builds the dialog preview from the six fields. Empty or zero year, month and day become
         * 1 so the weekday lookup gets a usable date. For example, year 1402, month 3, day 5, hour
         * 9, minute 7 and second 0 give "1402/03/05" plus "09:07:00" and the weekday name. The
         * format depends on the view's date and time strings and not on displayMode, so an
         * unchanged TextView means both were empty.
         */
        private fun updateDisplay(
            etYear: MyEditText,
            etMonth: MyEditText,
            etDay: MyEditText,
            etHour: MyEditText,
            etMinute: MyEditText,
            etSecond: MyEditText,
            view: MyDateView,
            dateTimeTv: TextView
        ) {

            var yearTxt: String
            var monthTxt = "0"
            var dayTxt = "0"
            var hourTxt = "0"
            var minuteTxt = "0"
            var secondTxt = "0"

            var yearI: Int = etYear.int
            var monthI = etMonth.int
            var dayI = etDay.int
            val hourI = etHour.int
            val minuteI = etMinute.int
            val secondI = etSecond.int

            if (yearI == 0) yearI = 1
            if (monthI == 0) monthI = 1
            if (dayI == 0) dayI = 1

            yearTxt = yearI.toString() + ""
            monthTxt = monthI.toString() + ""
            dayTxt = dayI.toString() + ""
            hourTxt = hourI.toString() + ""
            minuteTxt = minuteI.toString() + ""
            secondTxt = secondI.toString() + ""

            // Pads to two digits after the zero-to-one substitution, so a cleared month shows as
            // "01", not "00".
            if (monthI < 10) monthTxt = "0$monthI"
            if (dayI < 10) dayTxt = "0$dayI"
            if (hourI < 10) hourTxt = "0$hourI"
            if (minuteI < 10) minuteTxt = "0$minuteI"
            if (secondI < 10) secondTxt = "0$secondI"
            // PersianCalendar is given a zero-based month, hence monthI - 1. The weekday always
            // comes from reading the fields as a Persian date, whatever dateType holds.
            val persianCalendar = PersianCalendar()
            persianCalendar.setPersianDate(yearI, monthI - 1, dayI)
            val dow = persianCalendar.persianWeekDayName()
            if (view.date.isNotEmpty() && view.time.isNotEmpty()) {
                dateTimeTv.text =
                    "$yearTxt/$monthTxt/$dayTxt  \n $hourTxt:$minuteTxt:$secondTxt   $dow"
            } else if (view.date.isNotEmpty()) {
                dateTimeTv.text = "$yearTxt/$monthTxt/$dayTxt \n  $dow"
            }
        }

        /**
         * Left-pads values below 10 with one zero; for example 7 gives "07", while 12 and 130 are
         * returned unchanged.
         */
        private fun padTwoDigits(value: Int): String {
            val sb = StringBuilder()
            if (value < 10) sb.append("0")
            sb.append(value)
            return sb.toString()
        }

        /**
         * Applies one shared look to each numeric field: background, text color, integer input, no
         * clear button, the app typeface, a fixed text size and minimum height, and a description
         * label centred in its RelativeLayout with a right margin and no background.
         */
        private fun styleEditText(
            editBackground: Int,
            editTextColor: Int,
            editText: MyEditText
        ) {
            editText.setBgColor(editBackground)
            editText.editText.setTextColor(editTextColor)
            editText.setInputType1(MyEditText.integerType)
            editText.disableClearButton()
            val dateTypeface = SupermarketApp.textTypeface()
            editText.editText.typeface = dateTypeface
            val editTextView: EditText = editText.findViewById(2131362104)
            editTextView.textSize = AppUtils.getDimension(2131165205)
            editTextView.minHeight = AppUtils.getDimension(2131165416).toInt()
            val descLayoutParams =
                editText.txtDesc.layoutParams as RelativeLayout.LayoutParams
            // The centring rule and the removal of top alignment go together. Leaving
            // ALIGN_PARENT_TOP in place would pin the label to the top, despite CENTER_IN_PARENT.
            descLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
            descLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
            descLayoutParams.setMargins(0, 0, AppUtils.getDimension(2131165194).toInt(), 0)
            editText.editText.gravity = Gravity.LEFT
            editText.txtDesc.layoutParams = descLayoutParams
            editText.txtDesc.background = null
        }

        /**
         * Attached to setToCurrentDateBtn. It loads the three fields into a PersianDate in the
         * calendar chosen by dateType, calls addDay, and writes back only that object's day,
         * zero-padded. Year and month fields are not rewritten.
         */
        private fun applyDateValue(
            view: MyDateView,
            etYear: MyEditText,
            etMonth: MyEditText,
            etDay: MyEditText,
            it: View
        ) {
            try {
                val pd = PersianDate()
                if (view.dateType == typePersian) {
                    pd.setShYear(etYear.int)
                    pd.setShMonth(etMonth.int)
                    pd.setShDay(etDay.int)
                    pd.addDay()
                    etDay.setText(padTwoDigits(pd.getShDay()))
                } else {
                    pd.setGrgYear(etYear.int)
                    pd.setGrgMonth(etMonth.int)
                    pd.setGrgDay(etDay.int)
                    pd.addDay()
                    etDay.setText(padTwoDigits(pd.getGrgDay()))
                }
            } catch (e: Exception) {
                // Any exception from the setters or addDay, for instance from a value the library
                // rejects, resets the day field to "01".
                etDay.setText(padTwoDigits(1))
            }
        }

        /**
         * Steps the day field back by one. For day 1 the existing early return writes the month
         * length instead, so the value wraps within the same month, and month and year stay as
         * typed.
         */
        private fun applyDateValueLastDay(
            view: MyDateView,
            etYear: MyEditText,
            etMonth: MyEditText,
            etDay: MyEditText,
            it: View
        ) {
            try {
                val pd = PersianDate()
                if (view.dateType == typePersian) {
                    pd.setShYear(etYear.int)
                    pd.setShMonth(etMonth.int)
                    // A day of 1 writes pd.getMonthLength() directly and returns before setShDay and subDay are called.
                    if (etDay.int == 1) {
                        etDay.setText(padTwoDigits(pd.getMonthLength()))
                        return
                    } else {
                        pd.setShDay(etDay.int)
                    }
                    // subDay runs only for days above 1; for example day 10 becomes "09".
                    pd.subDay()
                    etDay.setText(padTwoDigits(pd.getShDay()))
                } else {
                    pd.setGrgYear(etYear.int)
                    pd.setGrgMonth(etMonth.int)
                    if (etDay.int == 1) {
                        etDay.setText(padTwoDigits(pd.getMonthLength()))
                        return
                    } else {
                        pd.setGrgDay(etDay.int)
                    }
                    pd.subDay()
                    etDay.setText(padTwoDigits(pd.getGrgDay()))
                }
            } catch (e: Exception) {
                // As in applyDateValue, a failing setter leaves the day at "01".
                etDay.setText(padTwoDigits(1))
            }
        }


        /**
         * Steps the hour upward and wraps 23 to "00"; for example 9 gives "10" and 23 gives "00".
         * A value already above 23, such as 24, matches neither branch and stays as it is.
         */
        private fun incrementHour(etHour: MyEditText, it: View) {
            val hour = etHour.int
            val incremented = hour + 1
            if (incremented <= 23) {
                etHour.setText(padTwoDigits(incremented))
            } else if (hour == 23) {
                etHour.setText("00")
            }
        }

        /**
         * Steps the hour downward and wraps 0 to "23"; for example 1 gives "00" and 0 gives "23".
         */
        private fun decrementHour(etHour: MyEditText, it: View) {
            val hour = etHour.int
            val decremented = hour - 1
            if (decremented > 0) {
                etHour.setText(padTwoDigits(decremented))
            } else if (decremented == 0) {
                etHour.setText("00")
            } else if (hour == 0) {
                etHour.setText("23")
            }
        }

        /**
         * Same stepping rule as incrementHour, with 59 as the top; 59 wraps to "00".
         */
        private fun incrementMinute(etMinute: MyEditText, it: View) {
            val minute = etMinute.int
            val incremented = minute + 1
            if (incremented <= 59) {
                etMinute.setText(padTwoDigits(incremented))
            } else if (minute == 59) {
                etMinute.setText("00")
            }
        }

        /**
         * Same as decrementHour with 59 as the wrap target; 1 becomes "00" and 0 becomes "59".
         */
        private fun decrementMinute(etMinute: MyEditText, it: View) {
            val minute = etMinute.int
            val decremented = minute - 1
            if (decremented > 0) {
                etMinute.setText(padTwoDigits(decremented))
            } else if (decremented == 0) {
                etMinute.setText("00")
            } else if (minute == 0) {
                etMinute.setText("59")
            }
        }

        /**
         * Seconds follow the minute rules: up to 59, then a wrap to "00".
         */
        private fun incrementSecond(etSecond: MyEditText, it: View) {
            val second = etSecond.int
            val incremented = second + 1
            if (incremented <= 59) {
                etSecond.setText(padTwoDigits(incremented))
            } else if (second == 59) {
                etSecond.setText("00")
            }
        }

        /**
         * 1 becomes "00" and 0 wraps to "59"; larger values drop by one, zero-padded.
         */
        private fun decrementSecond(etSecond: MyEditText, it: View) {
            val second = etSecond.int
            val decremented = second - 1
            if (decremented > 0) {
                etSecond.setText(padTwoDigits(decremented))
            } else if (decremented == 0) {
                etSecond.setText("00")
            } else if (second == 0) {
                etSecond.setText("59")
            }
        }

        /**
         * Selector callback for the first item. It overwrites the three date fields with today's
         * Persian parts from AppUtils, indexed as year, month and day, and switches dateType so
         * later saves and month lengths use Persian rules.
         */
        private fun selectPersianPreset(
            etYear: MyEditText,
            etMonth: MyEditText,
            etDay: MyEditText,
            view: MyDateView
        ) {
            val currentDate = AppUtils.getPersianParts()
            etYear.setText("" + currentDate[0])
            etMonth.setText("" + currentDate[1])
            etDay.setText("" + currentDate[2])
            view.dateType = typePersian
        }

        /**
         * Gregorian twin of selectPersianPreset; it sets dateType to typeGregorian, and
         * maxDayOfMonth then applies Gregorian month lengths.
         */
        private fun selectGregorianPreset(
            etYear: MyEditText,
            etMonth: MyEditText,
            etDay: MyEditText,
            view: MyDateView
        ) {
            val currentDate = AppUtils.getGregorianParts()
            etYear.setText("" + currentDate[0])
            etMonth.setText("" + currentDate[1])
            etDay.setText("" + currentDate[2])
            view.dateType = typeGregorian
        }

        /**
         * Commits the dialog values. Date parts of zero become 1 and all parts are zero-padded.
         * The raw field values are then passed through PersianDate setters purely as a check. Only
         * after that check passes does it write textView in displayMode's format, call work and
         * dismiss the dialog.
         */
        private fun saveDateTime(
            etYear: MyEditText,
            etMonth: MyEditText,
            etDay: MyEditText,
            etHour: MyEditText,
            etMinute: MyEditText,
            etSecond: MyEditText,
            view: MyDateView,
            dateTypePicker: MySelector,
            btn: View
        ) {
            // Long is used here while the check below reads the same fields as Int. The
            // substitution of 1 for zero affects only the text, not the values checked.
            var year: Long = etYear.long
            var month: Long = etMonth.long
            var day: Long = etDay.long
            if (year == 0L) {
                year = 1L
            }
            if (month == 0L) {
                month = 1L
            }
            if (day == 0L) {
                day = 1L
            }
            val hour: Long = etHour.long
            val minute: Long = etMinute.long
            val second: Long = etSecond.long
            var yearStr = year.toString() + ""
            var monthStr = month.toString() + ""
            var dayStr = day.toString() + ""
            var hourStr = hour.toString() + ""
            var minuteStr = minute.toString() + ""
            var secondStr = second.toString() + ""
            // ترمیم های ابتدایی
            if (month < 10) {
                monthStr = "0$month"
            }
            if (day < 10) {
                dayStr = "0$day"
            }
            if (hour < 10) {
                hourStr = "0$hour"
            }
            if (minute < 10) {
                minuteStr = "0$minute"
            }
            if (second < 10) {
                secondStr = "0$second"
            }
            // Both PersianDate instances are thrown away; the block exists only so that an
            // exception from a setter can abort the save.
            try {
                if (view.dateType == typePersian) {
                    val pd = PersianDate()
                    pd.setShYear(etYear.int)
                    pd.setShMonth(etMonth.int)
                    pd.setShDay(etDay.int)
                } else {
                    val pd = PersianDate()
                    pd.setGrgYear(etYear.int)
                    pd.setGrgMonth(etMonth.int)
                    pd.setGrgDay(etDay.int)
                }
            } catch (e: Exception) {
                // On failure the method shows a two-button dialog built from two string resources
                // and returns, so textView, work and the dialog all stay as they were.
                AppDialogs.showTwoButtonDialogWithDefaults(
                    view.mContext,
                    view.mContext.getString(2131951912),
                    view.mContext.getString(2131952203)
                )
                return
            }
            // For example 1402/3/5 at 9:07:00 gives "1402/03/05" in modeDate, "09:07:00" in
            // modeTime and "1402/03/05 - 09:07:00" in modeDateTime. The " - " separator is what
            // setDataOrTime1 and showDialog later split on.
            if (view.displayMode == modeDate) {
                view.textView.applyText("$yearStr/$monthStr/$dayStr")
            } else if (view.displayMode == modeTime) {
                view.textView.applyText("$hourStr:$minuteStr:$secondStr")
            } else if (view.displayMode == modeDateTime) {
                view.textView.applyText(
                    "$yearStr/$monthStr/$dayStr - $hourStr:$minuteStr:$secondStr"
                )
            }
            // work always gets both the date and the time string, even in single-part modes, plus
            // the selector's current item.
            if (view.work != null) {
                view.work!!.invoke(
                    "$yearStr/$monthStr/$dayStr",
                    "$hourStr:$minuteStr:$secondStr",
                    dateTypePicker.getCurrentSelectedItem()
                )
            }
            // Dismissing last means any failure above leaves the dialog open for correction.
            view.dialog.dismiss()
        }

        /**
         * Raises the year with no upper bound, then re-clamps the day, since the same month can be
         * shorter in the new year; for example Persian month 12 is 30 days only in a leap year.
         */
        private fun incrementYear(
            etYear: MyEditText,
            etDay: MyEditText,
            etMonth: MyEditText,
            view: MyDateView,
            btn: View
        ) {
            val year = etYear.int
            val incremented = year + 1
            etYear.setText("" + incremented)
            clampDay(etDay, etMonth, etYear, view)
        }

        /**
         * Lowers the year but never below 1; at 1 the field is left alone. The day is re-clamped
         * either way.
         */
        private fun decrementYear(
            etYear: MyEditText,
            etDay: MyEditText,
            etMonth: MyEditText,
            dateVIew: MyDateView,
            btn: View
        ) {
            val year = etYear.int
            val decremented = year - 1
            if (decremented > 0) {
                etYear.setText("" + decremented)
            }
            clampDay(etDay, etMonth, etYear, dateVIew)
        }

        /**
         * Steps the month forward and wraps 12 to "1", written unpadded, unlike the other months.
         * Then the day is clamped, so 31 followed by month 7 in the Persian calendar becomes 30.
         */
        private fun incrementMonth(
            etMonth: MyEditText,
            etDay: MyEditText,
            etYear: MyEditText,
            dateView: MyDateView,
            it: View
        ) {
            val month = etMonth.int
            val incremented = month + 1
            if (incremented <= 12) {
                etMonth.setText(padTwoDigits(incremented))
            } else if (month == 12) {
                etMonth.setText("1")
            }
            clampDay(etDay, etMonth, etYear, dateView)
        }

        /**
         * Steps the month back and wraps 1 to "12". A month of 0 matches no branch and stays 0.
         * The day is then clamped to the new month's length.
         */
        private fun decrementMonth(
            etMonth: MyEditText,
            etDay: MyEditText,
            etYear: MyEditText,
            dateView: MyDateView,
            it: View
        ) {
            val month = etMonth.int
            val decremented = month - 1
            if (decremented > 0) {
                etMonth.setText(padTwoDigits(decremented))
            } else if (month == 1) {
                etMonth.setText("12")
            }
            clampDay(etDay, etMonth, etYear, dateView)
        }

        // ماکزیمم روز در ماه انتخاب شده
        private fun clampDay(
            etDay: MyEditText,
            etMonth: MyEditText,
            etYear: MyEditText,
            dateView: MyDateView
        ) {
            // Lowers the day only when it exceeds the month's length; smaller days, including 0,
            // are left as typed.
            val day = etDay.int
            val maxDay = maxDayOfMonth(etMonth, etYear, dateView)
            if (day > maxDay) {
                etDay.setText(padTwoDigits(maxDayOfMonth(etMonth, etYear, dateView)))
            }
        }

        /**
         * Persian: a month of 6 or less (0 included) gives 31, up to 11 gives 30, and anything
         * higher gives 30 or 29 depending on pd.isLeap(). Gregorian: months 1, 3, 5, 7, 8, 10 and 12
         * give 31; months 4, 6, 9 and 11 give 30; any other value, 0 and 13 included, gives 29 or
         * 28 depending on pd.isLeap().
         */
        private fun maxDayOfMonth(
            etMonth: MyEditText,
            etYear: MyEditText,
            datePicker: MyDateView
        ): Int {
            val month = etMonth.int
            val year = etYear.int
            val pd = PersianDate()
            // Persian lengths depend only on the month number plus the leap flag for month 12, so
            // only the year is set before isLeap is read.
            if (datePicker.dateType == typePersian) {
                pd.setShYear(year)
                if (month <= 6) return 31 else if (month <= 11) return 30 else if (pd.isLeap()) return 30
                return 29
            } else {
                pd.setGrgYear(year)
                if (month == 1 || month == 3 || month == 5 || month == 10 || month == 12 || month == 7 || month == 8) {
                    return 31
                } else if (month == 4 || month == 6 || month == 9 || month == 11) {
                    return 30
                } else {
                    if (pd.isLeap()) return 29
                    return 28
                }
            }
        }

        /**
         * Public wrapper around saveDateTime with the same arguments, for callers outside the
         * companion.
         */
        fun confirmSelection(
            etYear: MyEditText,
            etMonth: MyEditText,
            etDay: MyEditText,
            etHour: MyEditText,
            etMinute: MyEditText,
            etSecond: MyEditText,
            view: MyDateView,
            dateTypePicker: MySelector,
            btn: View
        ) {

            saveDateTime(
                etYear,
                etMonth,
                etDay,
                etHour,
                etMinute,
                etSecond,
                view,
                dateTypePicker,
                btn
            )
        }

        /**
         * Click handler for textView. showDialog ignores the call while a dialog is already
         * showing.
         */
        private fun onFieldClick(dateView: MyDateView, it: View) {
            dateView.showDialog()
        }

        /**
         * Empties only the visible text; date, time and dateTimeToShow keep their values.
         */
        private fun clearText(dateView: MyDateView) {
            dateView.textView.applyText("")

        }

    } // end Companion

    /**
     * Attached to the year field only. Years are not clamped, so a change just re-renders the
     * preview.
     */
    private class RefreshWatcher(
        var etYear: MyEditText,
        var etMonth: MyEditText,
        var etDay: MyEditText,
        var etHour: MyEditText,
        var etMinute: MyEditText,
        var etSecond: MyEditText,
        var dateView: MyDateView,
        var tv: TextView
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(editable: Editable) {
            refreshDisplay(etYear, etMonth, etDay, etHour, etMinute, etSecond, dateView, tv)
        }
    }

    /**
     * Watches the hour field, clamps it to 23 and then refreshes the preview.
     */
    private class HourWatcher(
        var etHour: MyEditText,
        var etMinute: MyEditText,
        var etYear: MyEditText,
        var etMonth: MyEditText,
        var etDay: MyEditText,
        var etSecond: MyEditText,
        var dateView: MyDateView,
        var tv: TextView
    ) :
        TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(editable: Editable) {
            // An hour of 24 is allowed through only with minute 0. With any other minute the
            // minute is reset first, and the next check still lowers the hour to 23.
            if (etHour.long == 24L && etMinute.long != 0L) {
                etMinute.setText("00")
            }
            if (etHour.long > 23) {
                etHour.setText("23")
            }
            refreshDisplay(etYear, etMonth, etDay, etHour, etMinute, etSecond, dateView, tv)
        }
    }

    /**
     * Watches the minute field. It applies the same 24-hour rule as HourWatcher and clamps the
     * minute to 59.
     */
    private class MinuteWatcher(
        var etHour: MyEditText,
        var etMinute: MyEditText,
        var etYear: MyEditText,
        var etMonth: MyEditText,
        var etDay: MyEditText,
        var etSecond: MyEditText,
        var dateView: MyDateView,
        var tv: TextView
    ) :
        TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(editable: Editable) {
            if (etHour.long == 24L && etMinute.long != 0L) {
                etMinute.setText("00")
            }
            if (etMinute.long > 59) {
                etMinute.setText("59")
            }
            refreshDisplay(etYear, etMonth, etDay, etHour, etMinute, etSecond, dateView, tv)
        }
    }

    /**
     * Watches the second field, clamps it to 59 and refreshes.
     */
    private class SecondWatcher(
        var etSecond: MyEditText, var etYear: MyEditText, var etMonth: MyEditText,
        var etDay: MyEditText, var etHour: MyEditText, var etMinute: MyEditText,
        var dateView: MyDateView, var tv: TextView
    ) :
        TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(editable: Editable) {
            if (etSecond.long > 59) {
                etSecond.setText("59")
            }
            refreshDisplay(etYear, etMonth, etDay, etHour, etMinute, etSecond, dateView, tv)
        }
    }

    /**
     * Watches the month field, clamps it to 12 and refreshes. It does not re-clamp the day.
     */
    private class MonthWatcher(
        var etMonth: MyEditText, var etYear: MyEditText, var etDay: MyEditText,
        var etHour: MyEditText, var etMinute: MyEditText, var etSecond: MyEditText,
        var dateView: MyDateView, var tv: TextView
    ) :
        TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(editable: Editable) {
            if (etMonth.long > 12) {
                etMonth.setText("12")
            }
            refreshDisplay(etYear, etMonth, etDay, etHour, etMinute, etSecond, dateView, tv)
        }
    }

    /**
     * Watches the day field and clamps it to a flat 31, whatever the month. The month-aware limit
     * in clampDay is applied only by the year and month step buttons.
     */
    private class DayWatcher(
        var etDay: MyEditText, var etYear: MyEditText, var etMonth: MyEditText,
        var etHour: MyEditText, var etMinute: MyEditText, var etSecond: MyEditText,
        var dateView: MyDateView, var tv: TextView
    ) :
        TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(editable: Editable) {
            if (etDay.long > 31) {
                etDay.setText("31")
            }
            refreshDisplay(etYear, etMonth, etDay, etHour, etMinute, etSecond, dateView, tv)
        }
    }


    /**
     * XML entry point. The context must be an ActivityRoot, because the cast throws
     * ClassCastException for any other Context.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context as ActivityRoot, attributeSet = attrs)

    /**
     * Programmatic entry point with defaults for every optional argument. The fields are set
     * first, then the styled attributes can override hint and colors. Only after that is textView
     * created, so it is built with the final hint text.
     */
    constructor(
        mContext: ActivityRoot,
        wrapLayout: ViewGroup? = null,
        attributeSet: AttributeSet? = null,  // use xml editor(xml attribute use) or create by code
        mText: String? = "",
        hint: String = "",
        text: String? = "",
        displayMode: Int = modeDateTime, //default =  date-time
        type: Int = typePersian,  // default
        showDateTypePicker: Boolean = false,// default
        showClearButton: Boolean = false,// default
        title: String = "",
        label: String = "",
        work: DateChangedListener? = null
    ) : super(mContext, attributeSet) {
        this.mContext = mContext
        this.displayMode = displayMode
        this.dateTimeToShow = text ?: ""
        // The first non-empty of hint, title and label wins; if all three are empty, the hint
        // stays empty.
        this.hintDescText = hint.ifEmpty { title.ifEmpty { label } }
        if (wrapLayout != null) this.wrapLayout = wrapLayout
        this.dateType = type
        this.showDateTypePicker = showDateTypePicker
        this.work = work

        // Returns at once for null attributes, so views built in code keep the constructor values
        // and the existing bg_color.
        readAttributes(attrs, 0) // create form xml
        textView = EditFieldView(
            mContext,
            mString = this.dateTimeToShow,
            descText = this.hintDescText
        )
        textView.setOnClickListener { onFieldClick(this, it) }
        textView.addClearBtn { clearText(this) }
        addView(textView)
        // When a wrapper is given, its solid background color replaces bg_color so the field
        // blends with it, and this view adds itself to the wrapper. Other drawable types leave
        // bg_color as it was.
        if (wrapLayout != null) {
            val background = wrapLayout.background
            if (background is ColorDrawable) {
                bg_color = background.color
            }
            wrapLayout.addView(this)
        }
        textView.setBgColor(bg_color)
        // Done after textView has its clear button, because hideClearButton dereferences that
        // button with !!.
        if (!showClearButton) this.hideClearButton()

        // Runs last, so the description text and initial value are applied to a fully built
        // textView.
        setDataOrTime1(displayMode)
    }

    /**
     * The inner EditText of textView; getString reads its current text.
     */
    fun getInnerTextView(): TextView {
        return textView.getEditText()
    }

    fun getString(): String {
        return getInnerTextView().text.toString()
    }

    /**
     * A string attribute, when present, replaces hintDescText; the three colors fall back to color
     * resources when not set. recycle must follow obtainStyledAttributes so the TypedArray goes
     * back to the system pool.
     */
    fun readAttributes(attrs: AttributeSet?, defStyle: Int) {
        // Load attributes
        if (attrs == null) return
        val typedArray = mContext.obtainStyledAttributes(
            attrs, StyleableAttrIds.dateViewAttrs, defStyle, 0
        )
        hintDescText = typedArray.getString(9) ?: hintDescText
        boarder_color = typedArray.getColor(
            1, ContextCompat.getColor(
                mContext, 2131099715
            )
        )
        bg_color = typedArray.getColor(
            0, ContextCompat.getColor(
                mContext, 2131099686
            )
        )
        hint_color = typedArray.getColor(
            10, ContextCompat.getColor(
                mContext, 2131099715
            )
        )
        typedArray.recycle()
    }

    /**
     * Re-applies bg_color on every measure pass, so a change to bg_color after construction
     * appears at the next layout.
     */
    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        textView.setBgColor(bg_color)
    }

    fun getTextView(): EditFieldView {
        return textView
    }

    /**
     * Call at most once. It sets clearBtn to null after hiding it, so a second call hits the !!
     * and throws NullPointerException.
     */
    fun hideClearButton() {
        clearBtnIsHide = true
        val clearButton = textView.clearBtn!!
        clearButton.visibility = GONE
        textView.clearBtn = null
    }

    /**
     * Stores the mode and, when there is an initial value, splits it into date and time and sets
     * the description label. The label falls back to a mode-specific string resource when
     * hintDescText is empty.
     */
    fun setDataOrTime1(displayMode1: Int) {
        displayMode = displayMode1
        if (dateTimeToShow.isEmpty()) return
        if (displayMode == modeDateTime) {
            // modeDateTime needs a "-" in the value; without one, index 1 of the split does not
            // exist and this throws. For example "1402/03/05 - 09:07:00" gives date "1402/03/05"
            // and time "09:07:00".
            date = dateTimeToShow.split("-")[0].trim()
            time = dateTimeToShow.split("-")[1].trim()
            val descText = if (hintDescText.isNotEmpty()) {
                hintDescText
            } else {
                getContext().getString(2131952205)
            }
            this.textView.setDescText1(descText)
            // Values of two characters or fewer are not displayed, and in date-time mode date and
            // time are set to a single space instead.
            if (dateTimeToShow.length > 2) {
                this.textView.applyText("$date - $time")
            } else {
                date = " "
                time = " "
            }
        } else if (displayMode == modeDate) {
            date = dateTimeToShow
            val descText = if (hintDescText.isNotEmpty()) {
                hintDescText
            } else {
                getContext().getString(2131952201)
            }
            this.textView.setDescText1(descText)
            if (dateTimeToShow.length > 2) this.textView.applyText(dateTimeToShow)
        } else if (displayMode == modeTime) {
            time = dateTimeToShow
            val descText = if (hintDescText.isNotEmpty()) {
                hintDescText
            } else {
                getContext().getString(2131952647)
            }
            this.textView.setDescText1(descText)
            if (dateTimeToShow.length > 2) this.textView.applyText(dateTimeToShow)
        }

    }

    /**
     * Sets both the floating description and the hint of textView, and keeps the value so that
     * later setDataOrTime1 calls use it.
     */
    fun setHintAndDescText(hintDescText: String) {
        this.hintDescText = hintDescText
        textView.setDescText1(hintDescText)
        textView.setHintText(hintDescText)
    }

    fun setText(value: String) {
        this.textView.applyText(value)
    }

    /**
     * A null argument becomes the text "null", because Kotlin's toString on a null reference
     * returns that string.
     */
    fun setText(value: Spanned?) {
        setText(value.toString())
    }

    /**
     * Builds and shows the editing dialog. It fills the six fields from the current text, from
     * dateTimeToShow, or from the current moment, and wires the buttons and watchers to the
     * companion helpers. The dialog is shown before it is populated.
     */
    @SuppressLint("InflateParams", "SetTextI18n")
    private fun showDialog() {
        // Prevents a second dialog, and a second set of watchers, when the field is tapped again
        // while the dialog is open.
        if (::dialog.isInitialized && dialog.isShowing) return
        val dialogDateView = mContext.layoutInflater.inflate(
            2131558620, null
        )
        dialog = AppDialogs.createStyledDialog(
            mContext,
            dialogDateView,
        )
        // Skips show() while the activity is finishing; the dialog is still built and wired in
        // that case.
        if (!mContext.isFinishing) dialog.show()

        (dialogDateView.findViewById<View>(2131362772) as TextView).text =
            mContext.getString(2131952702)

        val etYear: MyEditText = dialogDateView.findViewById<View>(2131362942) as MyEditText
        val etMonth: MyEditText = dialogDateView.findViewById<View>(2131362408) as MyEditText
        val etDay: MyEditText = dialogDateView.findViewById<View>(2131362066) as MyEditText

        val etHour: MyEditText = dialogDateView.findViewById<View>(2131362119) as MyEditText
        val etMinute: MyEditText = dialogDateView.findViewById<View>(2131362124) as MyEditText
        val etSecond: MyEditText = dialogDateView.findViewById<View>(2131362132) as MyEditText

        val increaseYearBtn = dialogDateView.findViewById<View>(2131362898) as TextView
        val decreaseYearBtn = dialogDateView.findViewById<View>(2131362897) as TextView

        val increaseMonthBtn = dialogDateView.findViewById<View>(2131362822) as TextView
        val decreaseMonthBtn = dialogDateView.findViewById<View>(2131362821) as TextView

        val setToCurrentDateBtn = dialogDateView.findViewById<View>(2131362751) as TextView
        val setToLastDayBtn = dialogDateView.findViewById<View>(2131362750) as TextView

        val increaseMinuteBtn = dialogDateView.findViewById<View>(2131362818) as TextView
        val decreaseMinuteBtn = dialogDateView.findViewById<View>(2131362817) as TextView

        val increaseHourBtn = dialogDateView.findViewById<View>(2131362788) as TextView
        val decreaseHourBtn = dialogDateView.findViewById<View>(2131362787) as TextView

        val increaseSecondBtn = dialogDateView.findViewById<View>(2131362860) as TextView
        val decreaseSecondBtn = dialogDateView.findViewById<View>(2131362859) as TextView

        val tv = dialogDateView.findViewById<View>(2131362852) as TextView?
        val dateTypePicker = dialogDateView.findViewById<MySelector>(2131362064)
        tv!!.typeface = SupermarketApp.textTypeface()
        etYear.setHintDescWithBool(2131954386)
        etMonth.setHintDescWithBool(2131953113)
        etDay.setHintDescWithBool(2131952208)
        etHour.setHintDescWithBool(2131952647)
        etMinute.setHintDescWithBool(2131953085)
        etSecond.setHintDescWithBool(2131953833)
        // Four digits for the year and two for every other part, matching the zero-padded formats
        // used elsewhere.
        etYear.setMaxLenght(4)
        etMonth.setMaxLenght(2)
        etDay.setMaxLenght(2)
        etHour.setMaxLenght(2)
        etMinute.setMaxLenght(2)
        etSecond.setMaxLenght(2)

        val editBackground = ContextCompat.getColor(mContext, 2131099712)
        val editTextColor = ContextCompat.getColor(mContext, 2131100470)
        styleEditText(editBackground, editTextColor, etYear)
        styleEditText(editBackground, editTextColor, etMonth)
        styleEditText(editBackground, editTextColor, etDay)
        styleEditText(editBackground, editTextColor, etHour)
        styleEditText(editBackground, editTextColor, etMinute)
        styleEditText(editBackground, editTextColor, etSecond)
        // Items are added Persian first and Gregorian second, so their positions match typePersian
        // and typeGregorian, and selectItem(dateType, …) picks the current calendar.
        if (showDateTypePicker) {
            val persianTitle = mContext.getString(2131954055)
            dateTypePicker.addItem(persianTitle) { selectPersianPreset(etYear, etMonth, etDay, this) }
            val gregorianTitle = mContext.getString(2131951720)
            dateTypePicker.addItem(gregorianTitle) { selectGregorianPreset(etYear, etMonth, etDay, this) }
            dateTypePicker.selectItem(dateType, true)
        } else {
            dateTypePicker.visibility = GONE
        }


        // The first container is visible in modeDate and modeDateTime and the second in modeTime
        // and modeDateTime. An unknown mode leaves both as the layout set them.
        if (displayMode == modeDate) {
            (dialogDateView.findViewById<View>(2131362293))
                .setVisibility(VISIBLE)
            (dialogDateView.findViewById<View>(2131362354))
                .setVisibility(GONE)
        } else if (displayMode == modeTime) {
            (dialogDateView.findViewById<View>(2131362293))
                .setVisibility(GONE)
            (dialogDateView.findViewById<View>(2131362354))
                .setVisibility(View.VISIBLE)
        } else if (displayMode == modeDateTime) {
            (dialogDateView.findViewById<View>(2131362293))
                .setVisibility(VISIBLE)
            (dialogDateView.findViewById<View>(2131362354))
                .setVisibility(View.VISIBLE)
        }
        // The confirm control receives all six fields, this view and the selector through
        // InOutStatus.
        dialogDateView.findViewById<View>(2131361961)
            .setOnClickListener(
                InOutStatus(
                    etYear,
                    etMonth,
                    etDay,
                    etHour,
                    etMinute,
                    etSecond,
                    this,
                    dateTypePicker
                )
            )

        increaseYearBtn.setOnClickListener { incrementYear(etYear, etDay, etMonth, this, it) }
        decreaseYearBtn.setOnClickListener { decrementYear(etYear, etDay, etMonth, this, it) }
        increaseMonthBtn.setOnClickListener { incrementMonth(etMonth, etDay, etYear, this, it) }
        decreaseMonthBtn.setOnClickListener { decrementMonth(etMonth, etDay, etYear, this, it) }
        // Both date buttons read dateType at click time, so a calendar switch made in the selector
        // is honoured.
        setToCurrentDateBtn.setOnClickListener { applyDateValue(this, etYear, etMonth, etDay, it) }
        setToLastDayBtn.setOnClickListener { applyDateValueLastDay(this, etYear, etMonth, etDay, it) }

        increaseMinuteBtn.setOnClickListener { incrementMinute(etMinute, it) }
        decreaseMinuteBtn.setOnClickListener { decrementMinute(etMinute, it) }
        increaseHourBtn.setOnClickListener { incrementHour(etHour, it) }
        decreaseHourBtn.setOnClickListener { decrementHour(etHour, it) }
        increaseSecondBtn.setOnClickListener { incrementSecond(etSecond, it) }
        decreaseSecondBtn.setOnClickListener { decrementSecond(etSecond, it) }

        // Seed text for the fields. When the inner text is drawn in borderColor, today's Persian
        // date is used instead of the shown text.
        var txt = getTextView().string
        if (getTextView().getEditText().currentTextColor ==
            borderColor
        ) {
            txt = AppUtils.getPersianDate()
        }

        val splittedDate: List<String>
        var splittedTime: List<String>
        // Text under two characters is replaced by the current time in time mode, else by the
        // current date and time.
        if (txt.length < 2) txt = if (displayMode == modeTime) AppUtils.getCurrentTime() else AppUtils.getPersianDateTime()
        // Fills dateTimeToShow, date and time from the current moment when no value was given.
        // Without this, updateDisplay would find date empty and leave the preview blank.
        if (this.dateTimeToShow.isEmpty()) {
            if (displayMode == modeDate) this.dateTimeToShow = AppUtils.getPersianDate()
            else if (displayMode == modeTime) this.dateTimeToShow = AppUtils.getCurrentTime()
            else if (displayMode == modeDateTime) this.dateTimeToShow = AppUtils.getPersianDateTime()
            if (displayMode == modeDateTime) {
                date = this.dateTimeToShow.split("-")[0].trim()
                time = this.dateTimeToShow.split("-")[1].trim()
            } else if (displayMode == modeDate) date = this.dateTimeToShow
            else if (displayMode == modeTime) time = this.dateTimeToShow
        }

        // Unlike setDataOrTime1, this branch replaces seed text without a "/" by the current
        // date-time before splitting.
        if (displayMode == modeDateTime) {
            if (txt.isEmpty() || !txt.contains("/")) {
                txt = AppUtils.getPersianDateTime()
            }
            // Returns before any watcher is attached and before fonts are applied, so a date-time
            // seed without "-" leaves a dialog that neither clamps nor previews.
            if (!txt.contains("-")) return
            // For example "1402/03/05 - 09:07:00" splits into year 1402, month 03, day 05, hour
            // 09, minute 07 and second 00. The seconds part is optional, and the trim removes
            // spaces and control characters.
            splittedDate = txt.split("-")
            splittedTime = splittedDate[0].split("/")
            etYear.setText(splittedTime[0].trim { it <= ' ' })
            etMonth.setText(splittedTime[1].trim { it <= ' ' })
            etDay.setText(splittedTime[2].trim { it <= ' ' })
            if (splittedDate.size > 1) {
                val c = splittedDate[1]
                splittedTime = c.split(":")
                etHour.setText(splittedTime[0].trim { it <= ' ' })
                etMinute.setText(splittedTime[1].trim { it <= ' ' })
                if (splittedTime.size > 2) etSecond.setText(splittedTime[2].trim { it <= ' ' })
            }
            // Renders the preview once by hand, because the watchers are attached only afterwards.
            updateDisplay(etYear, etMonth, etDay, etHour, etMinute, etSecond, this, tv)
        } else if (displayMode == modeDate) {
            splittedDate = txt.split("/")
            etYear.setText(splittedDate[0].trim { it <= ' ' })
            etMonth.setText(splittedDate[1].trim { it <= ' ' })
            etDay.setText(splittedDate[2].trim { it <= ' ' })
            updateDisplay(etYear, etMonth, etDay, etHour, etMinute, etSecond, this, tv)
        } else if (displayMode == modeTime) {
            // In time mode the date fields stay empty and no preview is rendered here; it appears
            // with the first watcher event.
            splittedDate = txt.split(":")
            etHour.setText(splittedDate[0].trim { it <= ' ' })
            etMinute.setText(splittedDate[1].trim { it <= ' ' })
            if (splittedDate.size > 2) etSecond.setText(splittedDate[2].trim { it <= ' ' })
        }
        // Watchers are added only after the fields are seeded, so the setText calls above neither
        // clamp nor refresh. From here on, every edit in any field re-renders the preview.
        etYear.editText.addTextChangedListener(
            RefreshWatcher(
                etYear,
                etMonth,
                etDay,
                etHour,
                etMinute,
                etSecond,
                this,
                tv
            )
        )
        etHour.editText.addTextChangedListener(
            HourWatcher(
                etHour,
                etMinute,
                etYear,
                etMonth,
                etDay,
                etSecond,
                this,
                tv
            )
        )
        etMinute.editText.addTextChangedListener(
            MinuteWatcher(
                etHour,
                etMinute,
                etYear,
                etMonth,
                etDay,
                etSecond,
                this,
                tv
            )
        )
        etSecond.editText.addTextChangedListener(
            SecondWatcher(
                etSecond,
                etYear,
                etMonth,
                etDay,
                etHour,
                etMinute,
                this,
                tv
            )
        )
        etMonth.editText.addTextChangedListener(
            MonthWatcher(
                etMonth,
                etYear,
                etDay,
                etHour,
                etMinute,
                etSecond,
                this,
                tv
            )
        )
        etDay.editText.addTextChangedListener(
            DayWatcher(
                etDay,
                etYear,
                etMonth,
                etHour,
                etMinute,
                etSecond,
                this,
                tv
            )
        )
        // Applies the app font to every view in the dialog after all fields and labels exist.
        AppUtils.applyFontToViews(dialogDateView as ViewGroup)
    }

}
