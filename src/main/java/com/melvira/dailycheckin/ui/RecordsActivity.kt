/*
 * Shows one month of check-in records as a list with the newest day first, above four counts:
 * workdays, days with any check-in, missed days and external days. The `month` Calendar is the
 * only navigation state: the previous/next buttons shift it and call `render`, which reloads
 * settings and records each time. Tapping a row opens actions that overwrite a day's times through
 * `CheckInManager` or delete the day through `RecordsDb`. Each of those paths ends with `render`,
 * so the list and counts stay current. `onResume` clears the cached settings and record data
 * first, so edits made elsewhere show up.
 */
package com.melvira.dailycheckin.ui

import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.melvira.dailycheckin.R
import com.melvira.dailycheckin.core.CheckInManager
import com.melvira.dailycheckin.core.Holiday
import com.melvira.dailycheckin.core.ReminderEngine
import com.melvira.dailycheckin.core.TimeUtils
import com.melvira.dailycheckin.data.RecordsDb
import com.melvira.dailycheckin.data.SettingsStore
import java.util.Calendar

class RecordsActivity : AppCompatActivity() {

    /**
     * The displayed month. `render` reads only its YEAR and MONTH fields and builds each day's
     * Calendar from them.
     */
    private val month: Calendar = Calendar.getInstance()

    private lateinit var tvMonth: TextView
    private lateinit var llRecords: LinearLayout
    private lateinit var tvStatShould: TextView
    private lateinit var tvStatActual: TextView
    private lateinit var tvStatMissing: TextView
    private lateinit var tvStatExternal: TextView

    // UI 展示用的一行数据
    private data class Row(
        val key: String,
        val day: Int,
        val week: String,
        val inTime: String?,
        val outTime: String?,
        val statusText: String,
        val statusBg: Int,
        val statusColor: Int
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_records)

        tvMonth = findViewById(R.id.tvMonth)
        llRecords = findViewById(R.id.llRecords)
        tvStatShould = findViewById(R.id.tvStatShould)
        tvStatActual = findViewById(R.id.tvStatActual)
        tvStatMissing = findViewById(R.id.tvStatMissing)
        tvStatExternal = findViewById(R.id.tvStatExternal)

