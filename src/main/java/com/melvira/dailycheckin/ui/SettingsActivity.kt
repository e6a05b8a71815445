/*
 * Settings screen that loads a Settings value from SettingsStore, shows it across time rows,
 * weekday chips, a location list, seek bars and switches, and writes every user edit back through
 * save. Each edit builds a modified copy of the current settings. save persists it, invalidates
 * ReminderEngine's cached record and calls loadSettings, which redraws the whole form while the
 * binding flag keeps the redraw from re-triggering listeners. New locations come from the current
 * fix, the map picker result or manual coordinates, and all of them end in commitLocation.
 * Permission and vendor rows open system pages; onResume re-reads settings and permission states
 * and asks the user to confirm vendor toggles the app cannot query.
 */
package com.melvira.dailycheckin.ui

import android.app.TimePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.melvira.dailycheckin.R
import com.melvira.dailycheckin.core.GeoUtils
import com.melvira.dailycheckin.core.Holiday
import com.melvira.dailycheckin.core.LocationTracker
import com.melvira.dailycheckin.core.OemHelper
import com.melvira.dailycheckin.core.Perm
import com.melvira.dailycheckin.core.ReminderEngine
import com.melvira.dailycheckin.core.ReminderService
import com.melvira.dailycheckin.core.TimeUtils
import com.melvira.dailycheckin.data.LocationPoint
import com.melvira.dailycheckin.data.RecordsDb
import com.melvira.dailycheckin.data.Settings
import com.melvira.dailycheckin.data.SettingsStore
import java.util.Calendar

