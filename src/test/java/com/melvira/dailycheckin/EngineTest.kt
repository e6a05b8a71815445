/*
 * Checks the reminder rules and stored data directly, without screens. It covers which kind
 * ReminderEngine rings and when, and how snoozing and the cached day record change that. It also
 * covers the snapshot texts, how SettingsStore repairs bad JSON, and how RecordsDb orders a month
 * and CheckInManager overwrites a day.
 */
package com.melvira.dailycheckin

import com.melvira.dailycheckin.core.CheckInManager
import com.melvira.dailycheckin.core.LocationTracker
import com.melvira.dailycheckin.core.ReminderEngine
import com.melvira.dailycheckin.core.TimeUtils
import com.melvira.dailycheckin.data.DayRecord
import com.melvira.dailycheckin.data.RecordsDb
import com.melvira.dailycheckin.data.Settings
import com.melvira.dailycheckin.data.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

/** The rules behind the reminders and the records: the engine, stored settings, overwrites, month order. */
class EngineTest : AppTest() {
    /**
     * Every weekday, with no holiday skip and different in and out intervals (2 and 7), so each
     * snooze result shows which kind it used.
     */
    private val everyDay = Settings(workStart = "09:00", workEnd = "18:00", workdays = (0..6).toSet(), skipHoliday = false,
        inIntervalMinutes = 2, outIntervalMinutes = 7, locations = listOf(office))

