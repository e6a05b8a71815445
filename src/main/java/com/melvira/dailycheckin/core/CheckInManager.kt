/*
 * Records the day's check-in or check-out into RecordsDb, and lets a chosen day be overwritten by
 * hand. checkIn loads settings and reads or creates today's DayRecord. It measures the distance to
 * the active location through LocationTracker, then writes back a copy that changes only the half
 * being punched, so the other half is kept. After each write the ReminderEngine record is
 * invalidated, and checkIn also clears the snooze for the same kind.
 */
package com.melvira.dailycheckin.core

import android.content.Context
import com.melvira.dailycheckin.data.DayRecord
import com.melvira.dailycheckin.data.RecordsDb
import com.melvira.dailycheckin.data.SettingsStore
import java.util.Calendar

object CheckInManager {

    /**
     * Ok holds the stored time text, the forced mark and the distance, which is null when
     * check-out has none; Failure holds a code, a user message and, only for OUT_OF_RANGE, the
     * distance.
     */
    sealed class Result {
        data class Ok(val time: String, val forced: Boolean, val distance: Float?) : Result()
        data class Failure(val code: String, val message: String, val distance: Float? = null) : Result()
    }

    fun checkIn(context: Context, kind: String, force: Boolean = false): Result {
        val settings = SettingsStore.load(context)
        val target = settings.activeLocation
        val now = Calendar.getInstance()
        val key = TimeUtils.dateKey(now)
        val record = RecordsDb.get(context, key)
            ?: DayRecord(key)

        // Only kind "in" is validated; any other kind falls into the check-out branch, which never
        // fails.
        if (kind == "in" && target == null) {
            return Result.Failure("NO_LOCATION_SET", "请先在设置中添加打卡地点")
        }

        if (kind == "in") {
            // A null distance means no usable fix yet: a single update is requested and the call
            // fails so the caller can retry later.
            val dist = LocationTracker.distanceTo(target)
                ?: run {
                    LocationTracker.requestSingle(context)
                    return Result.Failure("LOCATION_STALE", "还没拿到当前位置，请稍后重试")
                }
            // force only lifts the radius limit; with radius 200 and distance 350 the call fails
            // without force, and with force the row is stored as forced.
            if (dist > settings.radius && !force) {
                return Result.Failure(
                    "OUT_OF_RANGE",
                    "当前距打卡点 ${GeoUtils.formatDistance(dist)}，超出打卡范围",
                    dist
                )
            }
            // Marked forced only outside the radius, as a check-out is; a forced overwrite inside it
            // stays normal.
            val forced = dist > settings.radius
            val updated = record.copy(
                inTime = TimeUtils.timeText(now),
                inTs = now.timeInMillis,
                inDistance = dist,
                inForce = forced
            )
            RecordsDb.upsert(context, updated)
            ReminderEngine.invalidateRecord()
            ReminderEngine.clearSnooze("in")
            return Result.Ok(updated.inTime ?: "", forced, dist)
        } else {
            // With no target or no distance, check-out is still stored, unforced, with a null
            // distance.
            val dist = LocationTracker.distanceTo(target, true)
            val forced = dist != null && target != null && dist > settings.radius
            val updated = record.copy(
                outTime = TimeUtils.timeText(now),
                outTs = now.timeInMillis,
                outDistance = dist,
                outForce = forced
            )
            RecordsDb.upsert(context, updated)
            ReminderEngine.invalidateRecord()
            ReminderEngine.clearSnooze("out")
            return Result.Ok(updated.outTime ?: "", forced, dist)
        }
    }

    /**
     * 补卡：直接覆盖某天的内容。
     */
    fun overwrite(context: Context, dateKey: String, inTime: String?, outTime: String?): Boolean {
        val record = RecordsDb.get(context, dateKey) ?: DayRecord(dateKey)
        // Two empty or null times remove the day's row instead of storing an empty one.
        if (inTime.isNullOrEmpty() && outTime.isNullOrEmpty()) {
            RecordsDb.delete(context, dateKey)
            ReminderEngine.invalidateRecord()
            return true
        }
        // Manual entries drop the distance and forced marks. A null or empty time stores 0 millis.
        val updated = record.copy(
            inTime = inTime?.takeIf { it.isNotEmpty() },
            inTs = inTime?.takeIf { it.isNotEmpty() }?.let { timestampOf(dateKey, it) } ?: 0L,
            inDistance = null,
            inForce = false,
            outTime = outTime?.takeIf { it.isNotEmpty() },
            outTs = outTime?.takeIf { it.isNotEmpty() }?.let { timestampOf(dateKey, it) } ?: 0L,
            outDistance = null,
            outForce = false
        )
        RecordsDb.upsert(context, updated)
        ReminderEngine.invalidateRecord()
        return true
    }

    /**
     * Builds local-time millis for a day key split on '-' into year, month and day, with the month
     * lowered by one for Calendar; clear() zeroes seconds and millis. A missing or non-numeric
     * hour or minute becomes 0, so "9" gives 09:00, but a malformed day key throws.
     */
    private fun timestampOf(dateKey: String, hhmm: String): Long {
        val parts = dateKey.split("-")
        val timeParts = hhmm.split(":")
        val c = Calendar.getInstance()
        c.clear()
        c.set(parts[0].toInt(), parts[1].toInt() - 1, parts[2].toInt(),
            timeParts.getOrNull(0)?.toIntOrNull() ?: 0,
            timeParts.getOrNull(1)?.toIntOrNull() ?: 0)
        return c.timeInMillis
    }
}
