/*
 * Decides when a check-in or check-out reminder should ring and turns the current state into
 * display-ready text. Ring state lives in volatile fields: startRing sets it, pulse advances it,
 * and stopRing or snooze resets it. An empty ringKind means silent. snooze stores a per-kind
 * deadline in snoozeUntil; canRing reads it, so eligibleKind skips that kind until the deadline
 * passes. eligibleKind and snapshot both read today's record through the per-date cache in
 * todayRecord, so invalidateRecord must follow any change to that record for either to see it.
 */
package com.melvira.dailycheckin.core

import android.content.Context
import com.melvira.dailycheckin.data.DayRecord
import com.melvira.dailycheckin.data.RecordsDb
import com.melvira.dailycheckin.data.Settings
import com.melvira.dailycheckin.data.SettingsStore
import java.util.Calendar

/**
 * 提醒引擎：决定"该不该响"，以及把当前状态整理成界面要展示的数字与文字。
 *
 * 判定逻辑：上班到点且在打卡范围内就提醒，下班到点就提醒；
 * 一天只有「上班打卡」和「下班打卡」两个节点，打过了就不再响。
 */
object ReminderEngine {

    /** 提醒节拍间隔（毫秒）。 */
    const val PULSE_MS = 3_000L

    /** 响铃状态：类型（空串表示未在响）、节拍次数、开始时间与最近一次节拍时间。 */
    @Volatile var lastPulseAt = 0L; private set
    /**
     * Starts at 1 in startRing, because the start itself counts as the first pulse, and is reset
     * to 0 by stopRing.
     */
    @Volatile var pulses = 0; private set
    @Volatile var ringSince = 0L; private set
    @Volatile var ringKind = ""; private set

    /** 各类型（上班 in / 下班 out）的再响屏蔽截止时间。 */
    private val snoozeUntil = HashMap<String, Long>()

    /**
     * Ringing depends only on ringKind being non-empty; pulses and timestamps are not consulted.
     */
    fun isRinging() = ringKind.isNotEmpty()

    /**
     * 今日打卡记录的内存缓存：日期变化时才从数据库重新读取，
     * invalidateRecord 清空缓存。
     */
    private var cachedDate = ""
    private var cachedRecord = DayRecord("")

    /**
     * Reloads from RecordsDb only when the date key differs from the cached one. A missing row
     * yields a fresh DayRecord for that key, so callers never receive null.
     */
    fun todayRecord(context: Context): DayRecord {
        val key = TimeUtils.dateKey()
        if (key != cachedDate) {
            cachedDate = key
            cachedRecord = RecordsDb.get(context, key) ?: DayRecord(key)
        }
        return cachedRecord
    }

    /**
     * Call after writing today's record; otherwise todayRecord keeps returning the copy cached for
     * the current date.
     */
    fun invalidateRecord() {
        cachedDate = ""
        cachedRecord = DayRecord("")
    }

    /**
     * Overwrites any ring already in progress, restarting the count at 1 and stamping both times
     * with the same instant.
     */
    fun startRing(kind: String) {
        ringKind = kind
        pulses = 1
        ringSince = System.currentTimeMillis()
        lastPulseAt = ringSince
    }

    /** 响铃中累加一次节拍。 */
    fun pulse() {
        // Pulses outside a ring are ignored, so the count cannot grow while silent.
        if (!isRinging()) return
        pulses += 1
        lastPulseAt = System.currentTimeMillis()
    }

    fun stopRing() {
        ringKind = ""; pulses = 0; ringSince = 0L; lastPulseAt = 0L
    }

    /** 清掉该类型（上/下班各自独立）的再响屏蔽。 */
    fun clearSnooze(kind: String) {
        snoozeUntil.remove(kind)
    }

    /**
     * 再响一次：按响铃类型（上班/下班）取各自的间隔 X/Y 分钟，屏蔽到点到再响一次，
     * 并立刻停响。返回本次选用的间隔分钟数。
     */
    fun snooze(settings: Settings): Int {
        // When nothing is ringing, the interval and the snooze deadline fall back to the check-in
        // kind.
        val kind = if (isRinging()) ringKind.ifEmpty { "in" } else "in"
        val minutes = settings.intervalFor(kind)
        // Turns minutes into an absolute deadline in milliseconds: an interval of 10 gives now +
        // 600_000. Multiplying by a Long literal keeps the arithmetic in Long.
        snoozeUntil[kind] = System.currentTimeMillis() + minutes * 60_000L
        // stopRing clears ringKind, so it must run after kind has been read above.
        stopRing()
        return minutes
    }

    /** 剩余屏蔽时长（毫秒），0 表示未在屏蔽中。 */
    fun snoozeLeftMs(kind: String): Long {
        val until = snoozeUntil[kind] ?: return 0L
        // An expired deadline stays in the map but reports 0 here rather than a negative value.
        return (until - System.currentTimeMillis()).coerceAtLeast(0L)
    }

