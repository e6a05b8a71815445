/*
 * Runs a permission and settings checkup screen: each refresh rebuilds a fixed list of check rows,
 * draws them into a list with a coloured status dot and an optional action button, and sums BAD
 * and WARN rows into a one-line verdict. Most checks are read synchronously when a row is built.
 * The "actual location" row instead shows a stored result written by an asynchronous single-fix
 * request, which refresh() starts at most once until some path clears locCheckedOnce. Vendor
 * autostart and background-power settings cannot be queried, so the screen sets
 * OemHelper.pendingConfirm before leaving and asks the user in onResume on return. A
 * shared-preferences flag in the companion records that the end-to-end test reminder has been run.
 */
package com.melvira.dailycheckin.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.melvira.dailycheckin.R
import com.melvira.dailycheckin.core.AmapLocator
import com.melvira.dailycheckin.core.LocationTracker
import com.melvira.dailycheckin.core.OemHelper
import com.melvira.dailycheckin.core.Perm
import com.melvira.dailycheckin.core.ReminderService
import com.melvira.dailycheckin.data.SettingsStore

/**
 * 权限体检页：把每一个开关列出来，显示状态，点按钮直达对应系统设置页。
 */
class DiagnoseActivity : AppCompatActivity() {

    /**
     * CHECKING is set only on the location row; render counts neither BAD nor WARN for it, so a
     * check in progress never lowers the verdict.
     */
    private enum class Status { OK, WARN, BAD, CHECKING }

    /**
     * render shows the action button only when actionLabel is non-empty and action is non-null; OK
     * rows pass "" and null to hide it.
     */
    private data class Row(
        val title: String,
        val desc: String,
        val status: Status,
        val actionLabel: String = "",
        val action: (() -> Unit)? = null
    )

    private lateinit var llChecks: LinearLayout
    private lateinit var tvVerdict: TextView
    private lateinit var tvVerdictDesc: TextView

    /**
     * Guards against overlapping single-fix requests; set before the request and cleared only in
     * its callback.
     */
    private var locInProgress = false
    private var locStatus = Status.CHECKING
    private var locDesc = "正在获取当前位置…"
    /**
     * When false, the next refresh() starts a location check and sets it back to true; every reset
     * path clears it.
     */
    private var locCheckedOnce = false
    /**
     * Last seen location-permission state, compared on resume and after the permission dialog so a
     * change resets the location result.
     */
    private var lastLocPermission = false