    private fun at(hour: Int) = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0) }

    private fun stored(json: String): Settings {
        // Writes raw JSON where the test expects SettingsStore to read it, commits synchronously,
        // and drops the cache so load decodes it anew.
        app.getSharedPreferences("daily_checkin_prefs", 0).edit().putString("settings_v1", json).commit()
        SettingsStore.invalidate()
        return SettingsStore.load(app)
    }

    @Test
    fun theEngineRingsInInsideTheRadiusAfterStartAndOutAfterEnd() {
        // With no location known, nothing rings, even during work hours.
        assertNull(ReminderEngine.eligibleKind(app, everyDay, at(10)))
        grantLocation()
        fixAt(office.lat + 0.01, office.lng)
        LocationTracker.requestSingle(app)
        // 0.01° north is about 1.1 km, outside the default 100 m radius. At 10:00 no "in" reminder
        // is due, yet "out" still rings at 19:00 from there.
        assertNull(ReminderEngine.eligibleKind(app, everyDay, at(10)))
        assertEquals("out", ReminderEngine.eligibleKind(app, everyDay, at(19)))
        fixAt(office.lat, office.lng)
        LocationTracker.requestSingle(app)
        assertNull(ReminderEngine.eligibleKind(app, everyDay, at(8)))
        assertEquals("in", ReminderEngine.eligibleKind(app, everyDay, at(10)))
        val nationalDay = Calendar.getInstance().apply { set(2026, Calendar.OCTOBER, 1, 10, 0) }
        assertNull(ReminderEngine.eligibleKind(app, everyDay.copy(skipHoliday = true), nationalDay))

        // Nothing is ringing, so snooze uses the in interval and returns 2. It silences only "in",
        // and "out" still rings at 19:00.
        assertEquals(2, ReminderEngine.snooze(everyDay))
        assertNull(ReminderEngine.eligibleKind(app, everyDay, at(10)))
        assertEquals("out", ReminderEngine.eligibleKind(app, everyDay, at(19)))
        ReminderEngine.startRing("out")
        // With "out" ringing, the out interval of 7 applies, and the time left lies between 6 and
        // 7 minutes.
        assertEquals(7, ReminderEngine.snooze(everyDay))
        assertTrue(ReminderEngine.snoozeLeftMs("out") in 6 * 60_000L..7 * 60_000L)
        assertNull(ReminderEngine.eligibleKind(app, everyDay, at(19)))

        RecordsDb.upsert(app, DayRecord(TimeUtils.dateKey(), inTime = "09:00"))
        ReminderEngine.clearSnooze("in")
        // The engine caches today's record. The check-in written to RecordsDb changes nothing
        // until invalidateRecord, after which "in" is no longer due.
        assertEquals("in", ReminderEngine.eligibleKind(app, everyDay, at(10)))
        ReminderEngine.invalidateRecord()
        assertNull(ReminderEngine.eligibleKind(app, everyDay, at(10)))
    }

    @Test
    fun theSnapshotDescribesTheRingAndTheRange() {
        // Radius 200 here, so the range texts can be traced. 0.003° north reads 334 m, which is
        // 134 m short of the radius, with progress 0.
        settings(everyDay.copy(radius = 200))
        assertEquals("等待定位", ReminderEngine.snapshot(app).rangeText)
        LocationTracker.requestSingle(app)
        assertEquals("未授权位置权限", ReminderEngine.snapshot(app).rangeText)
        grantLocation()
        fixAt(office.lat + 0.003, office.lng)
        LocationTracker.requestSingle(app)
        val far = ReminderEngine.snapshot(app)
        assertEquals("还差 134 米 进入范围", far.rangeText)
        assertEquals(0, far.rangeProgress)
        assertEquals("上班打卡提醒", far.reminderKindText)
        assertEquals("稍后打卡（2 分钟后再提醒）", far.reminderSnoozeText)
        assertEquals("公司 · 334 米", far.reminderMeta)

        fixAt(office.lat + 0.0005, office.lng)
        LocationTracker.requestSingle(app)
        ReminderEngine.startRing("out")
        ReminderEngine.pulse()
        val near = ReminderEngine.snapshot(app)
        // 0.0005° north is 56 m, and the expected 72 is (200 − 56) / 200 as a percent. startRing
        // followed by one pulse counts as two reminders.
        assertEquals(72, near.rangeProgress)
        assertEquals("下班打卡提醒", near.reminderKindText)
        assertEquals("稍后打卡（7 分钟后再提醒）", near.reminderSnoozeText)
        assertEquals("本次已提醒 2 次 · 不打卡会持续提醒", near.reminderCountText)
        assertTrue(near.reminderMeta.startsWith("下班时间 18:00 已过 "))
        settings(Settings())
        assertEquals("未设置打卡地点", ReminderEngine.snapshot(app).rangeText)
    }

    @Test
    fun storedSettingsAreDecodedLeniently() {
        assertEquals(Settings(), stored("not json"))
        val s = stored("""{"radius":5,"intervalMinutes":7,"workdays":[],"locations":[{"id":"a","name":"甲","lat":22.5},""" +
            """{"id":"b","lat":22.5,"lng":114.1}],"activeLocationId":"a"}""")
        // Repairs asserted here: radius 5 becomes 50, and the single intervalMinutes fills both
        // intervals. Empty workdays become 1 to 5. Location "a", lacking lng, is dropped, "b" gets
        // the default name, and the active id moves to "b".
        assertEquals(50, s.radius)
        assertEquals(7, s.inIntervalMinutes)
        assertEquals(7, s.outIntervalMinutes)
        assertEquals(setOf(1, 2, 3, 4, 5), s.workdays)
        assertEquals(listOf("b"), s.locations.map { it.id })
        assertEquals("打卡地点", s.locations[0].name)
        assertEquals("b", s.activeLocationId)
    }

    @Test
    fun overwritesAndMonthsKeepTheirRules() {
        RecordsDb.upsert(app, DayRecord("2026-03-03", inTime = "09:00", inDistance = 300f, inForce = true))
        RecordsDb.upsert(app, DayRecord("2026-03-01", outTime = "18:00"))
        RecordsDb.upsert(app, DayRecord("2026-04-01", outTime = "18:00"))
        RecordsDb.upsert(app, DayRecord("2026-03-02", inTime = "09:00"))
        // month returns only that month's days, in date order, whatever order they were inserted
        // in.
        assertEquals(listOf("2026-03-01", "2026-03-02", "2026-03-03"), RecordsDb.month(app, "2026-03").keys.toList())

        CheckInManager.overwrite(app, "2026-03-03", "08:30", null)
        val mended = RecordsDb.get(app, "2026-03-03")!!
        // Overwriting with a time replaces inTime, clears the old distance and field-work flag,
        // and sets inTs to that local date at 08:30.
        assertEquals(DayRecord("2026-03-03", inTime = "08:30", inTs = mended.inTs), mended)
        assertEquals(Calendar.getInstance().apply { clear(); set(2026, Calendar.MARCH, 3, 8, 30) }.timeInMillis, mended.inTs)
        // With both times empty, nothing is left for the day, so the record is deleted.
        CheckInManager.overwrite(app, "2026-03-03", "", null)
        assertNull(RecordsDb.get(app, "2026-03-03"))
    }
}