/**
 * 设置：上下班时间 / 工作日 / 打卡地点 / 提醒方式 / 权限。
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * In-memory copy of the last loaded or saved settings. Every listener derives its change from
     * it with copy(), so it must be refreshed after each save before the next edit is built.
     */
    private var settings = Settings()
    /**
     * Set to true only inside loadSettings, so changes made there to the switches and seek bars
     * are ignored by their listeners. A listener fired by user input sees false.
     */
    private var binding = false  // 防止程序内更新触发监听导致循环保存

    private lateinit var tvWorkStart: TextView
    private lateinit var tvWorkEnd: TextView
    private lateinit var llLocations: LinearLayout
    private lateinit var tvNoLocation: TextView
    private lateinit var seekRadius: SeekBar
    private lateinit var tvRadius: TextView
    private lateinit var seekInInterval: SeekBar
    private lateinit var tvInInterval: TextView
    private lateinit var seekOutInterval: SeekBar
    private lateinit var tvOutInterval: TextView
    private lateinit var swVibrate: SwitchCompat
    private lateinit var swFullscreen: SwitchCompat
    private lateinit var swHoliday: SwitchCompat
    private lateinit var tvHolidayNote: TextView
    private lateinit var tvPermNotif: TextView
    private lateinit var tvPermLocation: TextView
    private lateinit var tvPermBackground: TextView
    private lateinit var tvPermOverlay: TextView
    private lateinit var tvPermBattery: TextView
    private lateinit var tvPermOemHint: TextView
    private lateinit var tvAutoStart: TextView
    private lateinit var tvBgPower: TextView
    private lateinit var tvServiceState: TextView
    /**
     * Weekday chips keyed 0 to 6. The key is the integer stored in settings.workdays.
     * LinkedHashMap keeps insertion order, so rendering and listener binding run in key order.
     */
    private val dayViews = LinkedHashMap<Int, TextView>()

    private val pickMapLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode != RESULT_OK) return@registerForActivityResult
        val data = res.data ?: return@registerForActivityResult
        val lat = data.getDoubleExtra(PickLocationActivity.EXTRA_LAT, 0.0)
        val lng = data.getDoubleExtra(PickLocationActivity.EXTRA_LNG, 0.0)
        val name = data.getStringExtra(PickLocationActivity.EXTRA_NAME).orEmpty()
        // A result of exactly 0.0, 0.0 equals the getDoubleExtra defaults, so it is treated as no
        // coordinates returned and dropped without showing a dialog.
        if (lat == 0.0 && lng == 0.0) return@registerForActivityResult
        // The picked place name prefills the name dialog. The stored address is that name, or the
        // coordinates to six decimals when the picker returned none. The id is built from the
        // current time in milliseconds.
        askName("添加打卡地点", "例如：公司", defaultText = name) { confirmed ->
            commitLocation(LocationPoint(
                id = "loc_" + System.currentTimeMillis(),
                name = confirmed,
                address = name.ifEmpty { String.format("%.6f, %.6f", lat, lng) },
                lat = lat, lng = lng
            ))
        }
    }

    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { refreshPermissions() }

    /**
     * Runs after the user answers the location prompt, whatever the answer. Only when Perm reports
     * location access does it ask for one fix and start the reminder service.
     */
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        refreshPermissions()
        if (Perm.hasLocation(this)) {
            LocationTracker.requestSingle(this)
            ReminderService.start(this)
        }
    }

    /**
     * bindViews must run before loadSettings, because loadSettings writes into the lateinit views
     * that bindViews assigns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        bindViews()
        loadSettings()
    }

    override fun onResume() {
        super.onResume()
        // On every resume the store is invalidated before loadSettings reads it, so the form is
        // rebuilt from the store rather than from the copy held in the settings field.
        SettingsStore.invalidate()
        loadSettings()
        refreshPermissions()
        // Runs on each resume, so the confirmation dialog appears right after returning from a
        // vendor page opened by openAutoStartSetting or openBackgroundPowerSetting.
        askOemConfirmIfNeeded()
        // Requests one location fix and redraws only the location list when it arrives, so each
        // row can show its distance. The callback is moved to the UI thread before it touches
        // views.
        LocationTracker.requestSingle(this) { runOnUiThread { renderLocations() } }
    }

    private fun bindViews() {
        tvWorkStart = findViewById(R.id.tvWorkStart)
        tvWorkEnd = findViewById(R.id.tvWorkEnd)
        llLocations = findViewById(R.id.llLocations)
        tvNoLocation = findViewById(R.id.tvNoLocation)
        seekRadius = findViewById(R.id.seekRadius)
        tvRadius = findViewById(R.id.tvRadius)
        seekInInterval = findViewById(R.id.seekInInterval)
        tvInInterval = findViewById(R.id.tvInInterval)
        seekOutInterval = findViewById(R.id.seekOutInterval)
        tvOutInterval = findViewById(R.id.tvOutInterval)
        swVibrate = findViewById(R.id.swVibrate)
        swFullscreen = findViewById(R.id.swFullscreen)
        swHoliday = findViewById(R.id.swHoliday)
        tvHolidayNote = findViewById(R.id.tvHolidayNote)
        tvPermNotif = findViewById(R.id.tvPermNotif)
        tvPermLocation = findViewById(R.id.tvPermLocation)
        tvPermBackground = findViewById(R.id.tvPermBackground)
        tvPermOverlay = findViewById(R.id.tvPermOverlay)
        tvPermBattery = findViewById(R.id.tvPermBattery)
        tvPermOemHint = findViewById(R.id.tvPermOemHint)
        tvAutoStart = findViewById(R.id.tvAutoStart)
        tvBgPower = findViewById(R.id.tvBgPower)
        tvServiceState = findViewById(R.id.tvServiceState)

        // Chip ids day0 to day6 map to keys 0 to 6, matching the integers kept in
        // settings.workdays.
        dayViews[0] = findViewById(R.id.day0); dayViews[1] = findViewById(R.id.day1)
        dayViews[2] = findViewById(R.id.day2); dayViews[3] = findViewById(R.id.day3)
        dayViews[4] = findViewById(R.id.day4); dayViews[5] = findViewById(R.id.day5)
        dayViews[6] = findViewById(R.id.day6)

        findViewById<View>(R.id.rowWorkStart).setOnClickListener { pickTime(true) }
        findViewById<View>(R.id.rowWorkEnd).setOnClickListener { pickTime(false) }
        findViewById<View>(R.id.btnAddCurrent).setOnClickListener { addByCurrentLocation() }
        findViewById<View>(R.id.btnPickMap).setOnClickListener {
            pickMapLauncher.launch(Intent(this, PickLocationActivity::class.java))
        }
        findViewById<View>(R.id.btnAddManual).setOnClickListener { addByManualInput() }
        findViewById<View>(R.id.rowClear).setOnClickListener { confirmClear() }
        findViewById<View>(R.id.rowPermNotif).setOnClickListener { openNotificationPermission() }
        findViewById<View>(R.id.rowDiagnose).setOnClickListener {
            startActivity(Intent(this, DiagnoseActivity::class.java))
        }
        findViewById<View>(R.id.rowPermLocation).setOnClickListener { requestLocationPermission() }
        findViewById<View>(R.id.rowPermBackground).setOnClickListener { openAppDetails() }
        findViewById<View>(R.id.rowPermOverlay).setOnClickListener { openOverlaySettings() }
        findViewById<View>(R.id.rowPermBattery).setOnClickListener { requestIgnoreBattery() }
        findViewById<View>(R.id.rowAutoStart).setOnClickListener { openAutoStartSetting() }
        findViewById<View>(R.id.rowBgPower).setOnClickListener { openBackgroundPowerSetting() }
        findViewById<View>(R.id.rowTestReminder).setOnClickListener { runTestReminder() }

        seekRadius.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Progress maps to metres as progress * 10 + 50; for example, progress 15 shows 200 米.
            // The label updates while dragging, but saving waits until the touch ends.
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) { tvRadius.text = "${progress * 10 + 50} 米" }
            override fun onStartTrackingTouch(bar: SeekBar?) {}
            // The saved radius uses the same mapping. A null bar falls back to progress 5, which
            // is 100 m. The binding check stops a redraw in loadSettings from saving again.
            override fun onStopTrackingTouch(bar: SeekBar?) { if (!binding) save(settings.copy(radius = 50 + (bar?.progress ?: 5) * 10)) }
        })
        seekInInterval.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Interval bars are offset by one: progress 0 to 9 stands for 1 to 10 minutes, the
            // range loadSettings clamps to. A null bar falls back to progress 4, which is 5
            // minutes.
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) { tvInInterval.text = "${progress + 1} 分钟" }
            override fun onStartTrackingTouch(bar: SeekBar?) {}
            override fun onStopTrackingTouch(bar: SeekBar?) { if (!binding) save(settings.copy(inIntervalMinutes = (bar?.progress ?: 4) + 1)) }
        })
        seekOutInterval.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) { tvOutInterval.text = "${progress + 1} 分钟" }
            override fun onStartTrackingTouch(bar: SeekBar?) {}
            override fun onStopTrackingTouch(bar: SeekBar?) { if (!binding) save(settings.copy(outIntervalMinutes = (bar?.progress ?: 4) + 1)) }
        })
        // Switch changes are saved at once. When loadSettings sets isChecked, the binding flag
        // suppresses the save, so a load does not write the same values back.
        swVibrate.setOnCheckedChangeListener { _, checked -> if (!binding) save(settings.copy(vibrate = checked)) }
        swFullscreen.setOnCheckedChangeListener { _, checked -> if (!binding) save(settings.copy(fullScreen = checked)) }
        swHoliday.setOnCheckedChangeListener { _, checked -> if (!binding) save(settings.copy(skipHoliday = checked)) }
        // Each chip toggles only its own key in the workday set.
        dayViews.forEach { (day, tv) -> tv.setOnClickListener { toggleWorkday(day) } }
    }

    /**
     * Fills every control from the store. binding stays true for the whole method, including
     * renderWorkdays and renderLocations, and is cleared only at the end, so no listener saves
     * while the form is being populated.
     */
    private fun loadSettings() {
        binding = true
        settings = SettingsStore.load(this)
        tvWorkStart.text = settings.workStart
        tvWorkEnd.text = settings.workEnd
        tvRadius.text = "${settings.radius} 米"
        tvInInterval.text = "${settings.inIntervalMinutes} 分钟"
        tvOutInterval.text = "${settings.outIntervalMinutes} 分钟"
        // This is the inverse of the listener mapping: a radius of 200 gives (200 - 50) / 10 = 15.
        // The result is clamped to progress 0..95, which is 50 to 1000 m.
        seekRadius.progress = ((settings.radius - 50) / 10).coerceIn(0, 95)
        seekInInterval.progress = (settings.inIntervalMinutes - 1).coerceIn(0, 9)
        seekOutInterval.progress = (settings.outIntervalMinutes - 1).coerceIn(0, 9)
        swVibrate.isChecked = settings.vibrate
        swFullscreen.isChecked = settings.fullScreen
        swHoliday.isChecked = settings.skipHoliday

        // There are three cases: no built-in holiday years; the current year covered; or data
        // present but not for the current year, where the note says Monday to Friday is used. The
        // colour is muted only when the current year is covered, otherwise the warning colour is
        // used.
        val years = Holiday.coveredYears
        val cy = Calendar.getInstance().get(Calendar.YEAR)
        tvHolidayNote.text = when {
            years.isEmpty() -> "未内置节假日数据，按周一至周五判断"
            Holiday.isYearCovered(cy) -> "已内置 ${years.first()}-${years.last()} 年放假与调休安排"
            else -> "已内置 ${years.first()}-${years.last()} 年安排，${cy} 年数据待更新，将按周一至周五判断"
        }
        tvHolidayNote.setTextColor(ContextCompat.getColor(this, if (Holiday.isYearCovered(cy)) R.color.text_muted else R.color.warn))
        renderWorkdays()
        renderLocations()
        binding = false
    }

    /**
     * Chip styling reads only settings.workdays. A chip is highlighted when its key is in the set.
     */
    private fun renderWorkdays() {
        dayViews.forEach { (day, tv) ->
            val on = day in settings.workdays
            tv.setBackgroundResource(if (on) R.drawable.bg_day_on else R.drawable.bg_day_off)
            tv.setTextColor(ContextCompat.getColor(this, if (on) R.color.white else R.color.text_secondary))
        }
    }

    /**
     * Rebuilds the list from scratch on each call, so it can run again after any save or location
     * fix without duplicating rows. An empty list shows only the placeholder.
     */
    private fun renderLocations() {
        llLocations.removeAllViews()
        if (settings.locations.isEmpty()) { tvNoLocation.visibility = View.VISIBLE; return }
        tvNoLocation.visibility = View.GONE
        val activeId = settings.activeLocation?.id
        for (loc in settings.locations) {
            val row = layoutInflater.inflate(R.layout.item_location, llLocations, false)
            row.findViewById<TextView>(R.id.locName).text = loc.name
            // The distance suffix appears only when LocationTracker returns a value for this
            // point. Otherwise the row shows the address, or the six-decimal coordinates, alone.
            val distance = LocationTracker.distanceTo(loc, true)
            val coordText = loc.address.ifEmpty { String.format("%.6f, %.6f", loc.lat, loc.lng) }
            val addr = if (distance != null) "$coordText · 距你 ${GeoUtils.formatDistance(distance)}" else coordText
            row.findViewById<TextView>(R.id.locAddr).text = addr
            // Only the row whose id equals the active location id gets the ok dot, so at most one
            // row looks enabled.
            row.findViewById<View>(R.id.locDot).setBackgroundResource(if (loc.id == activeId) R.drawable.dot_ok else R.drawable.dot_wait)
            // 点击地点本身 = 切换启用（单选）
            row.setOnClickListener {
                // Tapping the row that is already active does nothing, which avoids a save and a
                // toast when nothing changes.
                if (loc.id == activeId) return@setOnClickListener
                save(settings.copy(activeLocationId = loc.id))
                renderLocations()
                Toast.makeText(this, "已启用 ${loc.name}", Toast.LENGTH_SHORT).show()
            }
            row.findViewById<TextView>(R.id.locDelete).setOnClickListener { confirmDeleteLocation(loc) }
            llLocations.addView(row)
        }
    }

    /**
     * Seeds the picker from the stored HH:mm text. It falls back to hour 8 and minute 0 when a
     * part does not parse, and uses the 24-hour picker.
     */
    private fun pickTime(isStart: Boolean) {
        val current = if (isStart) settings.workStart else settings.workEnd
        val parts = current.split(":")
        val h = parts.getOrNull(0)?.toIntOrNull() ?: 8
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        TimePickerDialog(this, { _, hour, minute ->
            val picked = "${TimeUtils.pad2(hour)}:${TimeUtils.pad2(minute)}"
            val newStart = if (isStart) picked else settings.workStart
            val newEnd = if (isStart) settings.workEnd else picked
            // The new pair must have start strictly before end. With end at 18:00, picking a start
            // of 18:00 or 18:30 is refused and nothing is saved. The comparison is by minutes of
            // the day, so a pair such as 22:00 to 06:00 is also refused.
            if (TimeUtils.toMinutes(newStart) >= TimeUtils.toMinutes(newEnd)) {
                Toast.makeText(this, "上班时间需早于下班时间", Toast.LENGTH_SHORT).show(); return@TimePickerDialog
            }
            save(if (isStart) settings.copy(workStart = picked) else settings.copy(workEnd = picked))
            Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show()
        }, h, m, true).show()
    }

    /**
     * Works on a mutable copy, so settings changes only through save. Removing a day is refused
     * when it is the last one left, so the saved set is never empty.
     */
    private fun toggleWorkday(day: Int) {
        val days = settings.workdays.toMutableSet()
        if (day in days) { if (days.size <= 1) { Toast.makeText(this, "至少保留一个工作日", Toast.LENGTH_SHORT).show(); return }; days -= day } else days += day
        save(settings.copy(workdays = days))
    }

    private fun addByCurrentLocation() {
        // Without location access it requests the permission and stops; the user has to tap again
        // after granting it.
        if (!Perm.hasLocation(this)) { requestLocationPermission(); return }
        LocationTracker.requestSingle(this) { loc ->
            runOnUiThread {
                // A null fix ends with a toast and no dialog. Otherwise the stored address is the
                // fix's coordinates to six decimals, and the name comes from askName.
                if (loc == null) { Toast.makeText(this, "定位失败，请检查定位权限与开关", Toast.LENGTH_LONG).show(); return@runOnUiThread }
                askName("添加打卡地点", "例如：公司") { name ->
                    commitLocation(LocationPoint("loc_" + System.currentTimeMillis(), name,
                        String.format("%.6f, %.6f", loc.latitude, loc.longitude), loc.latitude, loc.longitude))
                }
            }
        }
    }

    /** 手动输入经纬度添加打卡地点。 */
    private fun addByManualInput() {
        // Builds a three-field form in code: name, latitude and longitude. The number fields
        // accept decimals and a sign.
        val container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 24, 48, 0) }
        val etName = EditText(this).apply { hint = "地点名称，例如：公司"; inputType = InputType.TYPE_CLASS_TEXT }
        val etLat = EditText(this).apply { hint = "纬度，例如 22.543096"; inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED }
        val etLng = EditText(this).apply { hint = "经度，例如 114.057865"; inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED }
        container.addView(etName); container.addView(etLat); container.addView(etLng)
        AlertDialog.Builder(this)
            .setTitle("手动输入坐标")
            .setMessage("可在高德 / 腾讯地图里长按地点复制经纬度（这两个都是 GCJ-02 坐标，与手机定位一致）。\n如果复制的是国际地图（如 Google 地图）的坐标，会整体偏移几百米，导致明明在公司却提示超出范围。")
            .setView(container)
            .setNegativeButton("取消", null)
            .setPositiveButton("添加") { _, _ ->
                val name = etName.text.toString().trim().ifEmpty { "打卡地点" }
                val lat = etLat.text.toString().trim().toDoubleOrNull()
                val lng = etLng.text.toString().trim().toDoubleOrNull()
                // Both fields must parse as doubles and fall within the latitude and longitude
                // ranges, bounds included, so a latitude of 95.0 is refused. A blank name becomes
                // 打卡地点.
                if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) {
                    Toast.makeText(this, "经纬度格式不正确", Toast.LENGTH_LONG).show(); return@setPositiveButton
                }
                commitLocation(LocationPoint(
                    id = "loc_" + System.currentTimeMillis(),
                    name = name,
                    address = String.format("%.6f, %.6f", lat, lng),
                    lat = lat, lng = lng
                ))
            }
            .show()
    }

    /**
     * Shared name prompt. The cursor is placed after any default text. A blank entry becomes 打卡地点,
     * so onOk never receives an empty string. Cancel calls nothing.
     */
    private fun askName(title: String, hintText: String, defaultText: String = "", onOk: (String) -> Unit) {
        val input = EditText(this).apply {
            hint = hintText; inputType = InputType.TYPE_CLASS_TEXT; setText(defaultText)
            setSelection(text.length); setPadding(48, 24, 48, 24)
        }
        AlertDialog.Builder(this).setTitle(title).setView(input).setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ -> onOk(input.text.toString().trim().ifEmpty { "打卡地点" }) }
            .show()
    }

    /**
     * Single entry point for new locations. At five stored locations the new point is dropped with
     * a toast. Otherwise it is appended and made active in the same save.
     */
    fun commitLocation(loc: LocationPoint) {
        if (settings.locations.size >= 5) { Toast.makeText(this, "最多添加 5 个打卡地点", Toast.LENGTH_SHORT).show(); return }
        // 新添加的地点直接设为启用地点
        save(settings.copy(locations = settings.locations + loc, activeLocationId = loc.id))
        renderLocations()
        Toast.makeText(this, "已添加打卡地点", Toast.LENGTH_SHORT).show()
    }

    private fun confirmDeleteLocation(loc: LocationPoint) {
        AlertDialog.Builder(this).setTitle("删除打卡地点")
            .setMessage("删除后该地点将不能再用于打卡判断。")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                val remaining = settings.locations.filterNot { it.id == loc.id }
                // Deleting the active location moves activation to the first remaining one.
                // Deleting any other location keeps the current active id.
                val nextActive = if (settings.activeLocationId == loc.id) remaining.firstOrNull()?.id ?: "" else settings.activeLocationId
                save(settings.copy(locations = remaining, activeLocationId = nextActive))
                renderLocations(); Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show()
            }.show()
    }

    /**
     * The value returned by the store, not the argument, becomes the new state. The engine's
     * cached record is then invalidated and the form reloads, so the views show what was written.
     * Because loadSettings sets binding, a save made inside a listener cannot loop.
     */
    private fun save(updated: Settings) {
        settings = SettingsStore.save(this, updated)
        ReminderEngine.invalidateRecord()
        loadSettings()
    }

    /**
     * Only the records in RecordsDb are deleted. The engine's cached record is invalidated as
     * well, and settings stay as they are.
     */
    private fun confirmClear() {
        AlertDialog.Builder(this).setTitle("清空打卡记录")
            .setMessage("将删除全部历史打卡记录，删除后无法恢复。设置项不会被清除。")
            .setNegativeButton("取消", null)
            .setPositiveButton("清空") { _, _ ->
                RecordsDb.clear(this); ReminderEngine.invalidateRecord()
                Toast.makeText(this, "记录已清空", Toast.LENGTH_SHORT).show()
            }.show()
    }

    /**
     * Reads each permission once and writes its status text. The colour is success only when the
     * text equals 已开启 exactly, so it depends on the wording Perm.statusText returns.
     */
    private fun refreshPermissions() {
        val notif = Perm.hasNotifications(this)
        val location = Perm.hasLocation(this)
        val background = Perm.hasBackgroundLocation(this)
        val overlay = Perm.hasOverlay(this)
        val battery = Perm.ignoringBattery(this)
        tvPermNotif.text = Perm.statusText(notif)
        tvPermLocation.text = Perm.statusText(location)
        tvPermBackground.text = Perm.statusText(background)
        tvPermOverlay.text = Perm.statusText(overlay)
        tvPermBattery.text = Perm.statusText(battery)
        listOf(tvPermNotif, tvPermLocation, tvPermBackground, tvPermOverlay, tvPermBattery).forEach {
            it.setTextColor(ContextCompat.getColor(this, if (it.text == "已开启") R.color.success else R.color.warn))
        }
        // 当前厂商的手动设置提示
        tvPermOemHint.text = OemHelper.manualHint()
        // 系统无法查询的开关，以用户自己确认为准
        val autoConfirmed = OemHelper.isAutoStartConfirmed(this)
        // The auto-start and background-power rows reflect OemHelper's stored user confirmations,
        // not a query to the system.
        tvAutoStart.text = if (autoConfirmed) "已确认" else "去设置"
        tvAutoStart.setTextColor(ContextCompat.getColor(this, if (autoConfirmed) R.color.success else R.color.warn))
        val bgConfirmed = OemHelper.isBgPowerConfirmed(this)
        tvBgPower.text = if (bgConfirmed) "已确认" else "去设置"
        tvBgPower.setTextColor(ContextCompat.getColor(this, if (bgConfirmed) R.color.success else R.color.warn))
        // 守护服务当前是否在运行
        val running = ReminderService.getInstance() != null
        // The service is shown as running only if ReminderService.getInstance returns an instance
        // at this moment.
        tvServiceState.text = if (running) "守护运行中" else "未运行，点此测试"
        tvServiceState.setTextColor(ContextCompat.getColor(this, if (running) R.color.success else R.color.warn))
    }

    /** 拉起厂商自启动管理页。 */
    private fun openAutoStartSetting() {
        // pendingConfirm is set before leaving, so askOemConfirmIfNeeded in the next onResume
        // knows which question to ask. When no vendor page opens, the app details page is opened
        // instead and the flag still stays set.
        OemHelper.pendingConfirm = "autostart"
        if (!OemHelper.openAutoStart(this)) {
            Toast.makeText(this, "没有找到自启动页面，已打开应用详情，请手动开启", Toast.LENGTH_LONG).show()
            OemHelper.openAppDetails(this)
        }
    }

    /** 拉起电池后台耗电管理页。 */
    private fun openBackgroundPowerSetting() {
        // Same pattern as auto-start, with the bgpower key that askOemConfirmIfNeeded matches on.
        OemHelper.pendingConfirm = "bgpower"
        if (!OemHelper.openBackgroundPower(this)) {
            Toast.makeText(this, "请在系统电池设置中允许本应用后台运行", Toast.LENGTH_LONG).show()
            OemHelper.openAppDetails(this)
        }
    }

    /**
     * Clears pendingConfirm before showing the dialog, so the question is asked once per visit to
     * the vendor page even if it is dismissed. Only the positive button stores a confirmation. Any
     * other value, including null, shows nothing.
     */
    private fun askOemConfirmIfNeeded() {
        when (OemHelper.pendingConfirm) {
            "autostart" -> {
                OemHelper.pendingConfirm = null
                AlertDialog.Builder(this)
                    .setTitle("已经在系统里开启「自启动」了吗？")
                    .setMessage("系统不提供查询接口，需要你自己确认。\n\n路径：i管家 → 应用管理 → 权限管理 → 权限 → 自启动 → 打开「今日打卡」")
                    .setNegativeButton("还没开") { _, _ -> }
                    .setPositiveButton("已开启") { _, _ ->
                        OemHelper.setAutoStartConfirmed(this, true)
                        refreshPermissions()
                        Toast.makeText(this, "已记为开启", Toast.LENGTH_SHORT).show()
                    }.show()
            }
            "bgpower" -> {
                OemHelper.pendingConfirm = null
                AlertDialog.Builder(this)
                    .setTitle("已经在系统里允许「后台高耗电」了吗？")
                    .setMessage("系统不提供查询接口，需要你自己确认。\n\n路径：设置 → 电池 → 后台耗电管理 → 今日打卡 → 允许后台高耗电")
                    .setNegativeButton("还没开") { _, _ -> }
                    .setPositiveButton("已开启") { _, _ ->
                        OemHelper.setBgPowerConfirmed(this, true)
                        refreshPermissions()
                        Toast.makeText(this, "已记为开启", Toast.LENGTH_SHORT).show()
                    }.show()
            }
        }
    }

    /** 启动守护服务并触发一次测试提醒。 */
    private fun runTestReminder() {
        // Location access comes first. Without it the method requests the permission and does not
        // start the service.
        if (!Perm.hasLocation(this)) {
            Toast.makeText(this, "请先开启位置权限，否则无法启动守护服务", Toast.LENGTH_LONG).show()
            requestLocationPermission()
            return
        }
        // The toast text depends only on overlay permission: with it a popup is expected, without
        // it only a notification.
        ReminderService.start(this)
        Toast.makeText(
            this,
            if (Perm.hasOverlay(this)) "正在弹出测试提醒…" else "已发送测试通知（悬浮窗权限未开，只显示通知）",
            Toast.LENGTH_SHORT
        ).show()
        // 给服务一点启动时间，随后检查一次，未运行则提示用户
        Handler(Looper.getMainLooper()).postDelayed({
            // After 700 ms on the main looper, a missing service instance produces a warning;
            // otherwise startTest runs on it. The permission rows are refreshed in both cases so
            // the service state label catches up.
            val engine = ReminderService.getInstance()
            if (engine == null) {
                Toast.makeText(this, "守护服务未启动，请检查定位权限与通知权限", Toast.LENGTH_LONG).show()
            } else {
                engine.startTest()
            }
            refreshPermissions()
        }, 700L)
    }

    private fun openNotificationPermission() {
        // The runtime notification prompt exists from API 33 and is used only when the permission
        // is not yet granted. Older versions, or an already granted permission, go to the app
        // details page.
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS); return
            }
        }
        openAppDetails()
    }

    private fun requestLocationPermission() {
        // Fine and coarse location are requested together. The launcher callback handles the
        // outcome, whatever the user chose.
        locationPermissionLauncher.launch(arrayOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        ))
    }

    private fun openAppDetails() {
        // If starting the details page throws, a toast is shown in place of the page.
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        try { startActivity(intent) } catch (e: Exception) { Toast.makeText(this, "无法打开系统设置", Toast.LENGTH_SHORT).show() }
    }

    private fun openOverlaySettings() {
        val intent = Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.fromParts("package", packageName, null))
        // If the overlay settings page cannot be started, the app details page is opened instead.
        try { startActivity(intent) } catch (e: Exception) { openAppDetails() }
    }

    private fun requestIgnoreBattery() {
        // Tries the per-app exemption prompt first, then the general battery optimisation list,
        // then the app details page. Each step runs only if starting the previous one throws.
        val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.fromParts("package", packageName, null)
        }
        try { startActivity(intent) } catch (e: Exception) {
            try { startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
            catch (e2: Exception) { openAppDetails() }
        }
    }
}
