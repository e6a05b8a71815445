/*
 * Drives the records screen over the month before the current one. It seeds four day records,
 * opens the screen and checks that it will not go past the current month. It then steps back a
 * month and checks the row order, each day's tag and the four totals. Next it edits day 4's time
 * through a list dialog and a time picker, and deletes day 1's record. Rows are found by their
 * position, so every check depends on the newest-first order that row() assumes.
 */
package com.melvira.dailycheckin

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.widget.LinearLayout
import android.widget.TextView
import com.melvira.dailycheckin.core.TimeUtils
import com.melvira.dailycheckin.data.DayRecord
import com.melvira.dailycheckin.data.RecordsDb
import com.melvira.dailycheckin.data.Settings
import com.melvira.dailycheckin.ui.RecordsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** JOBS J12: a month's records, its totals, month navigation and editing a day. */
class RecordsTest : AppTest() {
    /**
     * Day 1 is set before the month is subtracted, so the calendar lands on the start of the
     * previous month whatever today's date is.
     */
    private val lastMonth = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -1) }
    /**
     * The previous month has 28 to 31 days. This is both the row count and the expected "should"
     * total, since the test makes every day a workday.
     */
    private val days = lastMonth.getActualMaximum(Calendar.DAY_OF_MONTH)
    private fun day(d: Int) = TimeUtils.monthKey(lastMonth) + "-" + TimeUtils.pad2(d)

    /**
     * Rows run newest first, so day d is the child at index days - d. In a 30-day month, day 30 is
     * child 0 and day 1 is child 29.
     */
    private fun RecordsActivity.row(d: Int) = findViewById<LinearLayout>(R.id.llRecords).getChildAt(days - d)
    private fun RecordsActivity.tag(d: Int) = row(d).findViewById<TextView>(R.id.itemTag).text.toString()

    /**
     * Taps the item-th entry of the latest dialog's list as a user would, then idles so the
     * screen's handling runs before the next step.
     */
    private fun choose(item: Int) {
        val list = dialog().listView
        list.performItemClick(list.adapter.getView(item, null, list), item, item.toLong())
        idle()
    }

    /**
     * Sets the latest time picker and confirms it with its positive button, which is the same path
     * as a user's pick.
     */
    private fun setTime(hour: Int, minute: Int) {
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(hour, minute) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun aMonthIsTaggedAndCountedAndItsDaysCanBeEdited() {
        // Every weekday is due and holidays are not skipped, so the totals depend only on the
        // seeded records.
        settings(Settings(workdays = (0..6).toSet(), skipHoliday = false))
        // Day 1 has both punches, day 2 only a clock-in, and day 3 is a forced field day. Day 4
        // has only an 08:00 clock-out, and day 5 has no record.
        RecordsDb.upsert(app, DayRecord(day(1), inTime = "09:00", outTime = "18:00"))
        RecordsDb.upsert(app, DayRecord(day(2), inTime = "09:00"))
        RecordsDb.upsert(app, DayRecord(day(3), inTime = "09:00", inForce = true, outTime = "18:00"))
        RecordsDb.upsert(app, DayRecord(day(4), outTime = "08:00"))
        val screen = launch(RecordsActivity::class.java)
        val now = Calendar.getInstance()
        val current = "${now.get(Calendar.YEAR)} 年 ${now.get(Calendar.MONTH) + 1} 月"
        assertEquals(current, screen.text(R.id.tvMonth))
        // Pressing next on the current month leaves the title unchanged, so navigation stops at
        // the current month.
        screen.click(R.id.btnNextMonth)
        assertEquals(current, screen.text(R.id.tvMonth))

        screen.click(R.id.btnPrevMonth)
        assertEquals("${lastMonth.get(Calendar.YEAR)} 年 ${lastMonth.get(Calendar.MONTH) + 1} 月", screen.text(R.id.tvMonth))
        assertEquals(days, screen.findViewById<LinearLayout>(R.id.llRecords).childCount)
        assertEquals("${lastMonth.get(Calendar.MONTH) + 1}/$days", screen.row(days).findViewById<TextView>(R.id.itemDay).text)
        // Day 5 has no record and gets the same missing-clock-in tag as day 4, which has only a
        // clock-out.
        assertEquals(listOf("正常", "缺下班卡", "外勤", "缺上班卡", "缺上班卡"), (1..5).map { screen.tag(it) })
        // In a 30-day month this reads 30, 4, 26 and 1. Only the 26 days with no record count as
        // missing; the partial days 2 and 4 do not.
        assertEquals(listOf("$days", "4", "${days - 4}", "1"),
            listOf(R.id.tvStatShould, R.id.tvStatActual, R.id.tvStatMissing, R.id.tvStatExternal).map { screen.text(it) })

        screen.row(4).performClick()
        choose(0)
        // Item 0 sets day 4's clock-in. A 09:00 clock-in would come after the 08:00 clock-out, so
        // it is refused with a toast.
        setTime(9, 0)
        assertEquals("下班时间需晚于上班时间", toast())
        screen.row(4).performClick()
        choose(0)
        // With an earlier clock-in of 07:30, day 4 has both punches and turns normal.
        setTime(7, 30)
        assertEquals("正常", screen.tag(4))
        assertEquals("上 07:30", screen.row(4).findViewById<TextView>(R.id.itemIn).text)

        screen.row(1).performClick()
        // Item 2 followed by the confirm dialog removes the whole record. Day 1 then shows like
        // any day without one.
        choose(2)
        dialog().press()
        assertNull(RecordsDb.get(app, day(1)))
        assertEquals("缺上班卡", screen.tag(1))
    }
}
