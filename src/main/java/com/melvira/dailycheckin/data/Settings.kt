/*
 * Holds the user's work hours, check radius, per-kind reminder intervals, workday numbers, toggles
 * and saved locations, with clamping so stored values stay in range. normalized() clamps every
 * field at once, intervalFor() clamps one interval on read, and readInterval() maps an older
 * single interval key onto the per-kind ones.
 */
package com.melvira.dailycheckin.data

import org.json.JSONObject

data class Settings(
    val workStart: String = "08:00",
    val workEnd: String = "18:00",
    val radius: Int = 100,
    val inIntervalMinutes: Int = DEFAULT_INTERVAL_MINUTES,
    val outIntervalMinutes: Int = DEFAULT_INTERVAL_MINUTES,
    val workdays: Set<Int> = setOf(1, 2, 3, 4, 5),
    val skipHoliday: Boolean = true,
    val vibrate: Boolean = true,
    val fullScreen: Boolean = true,
    val locations: List<LocationPoint> = emptyList(),
    val activeLocationId: String = ""
) {
    /**
     * Falls back to the first location when no id matches, for example an empty id; null only when
     * the list is empty.
     */
    val activeLocation: LocationPoint?
        get() = locations.firstOrNull { it.id == activeLocationId } ?: locations.firstOrNull()

    /**
     * Any kind other than KIND_OUT, including unknown strings, reads the in interval.
     */
    fun intervalFor(kind: String): Int {
        val raw = if (kind == KIND_OUT) outIntervalMinutes else inIntervalMinutes
        return raw.coerceIn(1, 10)
    }

    fun normalized(): Settings {
        val days = workdays.filter { it in 0..6 }.toSet().ifEmpty { setOf(1, 2, 3, 4, 5) }
        val locs = locations.take(5)
        // Keeps the active id only if that location survives the five-item cut; otherwise picks
        // the first kept location, or "" when none remain.
        val active = if (locs.any { it.id == activeLocationId }) activeLocationId else locs.firstOrNull()?.id ?: ""
        return copy(
            workStart = validTime(workStart) ?: "08:00",
            workEnd = validTime(workEnd) ?: "18:00",
            radius = radius.coerceIn(50, 1000),
            inIntervalMinutes = inIntervalMinutes.coerceIn(1, 10),
            outIntervalMinutes = outIntervalMinutes.coerceIn(1, 10),
            workdays = days,
            locations = locs,
            activeLocationId = active,
        )
    }

    companion object {
        const val KIND_IN = "in"
        const val KIND_OUT = "out"
        const val DEFAULT_INTERVAL_MINUTES = 5
        private const val LEGACY_DEFAULT_INTERVAL = 3

        private val TIME_REGEX = Regex("""^(\d{1,2}):(\d{2})$""")

        /**
         * Accepts one or two hour digits and pads, so "8:05" becomes "08:05", while "24:00" or
         * "8:5" yields null.
         */
        fun validTime(value: String?): String? {
            val m = TIME_REGEX.find(value ?: return null) ?: return null
            val h = m.groupValues[1].toIntOrNull() ?: return null
            val mi = m.groupValues[2].toIntOrNull() ?: return null
            if (h > 23 || mi > 59) return null
            return h.toString().padStart(2, '0') + ":" + mi.toString().padStart(2, '0')
        }

        /**
         * Without the per-kind key, reads the shared older key; its old default 3 is treated as
         * unset, so a stored 3 becomes 5 but a stored 7 stays 7.
         */
        fun readInterval(root: JSONObject, key: String): Int {
            return if (root.has(key)) {
                root.optInt(key, DEFAULT_INTERVAL_MINUTES)
            } else {
                val legacy = root.optInt("intervalMinutes", LEGACY_DEFAULT_INTERVAL)
                if (legacy == LEGACY_DEFAULT_INTERVAL) DEFAULT_INTERVAL_MINUTES else legacy
            }
        }
    }
}