    // 位置授权结果回来后，权限有变化就重置定位检测，并立刻重绘。
    private val locationPermLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            val now = Perm.hasLocation(this)
            // The check result resets only when the grant state actually changed; dismissing the
            // dialog without a change keeps the previous result on screen.
            if (now != lastLocPermission) {
                lastLocPermission = now
                locCheckedOnce = false
                locStatus = Status.CHECKING
                locDesc = "正在获取当前位置…"
            }
            refresh()
        }

    private val notificationPermLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Refresh runs regardless of the outcome, so the notification row reflects the new
            // state.
            refresh()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diagnose)
        llChecks = findViewById(R.id.llChecks)
        tvVerdict = findViewById(R.id.tvVerdict)
        tvVerdictDesc = findViewById(R.id.tvVerdictDesc)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        // If a check is already running, the reset to CHECKING stays visible and
        // startLocationCheck returns early; the running callback then writes the final result.
        findViewById<View>(R.id.btnRecheck).setOnClickListener {
            locCheckedOnce = false
            locStatus = Status.CHECKING
            locDesc = "正在获取当前位置…"
            refresh()
        }
        findViewById<View>(R.id.btnRunTest).setOnClickListener { runTestReminder() }
        // Captures the baseline before the first onResume, so the first comparison there finds no
        // change; the first check still starts because locCheckedOnce begins false.
        lastLocPermission = Perm.hasLocation(this)
    }

    override fun onResume() {
        super.onResume()
        // 从系统设置返回后重新采集，体现用户刚才动过的开关
        // 位置权限有变化时重置定位检测
        val now = Perm.hasLocation(this)
        if (now != lastLocPermission) {
            lastLocPermission = now
            locCheckedOnce = false
            locStatus = Status.CHECKING
            locDesc = "正在获取当前位置…"
        }
        // Runs before refresh so a pending vendor confirmation is asked right away; the dialog's
        // positive button refreshes again after storing the answer.
        askOemConfirmIfNeeded()
        refresh()
    }

    /** 跳对应 OEM 的设置页，让用户肉眼确认这几项开关，确认后回来点一下就记下。 */
    private fun openAutoStartForConfirm() {
        // Set before leaving so onResume asks on return; when the vendor page is missing it stays
        // set, so the question is still asked after the app-details fallback.
        OemHelper.pendingConfirm = "autostart"
        if (!OemHelper.openAutoStart(this)) {
            Toast.makeText(this, "没有找到自启动页面，已打开应用详情", Toast.LENGTH_LONG).show()
            openAppDetails()
        }
    }

    private fun openBgPowerForConfirm() {
        OemHelper.pendingConfirm = "bgpower"
        if (!OemHelper.openBackgroundPower(this)) {
            Toast.makeText(this, "请到系统电池设置中允许后台运行", Toast.LENGTH_LONG).show()
            openAppDetails()
        }
    }

    /** 从 OEM 设置页返回时，弹窗问用户是否已开启，确认后记下。 */
    private fun askOemConfirmIfNeeded() {
        when (OemHelper.pendingConfirm) {
            "autostart" -> {
                // Cleared before showing the dialog so a later resume does not ask again; choosing
                // "还没开" only dismisses, and the user must tap the row again to get another prompt.
                OemHelper.pendingConfirm = null
                AlertDialog.Builder(this)
                    .setTitle("已经在系统里开启「自启动」了吗？")
                    .setMessage("系统不提供查询接口，需要你自己确认。开启后回到本页点「已开启」即可。")
                    .setNegativeButton("还没开", null)
                    .setPositiveButton("已开启") { _, _ ->
                        OemHelper.setAutoStartConfirmed(this, true)
                        refresh()
                    }.show()
            }
            "bgpower" -> {
                OemHelper.pendingConfirm = null
                AlertDialog.Builder(this)
                    .setTitle("已经在系统里允许「后台高耗电」了吗？")
                    .setMessage("系统不提供查询接口，需要你自己确认。开启后回到本页点「已开启」即可。")
                    .setNegativeButton("还没开", null)
                    .setPositiveButton("已开启") { _, _ ->
                        OemHelper.setBgPowerConfirmed(this, true)
                        refresh()
                    }.show()
            }
        }
    }

    /**
     * Location checks start only here via the once flag, so repeated refreshes while a result is
     * shown only redraw.
     */
    private fun refresh() {
        SettingsStore.invalidate()
        render()
        if (!locCheckedOnce) {
            locCheckedOnce = true
            startLocationCheck()
        }
    }

    private fun buildRows(): List<Row> {
        val rows = mutableListOf<Row>()

        // 1. 通知 —— 不开就完全没提醒
        val notif = Perm.hasNotifications(this)
        rows += Row(
            "通知权限",
            if (notif) "已开启，可以弹出提醒通知" else "未开启，到点不会弹出任何提醒",
            if (notif) Status.OK else Status.BAD,
            if (notif) "" else "去开启",
            if (notif) null else ({ openNotificationSetting() })
        )

        // 2. 定位 —— 不开无法判断是否在打卡范围内
        val loc = Perm.hasLocation(this)
        rows += Row(
            "位置权限",
            if (loc) "已开启，可以判断是否在打卡范围内" else "未开启，无法判断是否到公司",
            if (loc) Status.OK else Status.BAD,
            if (loc) "" else "去开启",
            if (loc) null else ({ requestLocationPermission() })
        )

        // 3. 后台定位 —— Q+ 单独一个开关
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // This row is added only on API 29 and above; older versions get one row fewer.
            val bg = Perm.hasBackgroundLocation(this)
            rows += Row(
                "后台位置（始终允许）",
                if (bg) "已开启，App 在后台也能判断位置" else "当前为「仅使用期间允许」，切到后台后可能收不到定位提醒",
                if (bg) Status.OK else Status.WARN,
                if (bg) "" else "去设置",
                if (bg) null else ({ openAppDetails() })
            )
        }

        // 4. 悬浮窗 —— 提醒以悬浮窗弹出
        val overlay = Perm.hasOverlay(this)
        rows += Row(
            "悬浮窗权限",
            if (overlay) "已开启，提醒可以直接盖在其他应用上弹出" else "未开启，提醒只能以通知横幅形式出现，不会弹全屏层",
            if (overlay) Status.OK else Status.WARN,
            if (overlay) "" else "去开启",
            if (overlay) null else ({ openOverlaySettings() })
        )

        // 5. 电池白名单 —— 长时间后台不被系统冻结
        val battery = Perm.ignoringBattery(this)
        rows += Row(
            "电池优化白名单",
            if (battery) "已加入白名单，系统不会限制后台运行" else "未加入，长时间后台可能被系统冻结，导致提醒失效",
            if (battery) Status.OK else Status.WARN,
            if (battery) "" else "去开启",
            if (battery) null else ({ requestIgnoreBattery() })
        )

        // 6. 厂商自启动 —— 系统查不到，用手动确认替代
        run {
            // Both vendor rows depend only on the stored user confirmation, so they stay OK even
            // if the system setting is later switched off.
            val autoStartConfirmed = OemHelper.isAutoStartConfirmed(this)
            val desc = when {
                autoStartConfirmed -> "已确认开启"
                // vivo：i 管家 → 应用管理 → 权限管理 → 权限 → 自启动
                OemHelper.isVivoFamily() -> "系统不提供查询，需你手动确认：i管家 → 应用管理 → 权限管理 → 权限 → 自启动"
                // 其他机型使用通用提示文案
                else -> OemHelper.manualHint()
            }
            rows += Row(
                "允许自启动",
                desc,
                status = if (autoStartConfirmed) Status.OK else Status.WARN,
                actionLabel = if (autoStartConfirmed) "" else "去开启",
                action = if (autoStartConfirmed) null else ({ openAutoStartForConfirm() }),
            )
        }

        // 6b. 允许后台高耗电 —— vivo 族等系统无查询接口，需用户手动确认
        run {
            val bgPower = OemHelper.isBgPowerConfirmed(this)
            val desc = if (bgPower) "已确认开启"
                else if (OemHelper.isVivoFamily())
                    "系统不提供查询，需你手动确认：设置 → 电池 → 后台耗电管理 → 今日打卡 → 允许后台高耗电"
                else
                    "请在系统电池设置中允许本应用后台运行"
            rows += Row(
                "允许后台高耗电",
                desc,
                status = if (bgPower) Status.OK else Status.WARN,
                actionLabel = if (bgPower) "" else "去开启",
                action = if (bgPower) null else ({ openBgPowerForConfirm() }),
            )
        }

        // 7. 守护服务 —— 应用内可直接启动
        val serviceRunning = ReminderService.getInstance() != null
        // Unlike the other rows, this one always has an action through the trailing lambda; "测试"
        // and "启动" both run the same start-and-refresh code.
        rows += Row(
            "打卡守护服务",
            if (serviceRunning) "正在运行，会按设定时间自动提醒" else "没有在运行，到点不会提醒",
            if (serviceRunning) Status.OK else Status.BAD,
            if (serviceRunning) "测试" else "启动"
        ) {
            // Without location permission the service is not started; the permission request runs
            // instead, and its result callback refreshes.
            if (!Perm.hasLocation(this)) {
                Toast.makeText(this, "请先开启位置权限", Toast.LENGTH_SHORT).show()
                requestLocationPermission()
            } else {
                ReminderService.start(this)
                Toast.makeText(this, "已启动守护服务", Toast.LENGTH_SHORT).show()
                // The 800 ms delay gives the started service time to register its instance, so the
                // re-rendered row can read it as running.
                Handler(Looper.getMainLooper()).postDelayed({ refresh() }, 800)
            }
        }

        // 8. 打卡地点 —— 未设置时上班打卡提醒不会触发
        val settings = SettingsStore.load(this)
        // Checks only that a location exists; the radius is shown as stored and not range-checked
        // here.
        val hasLoc = settings.activeLocation != null
        rows += Row(
            "打卡地点",
            if (hasLoc) "已设置「${settings.activeLocation?.name}」，范围 ${settings.radius} 米"
            else "还没有设置打卡地点，上班打卡提醒不会触发",
            if (hasLoc) Status.OK else Status.BAD,
            if (hasLoc) "" else "去设置",
            if (hasLoc) null else ({ startActivity(Intent(this, SettingsActivity::class.java)) })
        )

        // 9. 高德精准定位 —— 开关决定走哪条定位链路，影响精度与「超范围」误判
        val amapOn = AmapLocator.privacyAgreed(this)
        // When consent is off, the row offers the consent dialog rather than turning anything on
        // directly.
        rows += Row(
            "高德精准定位",
            if (amapOn)
                "已开启，定位坐标与地图选点一致，室内精度约 20~50 米"
            else
                "未开启。当前使用系统定位，与地图选点相差 300~600 米，会出现「人在工位却提示超出范围」",
            if (amapOn) Status.OK else Status.WARN,
            if (amapOn) "" else "开启",
            if (amapOn) null else ({ askAmapConsent() })
        )

        // 10. 实际定位能力 —— 显示最近一次定位检测的结果
        rows += Row(
            "实际定位能力",
            locDesc,
            locStatus,
            if (locStatus == Status.CHECKING) "" else "重测",
            if (locStatus == Status.CHECKING) null else ({ startLocationCheck() })
        )

        // Rows come back in display order; the final location row hides its retest button while
        // CHECKING, so it cannot be retriggered mid-request.
        return rows
    }

    /**
     * 开启高德精准定位前的知情同意弹窗。
     */
    private fun askAmapConsent() {
        AlertDialog.Builder(this)
            .setTitle("开启高德精准定位")
            .setMessage(
                "高德定位输出的坐标与地图选点完全一致，并且用 WiFi / 基站 / GPS 融合定位，" +
                        "室内精度约 20~50 米，明显优于系统定位。\n\n" +
                        "开启前需要同意《高德地图开放平台隐私政策》，高德会获取设备信息与位置信息用于定位计算。"
            )
            .setNegativeButton("暂不开启", null)
            .setPositiveButton("同意并开启") { _, _ ->
                AmapLocator.markAgreed(this)
                // Initialisation follows markAgreed, so the consent flag is already recorded when
                // the locator starts.
                AmapLocator.init(this)
                locStatus = Status.CHECKING
                locDesc = "正在获取当前位置…"
                refresh()
                // Needed because refresh() skips the check when locCheckedOnce is already true; if
                // refresh did start one, locInProgress is already set, and this call returns at
                // once.
                startLocationCheck()
            }.show()
    }

    /**
     * Inflates every row view from scratch and removes the old ones first, so each call fully
     * replaces the list instead of appending.
     */
    private fun render() {
        val rows = buildRows()
        llChecks.removeAllViews()

        var bad = 0
        var warn = 0
        rows.forEach { r ->
            if (r.status == Status.BAD) bad++
            if (r.status == Status.WARN) warn++

            val item = layoutInflater.inflate(R.layout.item_check, llChecks, false)
            item.findViewById<View>(R.id.checkDot).setBackgroundResource(dotFor(r.status))
            item.findViewById<TextView>(R.id.checkTitle).text = r.title
            item.findViewById<TextView>(R.id.checkDesc).text = r.desc
            val action = item.findViewById<TextView>(R.id.checkAction)
            // Both parts are checked because render uses the same path for rows with only one of
            // them.
            if (r.actionLabel.isEmpty() || r.action == null) {
                action.visibility = View.GONE
            } else {
                action.visibility = View.VISIBLE
                action.text = r.actionLabel
                action.setOnClickListener { r.action.invoke() }
            }
            llChecks.addView(item)
        }

        when {
            // Any BAD row decides the verdict. For example, 0 BAD and 2 WARN shows "另有 2 项建议优化",
            // while 1 BAD and 3 WARN shows "还有 1 项必须处理" and leaves the warnings uncounted.
            bad == 0 && warn == 0 -> {
                tvVerdict.text = "全部通过，可以正常提醒"
                tvVerdict.setTextColor(ContextCompat.getColor(this, R.color.success))
                tvVerdictDesc.text = "所有必要权限都已开启，到点会自动弹窗提醒你打卡。建议再点下面的「测试提醒效果」确认一次。"
            }
            bad == 0 -> {
                tvVerdict.text = "关键权限已就绪，另有 $warn 项建议优化"
                tvVerdict.setTextColor(ContextCompat.getColor(this, R.color.warn))
                tvVerdictDesc.text = "不打紧，但建议把建议项也打开，提醒会更稳、更及时。"
            }
            else -> {
                tvVerdict.text = "还有 $bad 项必须处理"
                tvVerdict.setTextColor(ContextCompat.getColor(this, R.color.danger))
                tvVerdictDesc.text = "这几项不开，到点不会收到提醒。逐项点右侧按钮去开启，回来会自动重新检测。"
            }
        }
    }

    /**
     * Maps each status to its dot drawable; the when lists every Status value, so adding one fails
     * to compile until it is mapped here.
     */
    private fun dotFor(status: Status): Int = when (status) {
        Status.BAD -> R.drawable.dot_bad
        Status.WARN -> R.drawable.dot_warn
        Status.OK -> R.drawable.dot_ok
        Status.CHECKING -> R.drawable.dot_checking
    }

    // ---------------- 实际定位能力 ----------------

    /**
     * 真的跑一次定位，证明不只是「权限开了」，系统定位能力本身是可用的。
     */
    private fun startLocationCheck() {
        // Drops a second request while one is pending; the first request's callback updates the
        // row.
        if (locInProgress) return
        // Without permission, it reports BAD at once and leaves locInProgress false, so a later
        // call can retry.
        if (!Perm.hasLocation(this)) {
            locStatus = Status.BAD
            locDesc = "需要先开启位置权限才能检测"
            render()
            return
        }
        locInProgress = true
        locStatus = Status.CHECKING
        locDesc = "正在获取当前位置…"
        render()

        // Elapsed time comes from the monotonic clock, so wall-clock changes during the request do
        // not skew it.
        val start = SystemClock.elapsedRealtime()
        LocationTracker.requestSingle(this) { loc ->
            locInProgress = false
            // Milliseconds are turned into seconds; for example, 3240 ms becomes 3.24 and is shown
            // as "3.2".
            val seconds = (SystemClock.elapsedRealtime() - start) / 1000.0
            if (loc == null) {
                locStatus = Status.BAD
                // An empty error message falls back to the generic failure text; the duration is
                // appended in both cases.
                val err = LocationTracker.errorMessage
                locDesc = (if (err.isEmpty()) "定位失败" else err) +
                    "（耗时 ${"%.1f".format(seconds)} 秒）"
            } else {
                val acc = loc.accuracy
                locStatus = when {
                    // A non-positive accuracy is treated as unknown, and more than 120 m as too
                    // coarse; both give WARN. For example, 35 m gives OK and 150 m gives WARN with
                    // the extra hint line.
                    acc <= 0f -> Status.WARN
                    acc > 120f -> Status.WARN
                    else -> Status.OK
                }
                // Falls back to a generic label when the tracker reports no source name.
                val src = LocationTracker.sourceLabel.ifEmpty { "定位" }
                locDesc = "$src · 精度约 ${acc.toInt()} 米，耗时 ${"%.1f".format(seconds)} 秒\n" +
                    "经度 ${"%.6f".format(loc.longitude)}，纬度 ${"%.6f".format(loc.latitude)}"
                if (locStatus == Status.WARN) {
                    locDesc += "\n精度偏低，室内可能判断不准，建议到窗边重测"
                }
            }
            render()
        }
    }

    // ---------------- 系统设置跳转 ----------------

    private fun openNotificationSetting() {
        // The runtime request applies only on API 33 and above while the permission is not
        // granted; every other case, including older versions, opens app details.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            openAppDetails()
        }
    }

    private fun requestLocationPermission() {
        // Fine and coarse are requested together; the result callback re-reads Perm.hasLocation
        // rather than inspecting the returned map.
        locationPermLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
        )
    }

    private fun openAppDetails() = OemHelper.openAppDetails(this)

    private fun openOverlaySettings() {
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.fromParts("package", packageName, null)
        )
        // Any failure to launch the overlay screen falls back to app details.
        try { startActivity(intent) } catch (e: Exception) { openAppDetails() }
    }

    /**
     * Three levels of fallback: the per-app request dialog, then the general battery optimisation
     * list, then app details.
     */
    private fun requestIgnoreBattery() {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.fromParts("package", packageName, null)
        }
        try {
            startActivity(intent)
        } catch (e: Exception) {
            try {
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (e2: Exception) {
                openAppDetails()
            }
        }
    }

    // ---------------- 测试提醒 ----------------

    /**
     * 端到端测一遍：确保守护服务在跑 → 触发一次测试提醒。
     */
    private fun runTestReminder() {
        // Preconditions are checked in order, and each one redirects the user and stops, so the
        // service is started only with permission and a check-in location.
        if (!Perm.hasLocation(this)) {
            Toast.makeText(this, "请先开启位置权限，否则无法启动守护服务", Toast.LENGTH_LONG).show()
            requestLocationPermission()
            return
        }
        val settings = SettingsStore.load(this)
        if (settings.activeLocation == null) {
            Toast.makeText(this, "请先设置打卡地点，再测试提醒", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, SettingsActivity::class.java))
            return
        }
        // Started before the delayed lookup below, which relies on the instance existing by then.
        ReminderService.start(this)
        Toast.makeText(
            this,
            if (Perm.hasOverlay(this)) "正在弹出测试提醒…" else "已发送测试通知（悬浮窗未开启，只显示通知）",
            Toast.LENGTH_SHORT
        ).show()
        // 标记已完成引导
        markGuided(this)
        // 稍等服务启动后再取实例触发测试提醒
        Handler(Looper.getMainLooper()).postDelayed({
            // Looked up after 700 ms; if the service has not registered by then, the user gets a
            // toast and no test fires.
            val svc = ReminderService.getInstance()
            if (svc == null) {
                Toast.makeText(this, "守护服务未启动，请检查通知与定位权限", Toast.LENGTH_LONG).show()
            } else {
                svc.startTest()
            }
        }, 700)
    }

    /**
     * Persists the guided flag in its own private preferences file, separate from SettingsStore.
     */
    companion object {
        private const val PREF = "diagnose"
        private const val KEY_GUIDED = "guided"

        /** 是否还需要引导用户（尚未完成测试提醒）。 */
        fun shouldGuide(context: Context): Boolean =
            !context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getBoolean(KEY_GUIDED, false)

        /**
         * The flag is only ever set to true here, so once the test has run, shouldGuide stays
         * false until the app data is cleared.
         */
        fun markGuided(context: Context) {
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_GUIDED, true).apply()
        }
    }
}
