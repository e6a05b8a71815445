/*
 * Checks the rules that need no screen. These are Holiday.resolve's choice between holiday,
 * make-up day and weekday rule, and Settings.normalized's bounds. They also cover how Settings
 * reads intervals from JSON and the text forms TimeUtils and GeoUtils produce. Each assertion is a
 * worked input and output pair.
 */
package com.melvira.dailycheckin

import com.melvira.dailycheckin.core.GeoUtils
import com.melvira.dailycheckin.core.Holiday
import com.melvira.dailycheckin.core.TimeUtils
import com.melvira.dailycheckin.data.LocationPoint
import com.melvira.dailycheckin.data.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.Calendar

/** The rules the jobs rest on that need no phone: holidays, settings' bounds, time and distance texts. */
class RulesTest {

    @Test
    fun holidaysMakeUpDaysAndTheWeekdayRule() {
        val monToFri = Settings()
        // The weekday index runs from 0 for Sunday to 6 for Saturday. This Saturday is a make-up
        // workday even under the default Monday-to-Friday setting.
        assertEquals(Holiday.Workday(true, "春节调休"), Holiday.resolve("2026-02-14", 6, monToFri))
        assertEquals(Holiday.Workday(false, "国庆节"), Holiday.resolve("2026-10-01", 4, monToFri))
        // When holidays are not skipped, a holiday is a workday but keeps its name.
        assertEquals(Holiday.Workday(true, "国庆节"), Holiday.resolve("2026-10-01", 4, monToFri.copy(skipHoliday = false)))
        assertEquals(Holiday.Workday(false, ""), Holiday.resolve("2026-03-07", 6, monToFri))
        // Adding Saturday (6) to the workdays makes an ordinary Saturday due.
        assertEquals(Holiday.Workday(true, ""), Holiday.resolve("2026-03-07", 6, monToFri.copy(workdays = setOf(6))))
        assertEquals("春节", Holiday.holidayName("2025-02-04"))
        assertEquals(listOf(2025, 2026, 2027), Holiday.coveredYears)
        assertFalse(Holiday.isYearCovered(2028))
        // 2028 is outside the covered years, so a Monday falls back to the plain weekday rule with
        // no holiday name.
        assertEquals(Holiday.Workday(true, ""), Holiday.resolve("2028-01-03", 1))
    }

    @Test
    fun settingsAreNormalisedIntoTheirBounds() {
        val places = (1..7).map { LocationPoint("p$it", "地点$it", "", 22.5, 114.0) }
        // Here 25:00 gives 08:00 and 8:05 is padded to 08:05. The radius of 20 is raised to 50 and
        // an in-interval of 0 becomes 1. An out-interval of 20 drops to 10. With both workdays out
        // of range, the default set is used. Only the first five places are kept, and the dropped
        // active p7 falls back to p1.
        val s = Settings(workStart = "25:00", workEnd = "8:05", radius = 20, inIntervalMinutes = 0, outIntervalMinutes = 20,
            workdays = setOf(7, -1), locations = places, activeLocationId = "p7").normalized()
        assertEquals(Settings(workStart = "08:00", workEnd = "08:05", radius = 50, inIntervalMinutes = 1, outIntervalMinutes = 10,
            locations = places.take(5), activeLocationId = "p1"), s)
        // 1000 m is the radius ceiling.
        assertEquals(1000, Settings(radius = 5000).normalized().radius)
        assertEquals("p3", Settings(locations = places, activeLocationId = "p3").normalized().activeLocationId)
        // activeLocation falls back to the first place for an unknown id, even without
        // normalized().
        assertEquals(places[0], Settings(locations = places, activeLocationId = "gone").activeLocation)
        // intervalFor applies the same 10-minute ceiling to a stored 30.
        assertEquals(10, Settings(outIntervalMinutes = 30).intervalFor("out"))

        // A valid time needs two-digit hours from 00 to 23 and two-digit minutes.
        assertEquals("23:59", Settings.validTime("23:59"))
        assertNull(Settings.validTime("24:00"))
        assertNull(Settings.validTime("8:5"))
        assertNull(Settings.validTime(null))

        // The specific key wins. For the clock-in interval only, the older intervalMinutes key is
        // read next. The clock-out interval ignores intervalMinutes and defaults to 5.
        assertEquals(2, Settings.readInterval(JSONObject("""{"inIntervalMinutes":2,"intervalMinutes":7}"""), "inIntervalMinutes"))
        assertEquals(7, Settings.readInterval(JSONObject("""{"intervalMinutes":7}"""), "inIntervalMinutes"))
        assertEquals(5, Settings.readInterval(JSONObject("""{"intervalMinutes":3}"""), "outIntervalMinutes"))
        assertEquals(5, Settings.readInterval(JSONObject("{}"), "outIntervalMinutes"))
    }

    @Test
    fun timeAndDistanceTexts() {
        // clear() zeroes every field first, so the time is exactly Monday, 5 January 2026,
        // 13:45:30.
        val cal = Calendar.getInstance().apply { clear(); set(2026, Calendar.JANUARY, 5, 13, 45, 30) }
        assertEquals("2026-01-05", TimeUtils.dateKey(cal))
        assertEquals("2026-01", TimeUtils.monthKey(cal))
        assertEquals("13:45:30", TimeUtils.clock(cal))
        assertEquals("1月5日", TimeUtils.dateText(cal))
        // Seconds count as a fraction: 13 × 60 + 45 + 30/60 = 825.5.
        assertEquals(825.5f, TimeUtils.minutesOfDay(cal))
        assertEquals(1, TimeUtils.weekdayIndex(cal))
        // An hour without minutes counts whole hours, so "8" gives 480. A non-numeric hour yields
        // 0.
        assertEquals(510, TimeUtils.toMinutes("08:30"))
        assertEquals(480, TimeUtils.toMinutes("8"))
        assertEquals(0, TimeUtils.toMinutes("x:30"))
        // Indexes wrap modulo 7: -1 is Saturday and 8 is Monday.
        assertEquals("周六", TimeUtils.weekdayName(-1))
        assertEquals("周一", TimeUtils.weekdayName(8))
        // 5,400,000 ms is 90 minutes, or 1 hour 30. Whole hours drop the minutes part, and
        // negative spans show as 0 minutes.
        assertEquals("1 小时 30 分", TimeUtils.durationText(5_400_000))
        assertEquals("2 小时", TimeUtils.durationText(7_200_000))
        assertEquals("0 分钟", TimeUtils.durationText(-60_000))

        // Both figures fit a sphere of radius about 6,371,009 m. There 0.01° of latitude is about
        // 1111.95 m, and half the equator, π·R, is about 20,015,114 m.
        assertEquals(1111.95f, GeoUtils.distanceMeters(22.0, 114.0, 22.01, 114.0), 0.01f)
        assertEquals(0f, GeoUtils.distanceMeters(22.5, 114.0, 22.5, 114.0))
        assertEquals(20015114f, GeoUtils.distanceMeters(0.0, 0.0, 0.0, 180.0), 1f)
        // Null or NaN shows "--". Under 1000 m the value is rounded to whole metres; from 1000 m
        // up it shows kilometres to one decimal.
        assertEquals("--", GeoUtils.formatDistance(null))
        assertEquals("--", GeoUtils.formatDistance(Float.NaN))
        assertEquals("999 米", GeoUtils.formatDistance(999.4f))
        assertEquals("1.2 公里", GeoUtils.formatDistance(1234f))
    }
}