    private fun canRing(kind: String): Boolean {
        // A kind that was never snoozed, or whose entry was cleared, may ring.
        val until = snoozeUntil[kind] ?: return true
        return System.currentTimeMillis() >= until
    }

    /**
     * 当前时刻应该响铃的类型（"in"/"out"）；不该响返回 null。
     */
    fun eligibleKind(
        context: Context,
        settings: Settings,
        now: Calendar = Calendar.getInstance(),
    ): String? {
        val key = TimeUtils.dateKey(now)
        val workday = Holiday.resolve(key, TimeUtils.weekdayIndex(now), settings)
        // Rest days, as resolved by Holiday from the date key, weekday and settings, never ring.
        if (!workday.isWorkday) return null
        val rec = todayRecord(context)
        val minutes = TimeUtils.minutesOfDay(now)
        val start = TimeUtils.toMinutes(settings.workStart)
        val end = TimeUtils.toMinutes(settings.workEnd)
        // Check-in is tested first, so "in" wins when both kinds qualify. It also needs a set
        // target, a known distance within the radius and no active snooze.
        if (!rec.hasIn && minutes >= start) {
            val target = settings.activeLocation
            val dist = LocationTracker.distanceTo(target)
            if (target != null && dist != null && dist <= settings.radius && canRing("in")) return "in"
        }
        // Check-out has no location condition. Once the end time is reached and no snooze is
        // active, it qualifies until a check-out is recorded.
        if (!rec.hasOut && minutes >= end && canRing("out")) return "out"
        return null
    }

    /**
     * Flat bundle of display-ready values for one moment. The reminder fields are filled even when
     * nothing rings, and then use check-in wording.
     */
    data class Snapshot(
    val clock: String,
    val dateText: String,
    val weekdayText: String,
    val isWorkday: Boolean,
    val workdayTag: String,
    val workdayHint: String,
    val inDone: Boolean,
    val inTime: String,
    val inSub: String,
    val inForce: Boolean,
    val outDone: Boolean,
    val outTime: String,
    val outSub: String,
    val outForce: Boolean,
    val locationName: String,
    val locationAddress: String,
    val distanceText: String,
    val rangeText: String,
    val inRange: Boolean,
    val rangeProgress: Int,
    val radiusText: String,
    val intervalText: String,
    val tip: String,
    val workStart: String,
    val workEnd: String,
    val ringing: Boolean,
    val ringKind: String,
    val pulses: Int,
        /** 提醒概览：下班提醒时为已超出的时长，上班提醒时为打卡地点与距离。 */
        val reminderMeta: String,
        /** 提醒概览：提示用户完成打卡的一句话。 */
        val reminderHint: String,
        /** 提醒概览：当前响铃类型标签（上班打卡提醒 / 下班打卡提醒）。 */
        val reminderKindText: String,
        /** 提醒概览：再响一次的间隔说明，按上/下班取 X 或 Y 分钟。 */
        val reminderSnoozeText: String,
        /** 提醒概览：本次已提醒次数。 */
        val reminderCountText: String,
)