        findViewById<View>(R.id.btnPrevMonth).setOnClickListener {
            month.add(Calendar.MONTH, -1)
            render()
        }
        findViewById<View>(R.id.btnNextMonth).setOnClickListener {
            // 不允许看未来月份
            val now = Calendar.getInstance()
            // The month advances only while it is before the current month. For example, if it is
            // now March 2024, February can step forward, but March cannot, because the MONTH check
            // is `>=`.
            if (!(month.get(Calendar.YEAR) > now.get(Calendar.YEAR) ||
                        (month.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                                month.get(Calendar.MONTH) >= now.get(Calendar.MONTH)))) {
                month.add(Calendar.MONTH, 1)
                render()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // 重新加载设置和记录后刷新统计
        SettingsStore.invalidate()
        ReminderEngine.invalidateRecord()
        render()
    }

    private fun render() {
        val year = month.get(Calendar.YEAR)
        val m = month.get(Calendar.MONTH)
        tvMonth.text = "$year 年 ${m + 1} 月"

        val settings = SettingsStore.load(this)
        val monthKey = TimeUtils.monthKey(month)
        // Records for the month are keyed by date key, and each day is looked up in this map
        // below.
        val recMap = RecordsDb.month(this, monthKey)
        val today = TimeUtils.dateKey()

        val daysInMonth = month.getActualMaximum(Calendar.DAY_OF_MONTH)
        val rows = ArrayList<Row>()

        var should = 0
        var actual = 0
        var missing = 0
        var external = 0

        for (day in 1..daysInMonth) {
            // Only the year, month and day are set; the time of day stays at the current time.
            // Only the date key derived from it is used.
            val cal = Calendar.getInstance().apply { set(year, m, day) }
            val key = TimeUtils.dateKey(cal)
            // The keys are compared as strings, so skipping days after today depends on date keys
            // sorting in calendar order.
            if (key > today) continue // 未来日不展示

            val dayIndex = TimeUtils.weekdayIndex(cal)
            val holiday = Holiday.resolve(key, dayIndex, settings)
            val rec = recMap[key]
            val hasIn = rec?.hasIn == true
            val hasOut = rec?.hasOut == true
            // A day counts as external if either its check-in or its check-out has its force flag
            // set.
            val isExt = rec?.let { it.inForce || it.outForce } == true

            // Only workdays count toward the stats. A workday with either punch counts as actual,
            // even if it has only a check-out. A workday with no punch counts as missing unless it
            // is today, which is not over yet. External days are counted separately, so they also
            // count as actual.
            if (holiday.isWorkday) {
                should++
                if (hasIn || hasOut) actual++
                else if (key != today) missing++
                if (isExt) external++
            }

            val statusText: String
            val statusBg: Int
            val statusColor: Int
            // The first matching branch decides the tag. Rest wins over everything, and a missing
            // check-in wins over external. An external day with a check-in but no check-out shows
            // 外勤 rather than 缺下班卡. So a workday with only a check-out shows 缺上班卡 while still
            // counting as actual.
            when {
                !holiday.isWorkday -> {
                    statusText = "休息"; statusBg = R.drawable.tag_rest; statusColor = R.color.text_secondary
                }
                !hasIn -> {
                    statusText = "缺上班卡"; statusBg = R.drawable.tag_miss; statusColor = R.color.danger
                }
                isExt -> {
                    statusText = "外勤"; statusBg = R.drawable.tag_ext; statusColor = R.color.warn
                }
                !hasOut -> {
                    statusText = "缺下班卡"; statusBg = R.drawable.tag_miss; statusColor = R.color.danger
                }
                else -> {
                    statusText = "正常"; statusBg = R.drawable.tag_ok; statusColor = R.color.success
                }
            }

            rows.add(
                Row(
                    key = key,
                    day = day,
                    week = TimeUtils.weekdayName(TimeUtils.weekdayIndex(cal)),
                    inTime = rec?.inTime,
                    outTime = rec?.outTime,
                    statusText = statusText,
                    statusBg = statusBg,
                    statusColor = statusColor
                )
            )
        }

        tvStatShould.text = should.toString()
        tvStatActual.text = actual.toString()
        tvStatMissing.text = missing.toString()
        tvStatExternal.text = external.toString()

        // `render` runs after every navigation, edit and resume, so the old rows are cleared
        // before they are re-added.
        llRecords.removeAllViews()
        // 倒序：最新的日期排在最上面
        for (row in rows.reversed()) {
            val item = layoutInflater.inflate(R.layout.item_record, llRecords, false)
            item.findViewById<TextView>(R.id.itemDay).text = "${m + 1}/${row.day}"
            item.findViewById<TextView>(R.id.itemWeek).text = row.week
            item.findViewById<TextView>(R.id.itemIn).text = "上 ${row.inTime ?: "--:--"}"
            item.findViewById<TextView>(R.id.itemOut).text = "下 ${row.outTime ?: "--:--"}"
            item.findViewById<TextView>(R.id.itemTag).apply {
                text = row.statusText
                setBackgroundResource(row.statusBg)
                setTextColor(getColor(row.statusColor))
            }
            // Each row's click captures that row's date key, so the actions menu targets that
            // exact day.
            item.setOnClickListener { showRowActions(row.key) }
            llRecords.addView(item)
        }

        // A placeholder is shown when no day of the displayed month is on or before today.
        if (rows.isEmpty()) {
            val empty = TextView(this).apply {
                text = "本月还没有记录"
                setTextColor(getColor(R.color.text_muted))
                textSize = 13f
                gravity = Gravity.CENTER
                setPadding(0, 80, 0, 0)
            }
            llRecords.addView(empty)
        }
    }

    /** 记录编辑：设置上班时间/下班时间/删除记录 */
    private fun showRowActions(dateKey: String) {
        // The record is read when the dialog opens, only to build the title and the preset times.
        val rec = RecordsDb.get(this, dateKey)
        val settings = SettingsStore.load(this)
        val inShow = rec?.inTime ?: "--:--"
        val outShow = rec?.outTime ?: "--:--"
        val title = "$dateKey　上班 $inShow　下班 $outShow"
        val options = arrayOf("设置上班时间", "设置下班时间", "删除这天记录")
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(options) { _, which ->
                when (which) {
                    // The picker starts at the stored time if there is one; otherwise it starts at
                    // the configured work start or end time.
                    0 -> pickTime(dateKey, true, rec?.inTime ?: settings.workStart)
                    1 -> pickTime(dateKey, false, rec?.outTime ?: settings.workEnd)
                    2 -> confirmDelete(dateKey)
                }
            }
            .setNegativeButton("关闭", null)
            .show()
    }

    /** 选时间并写回对应字段，下班时间须晚于上班时间 */
    private fun pickTime(dateKey: String, isIn: Boolean, presetTime: String) {
        // If the preset is malformed, the picker falls back to 8 for the hour and 0 for the
        // minute. For example, "abc" opens the picker at 08:00.
        val parts = presetTime.split(":")
        val h = parts.getOrNull(0)?.toIntOrNull() ?: 8
        val mi = parts.getOrNull(1)?.toIntOrNull() ?: 0
        TimePickerDialog(this, { _, hour, minute ->
            val hhmm = "${TimeUtils.pad2(hour)}:${TimeUtils.pad2(minute)}"
            // The record is read again at confirm time, so the unchanged field comes from the
            // latest stored value rather than from the one seen when the dialog opened.
            val rec = RecordsDb.get(this, dateKey)
            val newIn = if (isIn) hhmm else rec?.inTime
            val newOut = if (!isIn) hhmm else rec?.outTime
            // The order is checked only when both times exist. Setting the check-out to 09:00 when
            // the check-in is 09:00 is rejected (540 ≤ 540), and nothing is written. A lone
            // check-in or check-out is saved as is.
            if (newIn != null && newOut != null && TimeUtils.toMinutes(newOut) <= TimeUtils.toMinutes(newIn)) {
                Toast.makeText(this, "下班时间需晚于上班时间", Toast.LENGTH_SHORT).show()
                return@TimePickerDialog
            }
            // Both fields are written together, with the unchanged one carried over, and then the
            // list is redrawn.
            CheckInManager.overwrite(this, dateKey, newIn, newOut)
            render()
            Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show()
        }, h, mi, true).show()
    }

    private fun confirmDelete(dateKey: String) {
        AlertDialog.Builder(this)
            .setTitle("删除记录")
            .setMessage("将删除 $dateKey 的打卡记录，该操作不可撤销。")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                RecordsDb.delete(this, dateKey)
                // The reminder engine's cached record is cleared after the delete, so it does not
                // act on a day that no longer exists.
                ReminderEngine.invalidateRecord()
                render()
                Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show()
            }
            .show()
    }
}
