// Stand-in for PersianDate (com.github.samanzamani:PersianDate), which is not served: a date held
// both in the Solar Hijri (Jalali) and the Gregorian calendar, converted by day counting.
// Leap Jalali years follow the 33-year cycle (year mod 33 in 1, 5, 9, 13, 17, 22, 26, 30), which
// matches the astronomical calendar for the years in use (about 1178 to 1634); Farvardin 1, 1403
// fell on 20 March 2024.
package saman.zamani.persiandate

import java.util.Calendar
import kotlin.math.abs

class PersianDate {
    private var shYear = 0
    private var shMonth = 0
    private var shDay = 0
    private var grgYear = 0
    private var grgMonth = 0
    private var grgDay = 0

    /** Today, in the device's time zone. */
    constructor() {
        val c = Calendar.getInstance()
        setGrgDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }

    // Setting one field keeps the others as they are and updates the other calendar; a day past the
    // month's end carries into the next month there.
    fun setShYear(year: Int): PersianDate = setShDate(year, shMonth, shDay)
    fun setShMonth(month: Int): PersianDate = setShDate(shYear, month, shDay)
    fun setShDay(day: Int): PersianDate = setShDate(shYear, shMonth, day)
    fun setGrgYear(year: Int): PersianDate = setGrgDate(year, grgMonth, grgDay)
    fun setGrgMonth(month: Int): PersianDate = setGrgDate(grgYear, month, grgDay)
    fun setGrgDay(day: Int): PersianDate = setGrgDate(grgYear, grgMonth, day)

    fun getShYear(): Int = shYear
    fun getShMonth(): Int = shMonth
    fun getShDay(): Int = shDay
    fun getGrgDay(): Int = grgDay

    /** Whether the Jalali year is a leap year (Esfand has 30 days). */
    fun isLeap(): Boolean = isJalaliLeap(shYear)

    /** Days in the Jalali month. */
    fun getMonthLength(): Int = when {
        shMonth <= 6 -> 31
        shMonth <= 11 -> 30
        isLeap() -> 30
        else -> 29
    }

    fun addDay(): PersianDate = addDays(1)
    fun addDays(days: Int): PersianDate = setEpochDay(epochDay() + days)
    fun subDay(): PersianDate = subDays(1)
    fun subDays(days: Int): PersianDate = setEpochDay(epochDay() - days)

    /** Whether this date is later than [other]. */
    fun after(other: PersianDate): Boolean = epochDay() > other.epochDay()

    /** Whole days between this date and today, either way. */
    fun getDayUntilToday(): Long = abs(epochDay() - PersianDate().epochDay())

    /** The Gregorian year, month and day of a Jalali date. */
    fun toGregorian(year: Int, month: Int, day: Int): IntArray = gregorianOf(jalaliToEpoch(year, month, day))

    private fun epochDay(): Long = gregorianToEpoch(grgYear, grgMonth, grgDay)

    private fun setShDate(year: Int, month: Int, day: Int): PersianDate {
        shYear = year; shMonth = month; shDay = day
        val g = gregorianOf(jalaliToEpoch(year, month, day))
        grgYear = g[0]; grgMonth = g[1]; grgDay = g[2]
        return this
    }

    private fun setGrgDate(year: Int, month: Int, day: Int): PersianDate {
        grgYear = year; grgMonth = month; grgDay = day
        val j = jalaliOf(gregorianToEpoch(year, month, day))
        shYear = j[0]; shMonth = j[1]; shDay = j[2]
        return this
    }

    private fun setEpochDay(days: Long): PersianDate {
        val g = gregorianOf(days)
        return setGrgDate(g[0], g[1], g[2])
    }

    private companion object {
        // Days are counted from 1 January 1970 (Gregorian).

        fun isGregorianLeap(y: Int) = y % 4 == 0 && (y % 100 != 0 || y % 400 == 0)

        /** Gregorian leap years among the years 0 .. y-1 (differences only are used). */
        fun gregorianLeapsBefore(y: Long) = Math.floorDiv(y + 3, 4) - Math.floorDiv(y + 99, 100) + Math.floorDiv(y + 399, 400)

        fun gregorianYearStart(y: Long): Long = 365 * (y - 1970) + gregorianLeapsBefore(y) - gregorianLeapsBefore(1970)

        private val monthDays = intArrayOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)

        fun gregorianMonthLength(y: Int, m: Int) = if (m == 2 && isGregorianLeap(y)) 29 else monthDays[m - 1]

        fun gregorianToEpoch(year: Int, month: Int, day: Int): Long {
            val y = year + Math.floorDiv(month - 1, 12)
            val m = Math.floorMod(month - 1, 12) + 1
            var days = gregorianYearStart(y.toLong())
            for (k in 1 until m) days += gregorianMonthLength(y, k)
            return days + day - 1
        }

        fun gregorianOf(days: Long): IntArray {
            var y = 1970 + Math.floorDiv(days * 400, 146097L)
            while (gregorianYearStart(y) > days) y--
            while (gregorianYearStart(y + 1) <= days) y++
            var rest = (days - gregorianYearStart(y)).toInt()
            var m = 1
            while (rest >= gregorianMonthLength(y.toInt(), m)) rest -= gregorianMonthLength(y.toInt(), m++)
            return intArrayOf(y.toInt(), m, rest + 1)
        }

        private val leapRemainders = intArrayOf(1, 5, 9, 13, 17, 22, 26, 30)

        fun isJalaliLeap(y: Int) = Math.floorMod(y, 33) in leapRemainders

        /** Jalali leap years among the years 0 .. y-1 (differences only are used). */
        fun jalaliLeapsBefore(y: Long) = 8 * Math.floorDiv(y, 33) + leapRemainders.count { it < Math.floorMod(y, 33) }

        private val nowruz1403 = gregorianToEpoch(2024, 3, 20)

        /** The day of Farvardin 1 of the Jalali year. */
        fun jalaliYearStart(y: Long): Long = nowruz1403 + 365 * (y - 1403) + jalaliLeapsBefore(y) - jalaliLeapsBefore(1403)

        /** Days before the month in a Jalali year: six months of 31 days, then months of 30. */
        fun jalaliDaysBeforeMonth(m: Int) = if (m <= 7) (m - 1) * 31 else 186 + (m - 7) * 30

        fun jalaliToEpoch(year: Int, month: Int, day: Int): Long {
            val y = year + Math.floorDiv(month - 1, 12)
            val m = Math.floorMod(month - 1, 12) + 1
            return jalaliYearStart(y.toLong()) + jalaliDaysBeforeMonth(m) + day - 1
        }

        fun jalaliOf(days: Long): IntArray {
            var y = 1403 + Math.floorDiv((days - nowruz1403) * 33, 12053L)
            while (jalaliYearStart(y) > days) y--
            while (jalaliYearStart(y + 1) <= days) y++
            val dayOfYear = (days - jalaliYearStart(y)).toInt()
            return if (dayOfYear < 186) intArrayOf(y.toInt(), dayOfYear / 31 + 1, dayOfYear % 31 + 1)
            else intArrayOf(y.toInt(), (dayOfYear - 186) / 30 + 7, (dayOfYear - 186) % 30 + 1)
        }
    }
}