    fun snapshot(context: Context): Snapshot {
        val settings = SettingsStore.load(context)
        val now = Calendar.getInstance()
        val key = TimeUtils.dateKey(now)
        val rec = todayRecord(context)
        val workday = Holiday.resolve(key, TimeUtils.weekdayIndex(now), settings)
        val target = settings.activeLocation
        val minutes = TimeUtils.minutesOfDay(now)
        val start = TimeUtils.toMinutes(settings.workStart)
        val end = TimeUtils.toMinutes(settings.workEnd)

        val dist = LocationTracker.distanceTo(target, false)
        val inRange = dist != null && dist <= settings.radius
        /**
         * Progress is 100 at distance 0 and is clamped to 0 at or beyond the radius. An unknown
         * distance also shows 0.
         */
        val rangeProgress = if (dist != null) {
            ((1f - dist / settings.radius) * 100f).toInt().coerceIn(0, 100)
        } else 0

        /**
         * Branch order sets priority: a missing target outranks location status, and status
         * messages outrank the distance result.
         */
        val locStatus = when {
            target == null -> "未设置打卡地点"
            LocationTracker.status == LocationTracker.STATUS_LOCATING -> "正在定位…"
            LocationTracker.status == LocationTracker.STATUS_DENIED -> "未授权位置权限"
            LocationTracker.status == LocationTracker.STATUS_ERROR ->
                LocationTracker.errorMessage.ifEmpty { "定位失败" }
            dist == null -> "等待定位"
            inRange -> "已在打卡范围内"
            else -> "还差 ${GeoUtils.formatDistance(dist - settings.radius)} 进入范围"
        }

        /**
         * A rest day takes precedence over an existing check-in, so a record made on a rest day
         * still shows as rest.
         */
        val inSub = when {
            !workday.isWorkday -> "今天休息"
            rec.hasIn -> if (rec.inForce) "外勤打卡（超出范围）" else "已完成打卡"
            minutes < start -> "将在 ${settings.workStart} 后开始提醒"
            target == null -> "尚未设置打卡地点"
            inRange -> "已到打卡时间且位于范围内"
            else -> "已到打卡时间，等待进入范围"
        }
        val outSub = when {
            !workday.isWorkday -> "今天休息"
            rec.hasOut -> if (rec.outForce) "外勤打卡（超出范围）" else "已完成打卡"
            minutes < end -> "将在 ${settings.workEnd} 后开始提醒"
            else -> "已到下班时间，等待打卡"
        }

        val yearCovered = Holiday.isYearCovered(now.get(Calendar.YEAR))
        val dayType = if (workday.isWorkday) "工作日" else "休息日"
        var workdayHint = if (workday.isWorkday) {
            if (workday.reason.isNotEmpty()) "${workday.reason} · 今天需要打卡" else "今天需要打卡"
        } else {
            (if (workday.reason.isNotEmpty()) "${workday.reason} · " else "") + "今天无需打卡"
        }
        /**
         * Marks the hint when Holiday reports no coverage for the current year.
         */
        if (!yearCovered) workdayHint += "（该年份节假日数据待更新）"

        /**
         * A missing target and location faults are reported before the time-based hints, so they
         * hide the countdown messages.
         */
        val tip = when {
            !workday.isWorkday ->
                (if (workday.reason.isNotEmpty()) "${workday.reason}，" else "") + "今天休息，不会打扰你"
            rec.hasIn && rec.hasOut -> "今日打卡已完成"
            target == null -> "请先到「设置」中添加打卡地点"
            LocationTracker.status == LocationTracker.STATUS_DENIED -> "允许位置权限后才能判断是否在打卡范围"
            LocationTracker.status == LocationTracker.STATUS_ERROR -> "定位失败，请检查手机定位开关后重新定位"
            rec.hasIn && !rec.hasOut ->
                "下班打卡时间 ${settings.workEnd} 后开始提醒"
            minutes < start -> "上班打卡提醒将于 ${settings.workStart} 开始"
            inRange -> "已满足提醒条件，正在提醒你打卡"
            else -> "到达打卡范围后立即开始提醒"
        }

        val outRinging = ringKind == "out"
        val reminderKindText = if (outRinging) "下班打卡提醒" else "上班打卡提醒"

        /**
         * With workEnd 18:00 and now 18:25, overMin is 25 and the duration text receives 1_500_000
         * ms. At exactly 18:00 it reads as just reached.
         */
        val reminderMeta = if (outRinging) {
            val overMin = minutes - end
            val overdue = if (overMin > 0f) TimeUtils.durationText((overMin * 60_000L).toLong()) else "刚刚到点"
            "下班时间 ${settings.workEnd} 已过 $overdue"
        } else {
            val dest = target?.name ?: "打卡地点"
            "$dest · ${if (dist != null) GeoUtils.formatDistance(dist) else "定位中"}"
        }

        val reminderHint = if (outRinging) "今天还没有打下班卡，请完成后再离开" else "你已在打卡范围内，请完成上班打卡"
        /**
         * Uses the same "in" fallback as snooze, so the interval shown matches the one snooze will
         * apply.
         */
        val reminderSnoozeText = "稍后打卡（${settings.intervalFor(ringKind.ifEmpty { "in" })} 分钟后再提醒）"
        /**
         * Reads pulses directly, so the count shows 0 when nothing is ringing.
         */
        val reminderCountText = "本次已提醒 $pulses 次 · 不打卡会持续提醒"

        return Snapshot(
            clock = TimeUtils.clock(now),
            dateText = TimeUtils.dateText(now),
            weekdayText = TimeUtils.weekdayName(TimeUtils.weekdayIndex(now)),
            isWorkday = workday.isWorkday,
            workdayTag = dayType,
            workdayHint = workdayHint,
            inDone = rec.hasIn,
            inTime = rec.inTime ?: "--:--",
            inSub = inSub,
            inForce = rec.inForce,
            outDone = rec.hasOut,
            outTime = rec.outTime ?: "--:--",
            outSub = outSub,
            outForce = rec.outForce,
            locationName = target?.name ?: "未设置打卡地点",
            locationAddress = target?.address.orEmpty(),
            distanceText = GeoUtils.formatDistance(dist),
            rangeText = locStatus,
            inRange = inRange,
            rangeProgress = rangeProgress,
            radiusText = "${settings.radius} 米",
            intervalText = "上班 ${settings.inIntervalMinutes} / 下班 ${settings.outIntervalMinutes} 分钟",
            tip = tip,
            workStart = settings.workStart,
            workEnd = settings.workEnd,
            ringing = isRinging(),
            ringKind = ringKind,
            pulses = pulses,
            reminderMeta = reminderMeta,
            reminderHint = reminderHint,
            reminderKindText = reminderKindText,
            reminderSnoozeText = reminderSnoozeText,
            reminderCountText = reminderCountText,
        )
    }
}
