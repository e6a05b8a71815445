/*
 * Decides whether a date needs a check-in from two fixed tables, holiday ranges and makeup
 * workdays. At object init the ranges are expanded day by day into holidayMap, makeups go into
 * makeupMap, and every year touched is gathered into coveredYears. Lookups use the same date key
 * string that TimeUtils.dateKey produces. resolve then ranks a makeup day first, a holiday second
 * when settings skip holidays, and the weekly workday set last.
 */
package com.melvira.dailycheckin.core

import com.melvira.dailycheckin.data.Settings
import java.util.Calendar
import java.util.HashMap
import java.util.TreeSet

/**
 * 节假日与调休查询（中国大陆）。
 *
 * 数据范围：离线硬编码 2025、2026、2027 三年的法定节假日及调休补班，
 *   详见 [RANGES] / [MAKEUP]。不在表内的日期无法识别为节假日或调休，
 *   按周规则处理；表覆盖到的年份见 [coveredYears]。
 */
object Holiday {

    // 法定节假日范围：[起始, 结束, 名称]
    private val RANGES = arrayOf(
        arrayOf("2025-01-01", "2025-01-01", "元旦"),
        arrayOf("2025-01-28", "2025-02-04", "春节"),
        arrayOf("2025-04-04", "2025-04-06", "清明节"),
        arrayOf("2025-05-01", "2025-05-05", "劳动节"),
        arrayOf("2025-05-31", "2025-06-02", "端午节"),
        arrayOf("2025-10-01", "2025-10-08", "国庆·中秋"),
        // 2026 年
        arrayOf("2026-01-01", "2026-01-03", "元旦"),
        arrayOf("2026-02-15", "2026-02-23", "春节"),
        arrayOf("2026-04-04", "2026-04-06", "清明节"),
        arrayOf("2026-05-01", "2026-05-05", "劳动节"),
        arrayOf("2026-06-19", "2026-06-21", "端午节"),
        arrayOf("2026-09-25", "2026-09-27", "中秋节"),
        arrayOf("2026-10-01", "2026-10-07", "国庆节"),
        // 2027 年
        arrayOf("2027-01-01", "2027-01-03", "元旦"),
        arrayOf("2027-02-05", "2027-02-13", "春节"),
        arrayOf("2027-04-03", "2027-04-05", "清明节"),
        arrayOf("2027-05-01", "2027-05-05", "劳动节"),
        arrayOf("2027-06-09", "2027-06-09", "端午节"),
        arrayOf("2027-09-15", "2027-09-15", "中秋节"),
        arrayOf("2027-10-01", "2027-10-07", "国庆节")
    )

    // 调休补班：[日期, 备注]
    private val MAKEUP = arrayOf(
        arrayOf("2025-01-26", "春节调休"),
        arrayOf("2025-02-08", "春节调休"),
        arrayOf("2025-04-27", "劳动节调休"),
        arrayOf("2025-09-28", "国庆节调休"),
        arrayOf("2025-10-11", "国庆节调休"),
        // 2026 年调休补班
        arrayOf("2026-01-04", "元旦调休"),
        arrayOf("2026-02-14", "春节调休"),
        arrayOf("2026-02-28", "春节调休"),
        arrayOf("2026-05-09", "劳动节调休"),
        arrayOf("2026-09-20", "国庆节调休"),
        arrayOf("2026-10-10", "国庆节调休"),
        // 2027 年调休补班
        arrayOf("2027-01-31", "春节调休"),
        arrayOf("2027-02-14", "春节调休"),
        arrayOf("2027-05-08", "劳动节调休"),
        arrayOf("2027-09-26", "国庆节调休"),
        arrayOf("2027-10-09", "国庆节调休")
    )

    // 展开成按日期查的 Map，初始化时算一次
    private val holidayMap: HashMap<String, String> = HashMap()
    /**
     * Both maps are declared above the init block, so they already exist when it fills them;
     * Kotlin runs initializers in declaration order.
     */
    private val makeupMap: HashMap<String, String> = HashMap()
    // 表里实际覆盖到的年份
    val coveredYears: List<Int>

    init {
        // TreeSet keeps the years sorted and unique, so coveredYears comes out ascending with no
        // repeats.
        val years = TreeSet<Int>()
        for (r in RANGES) {
            val st = parseKey(r[0])
            val endKey = r[1]
            val cur = Calendar.getInstance()
            cur.timeInMillis = st
            // 每段最多展开 40 天
            for (i in 0 until 40) {
                val k = TimeUtils.dateKey(cur)
                holidayMap[k] = r[2]
                // Years come from every expanded day, so a range running into a new year counts
                // both years.
                years.add(cur.get(Calendar.YEAR))
                if (k == endKey) break
                cur.add(Calendar.DAY_OF_MONTH, 1)
            }
        }
        for (m in MAKEUP) {
            makeupMap[m[0]] = m[1]
            // A makeup year is read from the first four characters of its key.
            years.add(m[0].substring(0, 4).toInt())
        }
        coveredYears = years.toList()
    }

    /**
     * Returns local midnight of the key's day, with the month lowered by one for Calendar.
     */
    private fun parseKey(key: String): Long {
        val parts = key.split("-")
        return Calendar.getInstance().apply {
            clear()
            set(parts[0].toInt(), parts[1].toInt() - 1, parts[2].toInt())
        }.timeInMillis
    }

    fun holidayName(dateKey: String): String = holidayMap[dateKey] ?: ""

    fun makeupName(dateKey: String): String = makeupMap[dateKey] ?: ""

    /** 标准 Calendar.YEAR 值（4位） */
    fun isYearCovered(year: Int): Boolean = coveredYears.contains(year)

    data class Workday(val isWorkday: Boolean, val reason: String)

    // 判断某天是否需要打卡。优先级：调休补班 > 法定节假日(skipHoliday) > 周规则
    fun resolve(dateKey: String, weekday: Int, settings: Settings): Workday {
        // A makeup day is a workday whatever the weekday or skipHoliday.
        val makeup = makeupName(dateKey)
        if (makeup.isNotEmpty()) return Workday(true, makeup)

        val holiday = holidayName(dateKey)
        val normal = settings.workdays.contains(weekday)

        // With skipHoliday off a holiday does not cancel work: the weekday rule decides, but the
        // reason still names the holiday.
        if (holiday.isNotEmpty() && settings.skipHoliday) {
            return Workday(false, holiday)
        }
        return Workday(normal, holiday)
    }

    /**
     * Uses a default-constructed Settings for the workday set and the skipHoliday flag.
     */
    fun resolve(dateKey: String, weekday: Int): Workday = resolve(dateKey, weekday, Settings())
}
