/*
 * Runs the reminder chain under Robolectric. The @Before makes a reminder due at every moment
 * while the fix sits exactly on the only place. The tests start ReminderService, step the main
 * looper by ReminderEngine.PULSE_MS to count repeats, fire the notification's action intents, and
 * drive ReminderActivity and MainActivity's in-app bar. The notification with ID_REMINDER is read
 * back through the shadow NotificationManager, and its title carries the ring kind and the repeat
 * count. ReminderEngine holds the ring, its kind and the snooze as shared state, so a test starts
 * a ring with startRing before opening a screen that shows it.
 */
package com.melvira.dailycheckin

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import com.melvira.dailycheckin.core.Notifier
import com.melvira.dailycheckin.core.ReminderEngine
import com.melvira.dailycheckin.core.ReminderService
import com.melvira.dailycheckin.core.TimeUtils
import com.melvira.dailycheckin.data.DayRecord
import com.melvira.dailycheckin.data.RecordsDb
import com.melvira.dailycheckin.data.Settings
import com.melvira.dailycheckin.ui.MainActivity
import com.melvira.dailycheckin.ui.ReminderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** JOBS J5-J8: the guard service, the reminder screen, the notification's actions, the in-app bar. */
class ReminderTest : AppTest() {
    /**
     * These are getters, so each read queries the shadow manager afresh. Once the reminder is
     * cancelled, reminder reads null.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val reminder: Notification? get() = notifications.getNotification(Notifier.ID_REMINDER)
    private val title get() = reminder?.extras?.getString(Notification.EXTRA_TITLE)

    /** Due at any time of any day: work starts and ends at 00:00 every day, at the office. */
    @Before
    fun dueNow() {
        settings(Settings(workStart = "00:00", workEnd = "00:00", workdays = (0..6).toSet(), skipHoliday = false,
            locations = listOf(office)))
        grantLocation()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Because the fix is exactly at the office, the in-app bar reports a distance of 0 m.
        fixAt(office.lat, office.lng)
    }

    /**
     * Only create() runs, with no start command. The idle afterwards lets the service's first
     * posted work run, so a ring is already up on return.
     */
    private fun startService(): ReminderService =
        Robolectric.buildService(ReminderService::class.java).create().get().also { idle() }

    @Test
    fun theGuardRingsInThenOutUntilCheckedAndPopsTheScreenWithOverlay() {
        ShadowSettings.setCanDrawOverlays(true)
        val service = startService()
        // Creating the service registers it as the instance, puts it in the foreground under
        // ID_SERVICE, and rings for clock-in once.
        assertEquals(service, ReminderService.getInstance())
        assertEquals(Notifier.ID_SERVICE, shadowOf(service).lastForegroundNotificationId)
        assertEquals("in", ReminderEngine.ringKind)
        assertEquals("上班打卡提醒 · 已提醒 1 次", title)
        // Overlays are allowed here, so the service also opens the reminder screen, passing the
        // kind in EXTRA_KIND.
        val popped = shadowOf(app).nextStartedActivity
        assertEquals(ReminderActivity::class.java.name, popped.component!!.className)
        assertEquals("in", popped.getStringExtra(ReminderActivity.EXTRA_KIND))
        // One pulse later the same ring repeats, and the count in the title goes from 1 to 2.
        idle(ReminderEngine.PULSE_MS)
        assertEquals("上班打卡提醒 · 已提醒 2 次", title)

        // Action 1 is the check-in. Its PendingIntent's saved intent is replayed into
        // MainActivity, which records today's clock-in and shows it.
        val checkIn = shadowOf(reminder!!.actions[1].actionIntent).savedIntent
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(checkIn)).setup()
        val home = controller.get()
        idle()
        assertEquals(RecordsDb.get(app, TimeUtils.dateKey())!!.inTime, home.text(R.id.inTimeText))
        RecordsDb.delete(app, TimeUtils.dateKey())
        // With the record deleted, the same intent arrives again through newIntent and checks in
        // again. This covers a home screen that is already open.
        controller.newIntent(Intent(checkIn))
        idle()
        assertEquals(RecordsDb.get(app, TimeUtils.dateKey())!!.inTime, home.text(R.id.inTimeText))
        // Once a clock-in exists, the next pulse switches the ring to clock-out and the count
        // restarts at 1.
        idle(ReminderEngine.PULSE_MS)
        assertEquals("out", ReminderEngine.ringKind)
        assertEquals("下班打卡提醒 · 已提醒 1 次", title)

