/*
 * Runs the home screen end to end. It covers the first launch with missing permissions, the
 * ticking clock, and check-in and check-out inside and outside the radius, with and without a
 * location. It also covers the locate-now button. Records are read back from RecordsDb to confirm
 * what each confirmation dialog actually stored.
 */
package com.melvira.dailycheckin

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.ProgressBar
import com.melvira.dailycheckin.core.LocationTracker
import com.melvira.dailycheckin.core.ReminderEngine
import com.melvira.dailycheckin.core.TimeUtils
import com.melvira.dailycheckin.data.RecordsDb
import com.melvira.dailycheckin.ui.DiagnoseActivity
import com.melvira.dailycheckin.ui.MainActivity
import com.melvira.dailycheckin.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** JOBS J1-J4: the home screen, check in, check out, locate now. */
class HomeScreenTest : AppTest() {

    @Test
    fun homeShowsTodayAndOpensTheSelfCheckOnceWhenPermissionsAreMissing() {
        settings()
        val home = launch(MainActivity::class.java)
        // Missing notification and location permissions send the first launch to the self-check
        // screen.
        assertEquals(DiagnoseActivity::class.java.name, nextStarted())
        assertEquals(TimeUtils.dateText(), home.text(R.id.dateText))
        assertEquals(TimeUtils.weekdayName(TimeUtils.weekdayIndex()), home.text(R.id.weekText))
        assertTrue(home.text(R.id.workdayTag) in setOf("工作日", "休息日"))
        assertEquals("公司", home.text(R.id.locName))
        assertEquals("深圳市福田区", home.text(R.id.locAddr))
        // Default settings: radius 100 m and five minutes for both intervals.
        assertTrue(home.text(R.id.rangeFoot).startsWith("打卡范围 100 米 · 上班 5 / 下班 5 分钟"))
        assertTrue(home.text(R.id.permHint).contains("还缺少：通知、位置"))
        val clock = home.text(R.id.clockText)
        // The real sleep moves the wall clock past the shown second, and idle moves the looper's
        // clock by a second too. Both have moved on before the text is compared.
        Thread.sleep(1100)
        idle(1000)
        assertNotEquals(clock, home.text(R.id.clockText))

        home.click(R.id.permHint)
        assertEquals(DiagnoseActivity::class.java.name, nextStarted())
        // A second launch no longer opens the self-check. It asks for permissions directly, and
        // nothing else is started.
        val denied = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted())
        assertNull(nextStarted())
        val asked = shadowOf(denied.get()).lastRequestedPermission
        // Delivers the permission result by hand, with a zero for each requested permission; once
        // resumed, the screen starts nothing further.
        shadowOf(denied.pause().get()).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
            Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.requestedPermissions.size)))
        denied.resume()
        assertNull(nextStarted())
    }

    @Test
    fun checkInWithoutAPlaceLeadsToSettings() {
        val home = launch(MainActivity::class.java)
        home.click(R.id.btnCheckIn)
        // Without a saved place, check-in stops at this dialog before any location is needed.
        assertEquals("请先到「设置」中添加打卡地点，再开始打卡。", dialog().message())
        dialog().press()
        assertEquals(SettingsActivity::class.java.name, nextStarted())
    }

    @Test
    fun checkInWithoutAFixAsksForOne() {
        settings()
        grantLocation()
        val home = launch(MainActivity::class.java)
        home.click(R.id.btnCheckIn)
        // With permission but no location, only a toast appears; a later location still reaches
        // the open screen and shows 0 m.
        assertEquals("还没拿到当前位置，请稍后重试", toast())
        fixAt(office.lat, office.lng)
        idle()
        assertEquals("0 米", home.text(R.id.distanceText))
    }

    @Test
    fun checkInInsideTheRadiusIsRecordedAndAnOverwriteStaysNormal() {
        settings()
        grantLocation()
        fixAt(office.lat, office.lng)
        val home = launch(MainActivity::class.java)
        home.click(R.id.btnCheckIn)
        val time = RecordsDb.get(app, TimeUtils.dateKey())!!.inTime
        assertEquals("上班打卡成功 $time", toast())
        assertEquals(time, home.text(R.id.inTimeText))
        assertEquals("已打上班卡", home.text(R.id.btnCheckInLabel))

        home.click(R.id.btnCheckIn)
        // A second check-in asks before overwriting; confirming inside the radius keeps the record
        // normal rather than field work.
        assertEquals("今天已经打过上班卡，是否覆盖为当前时间？", dialog().message())
        dialog().press()
        assertFalse(RecordsDb.get(app, TimeUtils.dateKey())!!.inForce)
        assertFalse(home.text(R.id.inSub).contains("外勤"))
    }

    @Test
    fun checkInOutsideTheRadiusIsRecordedAsFieldWorkWhenChosen() {
        settings()
        grantLocation()
        fixAt(office.lat + 0.01, office.lng)
        val home = launch(MainActivity::class.java)
        home.click(R.id.btnCheckIn)
        // 0.01° north is 1.1 km, beyond 100 m. Nothing is stored until the positive button is
        // pressed, which marks the day as field work.
        assertTrue(dialog().message().startsWith("当前距打卡点 1.1 公里，超出设置的 100 米。"))
        assertNull(RecordsDb.get(app, TimeUtils.dateKey()))
        dialog().press()
        assertTrue(RecordsDb.get(app, TimeUtils.dateKey())!!.inForce)
        home.click(R.id.btnCheckIn)
        // On the repeat, confirming the first dialog leads to the distance warning again.
        dialog().press()
        assertTrue(dialog().message().startsWith("当前距打卡点 1.1 公里"))
    }

    @Test
    fun checkOutIsAlwaysRecordedAndFieldWorkOnlyOutsideAKnownRadius() {
        settings()
        val home = launch(MainActivity::class.java)
        // Without permission or a location, check-out is stored at once and is not flagged as
        // field work, since the distance is unknown.
        home.click(R.id.btnCheckOut)
        val record = RecordsDb.get(app, TimeUtils.dateKey())!!
        assertTrue(record.hasOut)
        assertFalse(record.outForce)
        assertEquals("已打下班卡", home.text(R.id.btnCheckOutLabel))

        grantLocation()
        fixAt(office.lat + 0.01, office.lng)
        LocationTracker.requestSingle(app)
        // With a location 1.1 km away, the check-out confirmed through the dialog is flagged as
        // field work.
        home.click(R.id.btnCheckOut)
        dialog().press()
        assertTrue(RecordsDb.get(app, TimeUtils.dateKey())!!.outForce)
    }

    @Test
    fun locateNowShowsTheDistanceFromTheSystemFix() {
        settings()
        grantLocation()
        val home = launch(MainActivity::class.java)
        assertEquals("--", home.text(R.id.distanceText))
        fixAt(office.lat + 0.0005, office.lng, accuracy = 8f)
        home.click(R.id.btnRelocate)
        assertEquals("正在定位…", toast())
        // 56 m against radius 100 gives progress 44, that is (100 − 56) / 100; the ±8 m comes from
        // the location's accuracy.
        assertEquals("56 米", home.text(R.id.distanceText))
        assertEquals("已在打卡范围内", home.text(R.id.rangeText))
        assertEquals(44, home.findViewById<ProgressBar>(R.id.rangeProgress).progress)
        assertTrue(home.text(R.id.rangeFoot).endsWith("精度 ±8 米"))
        assertEquals("系统定位", LocationTracker.sourceLabel)
        // Locating by hand does not start a reminder.
        assertFalse(ReminderEngine.isRinging())
    }
}
