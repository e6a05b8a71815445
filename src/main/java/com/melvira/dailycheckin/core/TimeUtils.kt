/*
 * Turns Calendar fields into zero-padded date and month keys, clock strings, and Chinese-labelled
 * date, weekday and duration text, and converts "HH:MM" strings or the current time into minutes.
 * Every Calendar-taking function defaults to Calendar.getInstance(), the current moment. Because
 * dateKey and monthKey share the same padded form, a monthKey is always a string prefix of each
 * dateKey in that month.
 */
package com.melvira.dailycheckin.core

import java.util.Calendar

/**
 * 常用时间／日期工具（基于 Calendar 实现）。
 */
object TimeUtils {

    /**
     * Index 0 is Sunday, which matches the 0..6 range weekdayIndex returns.
     */
    private val WEEK_FULL = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")

    /**
     * Adds one leading zero only below 10, e.g. 7 → "07", while 12 stays "12".
     */
    fun pad2(n: Int): String = if (n < 10) "0$n" else "$n"

    /** YYYY-MM-DD */
    fun dateKey(cal: Calendar = Calendar.getInstance()): String {
        val y = cal.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so January (0) becomes "01".
        val m = pad2(cal.get(Calendar.MONTH) + 1)
        val d = pad2(cal.get(Calendar.DAY_OF_MONTH))
        return "$y-$m-$d"
    }

    /** YYYY-MM */
    fun monthKey(cal: Calendar = Calendar.getInstance()): String {
        val y = cal.get(Calendar.YEAR)
        val m = pad2(cal.get(Calendar.MONTH) + 1)
        return "$y-$m"
    }

    /** HH:MM:SS */
    fun clock(cal: Calendar = Calendar.getInstance()): String {
        val h = pad2(cal.get(Calendar.HOUR_OF_DAY))
        val mi = pad2(cal.get(Calendar.MINUTE))
        val s = pad2(cal.get(Calendar.SECOND))
        return "$h:$mi:$s"
    }

    /** HH:MM */
    fun timeText(cal: Calendar = Calendar.getInstance()): String {
        val h = pad2(cal.get(Calendar.HOUR_OF_DAY))
        val mi = pad2(cal.get(Calendar.MINUTE))
        return "$h:$mi"
    }

    /** M月D日 */
    fun dateText(cal: Calendar = Calendar.getInstance()): String {
        val m = cal.get(Calendar.MONTH) + 1
        val d = cal.get(Calendar.DAY_OF_MONTH)
        return "${m}月${d}日"
    }

    /** "HH:MM" 转为分钟数；小时部分无法解析时返回 0。 */
    fun toMinutes(hhmm: String): Int {
        val parts = hhmm.split(":")
        // A missing or non-numeric hour returns 0 at once, while a missing or bad minute part
        // counts as 0, so "9" → 540 and "9:30" → 570.
        val h = parts.getOrNull(0)?.toIntOrNull() ?: return 0
        val mi = parts.getOrNull(1)?.toIntOrNull() ?: 0
        return h * 60 + mi
    }

    /**
     * Seconds become a fraction of a minute, e.g. 13:30:30 → 780 + 30 + 0.5 = 810.5.
     */
    fun minutesOfDay(cal: Calendar = Calendar.getInstance()): Float {
        return cal.get(Calendar.HOUR_OF_DAY) * 60f +
            cal.get(Calendar.MINUTE) +
            cal.get(Calendar.SECOND) / 60f
    }

    /** 0..6  (0=周日) */
    fun weekdayIndex(cal: Calendar = Calendar.getInstance()): Int =
        cal.get(Calendar.DAY_OF_WEEK) - 1

    /**
     * The double modulo wraps any integer into 0..6, so -1 → "周六" and 8 → "周一".
     */
    fun weekdayName(index: Int): String = WEEK_FULL[((index % 7) + 7) % 7]

    fun durationText(ms: Long): String {
        // Truncates to whole minutes and clamps negatives to 0, e.g. 5400000 ms → 90 → "1 小时 30
        // 分", and 3600000 → "1 小时".
        val totalMin = maxOf((ms / 60000).toInt(), 0)
        if (totalMin < 60) return "$totalMin 分钟"
        val h = totalMin / 60
        val m = totalMin % 60
        return if (m == 0) "$h 小时" else "$h 小时 $m 分"
    }
}