        RecordsDb.upsert(app, RecordsDb.get(app, TimeUtils.dateKey())!!.copy(outTime = "18:00"))
        // The record was written straight to the database, so the engine is told it changed; the
        // next pulse then sees both punches and clears the reminder.
        ReminderEngine.invalidateRecord()
        idle(ReminderEngine.PULSE_MS)
        assertNull(reminder)
        shadowOf(app).clearNextStartedActivities()
        // startTest posts a test notice and, with overlays allowed, opens the reminder screen.
        // That screen stays open until a pulse plus one second has passed and the notice is gone.
        service.startTest()
        assertEquals("测试提醒 · 提醒链路正常", title)
        val test = Robolectric.buildActivity(ReminderActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        idle()
        assertFalse(test.isFinishing)
        idle(ReminderEngine.PULSE_MS + 1000)
        assertNull(reminder)
        assertTrue(test.isFinishing)
        ShadowSettings.setCanDrawOverlays(false)
        // With overlays refused, the test notice still posts but no screen opens.
        service.startTest()
        assertEquals("测试提醒 · 提醒链路正常", title)
        assertNull(shadowOf(app).nextStartedActivity)
        idle(ReminderEngine.PULSE_MS)
        assertNull(reminder)
        // onDestroy clears the static instance.
        service.onDestroy()
        assertNull(ReminderService.getInstance())
    }

    @Test
    fun theSnoozeActionSilencesTheGuardForTheInterval() {
        // The record has a clock-out but no clock-in, so the due ring is "in", and
        // snoozeLeftMs("in") measures its snooze.
        RecordsDb.upsert(app, DayRecord(TimeUtils.dateKey(), outTime = "00:00"))
        startService()
        assertNull(shadowOf(app).nextStartedActivity)
        // Action 0 is the snooze. Three pulses later the ring is still silent, and more than 4
        // minutes of the 5-minute interval are left.
        reminder!!.actions[0].actionIntent.send()
        idle()
        assertFalse(ReminderEngine.isRinging())
        assertNull(reminder)
        idle(ReminderEngine.PULSE_MS * 3)
        assertFalse(ReminderEngine.isRinging())
        assertTrue(ReminderEngine.snoozeLeftMs("in") > 4 * 60_000)
    }

    @Test
    fun theReminderScreenSnoozesChecksInOrHandsTheCheckToTheHomeScreen() {
        ReminderEngine.startRing("in")
        val screen = Robolectric.buildActivity(ReminderActivity::class.java,
            Intent(app, ReminderActivity::class.java).putExtra(ReminderActivity.EXTRA_KIND, "in")).setup().get()
        idle()
        assertEquals("上班打卡提醒", screen.text(R.id.reminderKind))
        assertEquals("本次已提醒 1 次 · 不打卡会持续提醒", screen.text(R.id.reminderCount))
        assertEquals("稍后打卡（5 分钟后再提醒）", screen.text(R.id.btnReminderSnooze))
        // Back is swallowed, and the screen only closes through one of its buttons.
        @Suppress("DEPRECATION") screen.onBackPressed()
        assertFalse(screen.isFinishing)
        screen.click(R.id.btnReminderSnooze)
        assertEquals("5 分钟后再提醒", toast())
        assertTrue(screen.isFinishing)

        ReminderEngine.startRing("in")
        // The screen is built without EXTRA_KIND. Before LocationTracker.requestSingle has run,
        // the check button hands the clock-in to MainActivity as "checkin_in".
        val noFix = Robolectric.buildActivity(ReminderActivity::class.java).setup().get()
        noFix.click(R.id.btnReminderCheck)
        val handed = shadowOf(app).nextStartedActivity
        assertEquals("checkin_in", handed.getStringExtra(MainActivity.EXTRA_ACTION))
        assertTrue(noFix.isFinishing)

        // After requestSingle, the same button checks in on the reminder screen itself and then
        // closes it.
        com.melvira.dailycheckin.core.LocationTracker.requestSingle(app)
        val checks = Robolectric.buildActivity(ReminderActivity::class.java).setup().get()
        checks.click(R.id.btnReminderCheck)
        assertTrue(toast()!!.startsWith("打卡成功"))
        assertTrue(checks.isFinishing)

        ReminderEngine.startRing("out")
        val closes = Robolectric.buildActivity(ReminderActivity::class.java).setup().get()
        // Stopping the ring from outside closes an open reminder screen within one second.
        ReminderEngine.stopRing()
        idle(1000)
        assertTrue(closes.isFinishing)
    }

    @Test
    fun theInAppBarShowsWithoutOverlayAndItsButtonsWork() {
        ReminderEngine.startRing("in")
        val home = launch(MainActivity::class.java)
        // The test allows no overlay, so the ring shows as the home screen's bar, with the
        // in-range hint, the place name and the distance.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.reminderHost).visibility)
        assertEquals("上班打卡提醒", home.text(R.id.reminderKind))
        assertEquals("你已在打卡范围内，请完成上班打卡", home.text(R.id.reminderHint))
        assertEquals("公司 · 0 米", home.text(R.id.reminderMeta))
        // Snoozing from the bar hides it at once.
        home.click(R.id.btnReminderSnooze)
        assertEquals("5 分钟后再提醒", toast())
        assertEquals(View.GONE, home.findViewById<View>(R.id.reminderHost).visibility)

        ReminderEngine.startRing("in")
        // The idle lets the bar take up the new ring before its check button is pressed.
        idle(1000)
        home.click(R.id.btnReminderCheck)
        assertTrue(RecordsDb.get(app, TimeUtils.dateKey())!!.hasIn)
    }
}
