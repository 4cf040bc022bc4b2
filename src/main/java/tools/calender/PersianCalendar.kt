package tools.calender

import java.util.Calendar

/**
 * A Persian (Jalali) date, today unless set, with the Persian names of its weekday and months.
 * setPersianDate takes a 0-based month; persianMonthName takes a 1-based one.
 */
class PersianCalendar {
    private val date = CalendarDate()

    init {
        val c = Calendar.getInstance()
        date.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
    }

    fun setPersianDate(year: Int, month0: Int, day: Int) {
        val g = CalendarDate()
        g.setPersianDate(year, month0 + 1, day)
        date.setGregorianDate(g.year(), g.month(), g.day())
    }

    fun persianWeekDayName(): String {
        val g = CalendarDate()
        g.setPersianDate(date.year(), date.month(), date.day())
        val c = Calendar.getInstance()
        c.clear()
        c.set(g.year(), g.month() - 1, g.day())
        // Calendar.SUNDAY is 1 and Calendar.SATURDAY is 7; the Persian week starts on Saturday.
        return weekDays[c.get(Calendar.DAY_OF_WEEK) % 7]
    }

    fun persianMonthName(month: Int): String = months[(month - 1 + 12) % 12]

    companion object {
        private val weekDays = arrayOf(
            "شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه"
        )
        private val months = arrayOf(
            "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
        )
    }
}
