/*
 * Works SettingsActivity through its rows, pickers, sliders, switches and dialogs. After each step
 * the test checks SettingsStore.load, so the assertions read what was saved and not what the
 * screen shows. The three tests cover work rules, the place list with its five-place cap, and the
 * permission and upkeep rows. Helpers act as a user would: pickTime confirms a picker opened by a
 * row, slide sets a SeekBar and reports the finger's release, and typeInDialog fills a dialog's
 * text fields in order and confirms it.
 */
package com.melvira.dailycheckin

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION
import android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.melvira.dailycheckin.core.Notifier
import com.melvira.dailycheckin.core.ReminderService
import com.melvira.dailycheckin.core.TimeUtils
import com.melvira.dailycheckin.data.DayRecord
import com.melvira.dailycheckin.data.RecordsDb
import com.melvira.dailycheckin.data.Settings
import com.melvira.dailycheckin.data.SettingsStore
import com.melvira.dailycheckin.ui.DiagnoseActivity
import com.melvira.dailycheckin.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** JOBS J9-J11: work rules, places, permissions and upkeep. */
class SettingsTest : AppTest() {
    private val stored get() = SettingsStore.load(app)

    private fun pickTime(screen: SettingsActivity, row: Int, hour: Int, minute: Int) {
        screen.click(row)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(hour, minute) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun slide(screen: SettingsActivity, id: Int, progress: Int) {
        val bar = screen.findViewById<SeekBar>(id)
        bar.progress = progress
        // Setting progress does not call onStopTrackingTouch, so the release is reported by hand
        // to make the screen save the value.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        idle()
    }

    private fun places(screen: SettingsActivity) = screen.findViewById<LinearLayout>(R.id.llLocations).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun typeInDialog(vararg texts: String) {
        val fields = mutableListOf<EditText>()
        // The walk is depth-first, so fields follow the dialog's layout order. texts[i] goes to
        // the i-th field, and more texts than fields throws.
        fun collect(v: View) {
            if (v is EditText) fields += v
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(dialog().window!!.decorView)
        texts.forEachIndexed { i, t -> fields[i].setText(t) }
        dialog().press()
    }

    @Test
    fun workRulesAreSavedNormalisedAndShownAgain() {
        val screen = launch(SettingsActivity::class.java)
        pickTime(screen, R.id.rowWorkStart, 9, 30)
        assertEquals("已保存", toast())
        // An end time of 09:00 is not later than the new 09:30 start, so it is refused and the
        // stored end keeps its 18:00.
        pickTime(screen, R.id.rowWorkEnd, 9, 0)
        assertEquals("上班时间需早于下班时间", toast())
        assertEquals("18:00", stored.workEnd)

        // The workdays start at Monday to Friday. Saturday is added, then Monday to Friday are
        // removed, leaving {6}. Removing Saturday as well would leave none, so that tap is
        // refused.
        screen.click(R.id.day6)
        listOf(R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6).forEach { screen.click(it) }
        assertEquals("至少保留一个工作日", toast())

        // As this test reads it, progress 15 gives a 200 m radius (50 + 10 × 15). Progress 9 gives
        // 10 minutes and progress 0 gives 1 minute.
        slide(screen, R.id.seekRadius, 15)
        slide(screen, R.id.seekInInterval, 9)
        slide(screen, R.id.seekOutInterval, 0)
        // Each switch starts on, and one tap turns it off.
        listOf(R.id.swVibrate, R.id.swFullscreen, R.id.swHoliday).forEach { screen.click(it) }
        assertEquals(Settings(workStart = "09:30", workdays = setOf(6), radius = 200, inIntervalMinutes = 10,
            outIntervalMinutes = 1, vibrate = false, fullScreen = false, skipHoliday = false), stored)

        SettingsStore.invalidate()
        // A fresh screen shows the saved values. The holiday note names the covered years that
        // RulesTest lists.
        val again = launch(SettingsActivity::class.java)
        assertEquals("09:30", again.text(R.id.tvWorkStart))
        assertEquals("200 米", again.text(R.id.tvRadius))
        assertEquals("10 分钟", again.text(R.id.tvInInterval))
        assertEquals("1 分钟", again.text(R.id.tvOutInterval))
        assertTrue(again.text(R.id.tvHolidayNote).startsWith("已内置 2025-2027 年"))
    }

    @Test
    fun placesAreAddedCheckedCappedAtFiveSwitchedAndDeleted() {
        grantLocation()
        fixAt(office.lat, office.lng)
        val screen = launch(SettingsActivity::class.java)
        screen.click(R.id.btnAddCurrent)
        // Confirming adds the current fix as a place with the default name, at 0 m from the user.
        dialog().press()
        assertEquals("已添加打卡地点", toast())
        assertEquals("22.543096, 114.057865 · 距你 0 米", places(screen)[0].findViewById<TextView>(R.id.locAddr).text)

        screen.click(R.id.btnAddManual)
        // A latitude of 91 is outside ±90, so the place is refused.
        typeInDialog("工地", "91", "114")
        assertEquals("经纬度格式不正确", toast())
        screen.click(R.id.btnAddManual)
        // 0.01° north of the fix is about 1.1 km away. The new place becomes the active one.
        typeInDialog("工地", "22.553096", "114.057865")
        assertEquals(listOf("打卡地点", "工地"), stored.locations.map { it.name })
        assertEquals("工地", stored.activeLocation!!.name)
        assertTrue(places(screen)[1].findViewById<TextView>(R.id.locAddr).text.endsWith("距你 1.1 公里"))

        places(screen)[0].performClick()
        assertEquals("已启用 打卡地点", toast())
        assertEquals("打卡地点", stored.activeLocation!!.name)
        // Deleting the first place, which is now active, after confirming leaves the other place
        // as the active one.
        places(screen)[0].findViewById<View>(R.id.locDelete).performClick()
        dialog().press()
        assertEquals(listOf("工地"), stored.locations.map { it.name })
        assertEquals("工地", stored.activeLocation!!.name)

        // commitLocation skips the dialog, taking the list from one place to five.
        repeat(4) { screen.commitLocation(office.copy(id = "p$it")) }
        screen.click(R.id.btnAddManual)
        // The sixth place is refused before it is stored.
        typeInDialog("第六个", "22.5", "114.0")
        assertEquals("最多添加 5 个打卡地点", toast())
        assertEquals(5, stored.locations.size)
    }

    @Test
    fun permissionsAndUpkeepOpenTheirPagesAndAskOnReturn() {
        // The controller is kept so the screen can be paused and resumed as if the user had come
        // back from another app.
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val screen = controller.get()
        assertEquals("去开启", screen.text(R.id.tvPermLocation))
        assertEquals("未运行，点此测试", screen.text(R.id.tvServiceState))
        screen.click(R.id.rowPermOverlay)
        // nextStarted reports the started intent's action, or for an explicit screen its class
        // name.
        assertEquals(ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted())
        screen.click(R.id.rowPermBattery)
        assertEquals(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStarted())
        screen.click(R.id.rowDiagnose)
        assertEquals(DiagnoseActivity::class.java.name, nextStarted())

        screen.click(R.id.rowAutoStart)
        // Coming back from the auto-start row opens a confirm dialog, and confirming marks that
        // row as confirmed.
        controller.pause().resume()
        assertEquals("已经在系统里开启「自启动」了吗？", dialog().window!!.decorView.findViewById<TextView>(
            androidx.appcompat.R.id.alertTitle).text)
        dialog().press()
        assertEquals("已确认", screen.text(R.id.tvAutoStart))

        RecordsDb.upsert(app, DayRecord(TimeUtils.dateKey(), inTime = "09:00"))
        screen.click(R.id.rowClear)
        // Confirming the clear removes this month's records.
        dialog().press()
        assertEquals("记录已清空", toast())
        assertTrue(RecordsDb.month(app, TimeUtils.monthKey()).isEmpty())

        grantLocation()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once location is granted and the service exists, the test-reminder row posts the test
        // notice. After 700 ms of idling, the permission and service rows show their new states.
        Robolectric.buildService(ReminderService::class.java).create()
        screen.click(R.id.rowTestReminder)
        idle(700)
        assertEquals("已开启", screen.text(R.id.tvPermLocation))
        assertEquals("守护运行中", screen.text(R.id.tvServiceState))
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(Notifier.ID_REMINDER)
        assertEquals("测试提醒 · 提醒链路正常", notice.extras.getString(Notification.EXTRA_TITLE))
    }
}
