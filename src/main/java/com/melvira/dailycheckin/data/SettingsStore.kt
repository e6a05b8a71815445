/*
 * Persists one Settings object as a JSON string in private SharedPreferences and keeps the last
 * loaded or saved value in a volatile in-memory cache. load returns the cache when set; otherwise
 * it reads, decodes, normalizes and caches. save normalizes first, updates the cache, then writes
 * through apply. invalidate clears the cache so the next load rereads storage, and decode falls
 * back to defaults for missing keys or unparsable text.
 */
package com.melvira.dailycheckin.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Simple JSON persistence for app settings.
 */
object SettingsStore {
    private const val PREF_NAME = "daily_checkin_prefs"
    private const val KEY_SETTINGS = "settings_v1"

    /**
     * Volatile makes a newly set value visible to other threads; load has no lock, so two
     * concurrent first loads may both parse storage.
     */
    @Volatile
    private var cached: Settings? = null

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun load(context: Context): Settings {
        cached?.let { return it }
        val raw = prefs(context).getString(KEY_SETTINGS, null)
        // A missing or empty string yields plain defaults without normalizing; those defaults
        // already lie inside the normalized ranges.
        val parsed = if (raw.isNullOrEmpty()) Settings() else decode(raw).normalized()
        cached = parsed
        return parsed
    }

    /**
     * Returns the stored normalized copy, so a radius of 20 comes back as 50.
     */
    fun save(context: Context, settings: Settings): Settings {
        val normalized = settings.normalized()
        cached = normalized
        // apply writes in the background; because the cache is already updated, a load right after
        // save sees the new value.
        prefs(context).edit().putString(KEY_SETTINGS, encode(normalized)).apply()
        return normalized
    }

    fun invalidate() {
        cached = null
    }

    private fun encode(s: Settings): String {
        val obj = JSONObject()
        obj.put("workStart", s.workStart)
        obj.put("workEnd", s.workEnd)
        obj.put("radius", s.radius)
        obj.put("inIntervalMinutes", s.inIntervalMinutes)
        obj.put("outIntervalMinutes", s.outIntervalMinutes)
        // Sorting makes the same set always encode to the same array order.
        obj.put("workdays", JSONArray(s.workdays.sorted()))
        obj.put("skipHoliday", s.skipHoliday)
        obj.put("vibrate", s.vibrate)
        obj.put("fullScreen", s.fullScreen)
        obj.put("activeLocationId", s.activeLocationId)
        val arr = JSONArray()
        for (loc in s.locations) {
            arr.put(
                JSONObject().apply {
                    put("id", loc.id)
                    put("name", loc.name)
                    put("address", loc.address)
                    put("lat", loc.lat)
                    put("lng", loc.lng)
                },
            )
        }
        obj.put("locations", arr)
        return obj.toString()
    }

    private fun decode(raw: String): Settings {
        return try {
            val obj = JSONObject(raw)
            val workdays = mutableSetOf<Int>()
            val arr = obj.optJSONArray("workdays")
            if (arr != null) {
                for (i in 0 until arr.length()) workdays.add(arr.optInt(i))
            }
            val locations = mutableListOf<LocationPoint>()
            obj.optJSONArray("locations")?.let { locArr ->
                for (i in 0 until locArr.length()) {
                    val item = locArr.optJSONObject(i) ?: continue
                    // Entries lacking either coordinate are dropped; a missing id becomes "loc_"
                    // plus the array index, such as "loc_2".
                    if (!item.has("lat") || !item.has("lng")) continue
                    locations.add(
                        LocationPoint(
                            id = item.optString("id", "loc_$i"),
                            name = item.optString("name", "打卡地点"),
                            address = item.optString("address", ""),
                            lat = item.optDouble("lat", 0.0),
                            lng = item.optDouble("lng", 0.0),
                        ),
                    )
                }
            }
            // Times, radius and day numbers are taken raw here; load normalizes the result
            // afterwards.
            Settings(
                workStart = obj.optString("workStart", "08:00"),
                workEnd = obj.optString("workEnd", "18:00"),
                radius = obj.optInt("radius", 100),
                inIntervalMinutes = Settings.readInterval(obj, "inIntervalMinutes"),
                outIntervalMinutes = Settings.readInterval(obj, "outIntervalMinutes"),
                workdays = if (workdays.isEmpty()) setOf(1, 2, 3, 4, 5) else workdays,
                skipHoliday = obj.optBoolean("skipHoliday", true),
                vibrate = obj.optBoolean("vibrate", true),
                fullScreen = obj.optBoolean("fullScreen", true),
                locations = locations,
                activeLocationId = obj.optString("activeLocationId", ""),
            )
        } catch (_: Exception) {
            // Any parse failure discards every stored value and returns defaults.
            Settings()
        }
    }
}
