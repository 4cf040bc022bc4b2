package tools.calender

import saman.zamani.persiandate.PersianDate

/**
 * One day converted between the Persian (Jalali) and the Gregorian calendar. Set it in one
 * calendar and read year(), month() and day() in the other: after setPersianDate they give the
 * Gregorian date, after setGregorianDate (or set) the Persian date. Months are 1-based, except in
 * set, which takes a 0-based month as java.util.Calendar does.
 */
class CalendarDate {
    private var y = 0
    private var m = 0
    private var d = 0

    fun setPersianDate(year: Int, month: Int, day: Int) {
        val g = PersianDate().toGregorian(year, month, day)
        y = g[0]; m = g[1]; d = g[2]
    }

    fun setGregorianDate(year: Int, month: Int, day: Int) {
        val p = PersianDate().setGrgDay(1).setGrgYear(year).setGrgMonth(month).setGrgDay(day)
        y = p.getShYear(); m = p.getShMonth(); d = p.getShDay()
    }

    fun set(year: Int, month0: Int, day: Int) {
        setGregorianDate(year, month0 + 1, day)
    }

    fun year(): Int = y
    fun month(): Int = m
    fun day(): Int = d
}
