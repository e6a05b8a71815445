/*
 * Main screen that shows today's check-in state, distance to the check-in point and an in-app
 * reminder banner, and starts check-ins. A one-second ticker calls render, which takes one
 * ReminderEngine snapshot and copies it into the views. onResume clears the cached record and
 * settings, asks for missing permissions, requests one location fix and starts ReminderService
 * when location is granted. A check-in goes from requestCheckIn to performCheckIn and
 * CheckInManager.checkIn, and each failure code maps to a dialog or toast. Notification taps
 * arrive as an EXTRA_ACTION extra and are de-duplicated through handledAction, which is kept in
 * the saved-state bundle.
 */
package com.melvira.dailycheckin.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.melvira.dailycheckin.R
import com.melvira.dailycheckin.core.CheckInManager
import com.melvira.dailycheckin.core.GeoUtils
import com.melvira.dailycheckin.core.LocationTracker
import com.melvira.dailycheckin.core.Notifier
import com.melvira.dailycheckin.core.Perm
import com.melvira.dailycheckin.core.ReminderActions
import com.melvira.dailycheckin.core.ReminderEngine
import com.melvira.dailycheckin.core.ReminderService
import com.melvira.dailycheckin.data.SettingsStore
import kotlin.math.roundToInt

class MainActivity : AppCompatActivity() {

    private lateinit var tvDate: TextView
    private lateinit var tvWeek: TextView
    private lateinit var tvWorkdayTag: TextView
    private lateinit var tvClock: TextView
    private lateinit var tvWorkdayHint: TextView

    private lateinit var inDot: View
    private lateinit var tvInTime: TextView
    private lateinit var tvInSub: TextView
    private lateinit var outDot: View
    private lateinit var tvOutTime: TextView
    private lateinit var tvOutSub: TextView

    private lateinit var tvLocName: TextView
    private lateinit var tvLocAddr: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvRangeText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvRangeFoot: TextView
    private lateinit var tvTip: TextView
    private lateinit var tvPermHint: TextView

    private lateinit var btnInLabel: TextView
    private lateinit var btnInSub: TextView
    private lateinit var btnOutLabel: TextView
    private lateinit var btnOutSub: TextView
    private lateinit var reminderHost: FrameLayout

    /**
     * Bound to the main looper, so the ticker and everything render touches run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null exactly while the banner is inflated and attached to reminderHost;
     * hideInAppReminder sets it back to null.
     */
    private var reminderView: View? = null
    /**
     * Set when onCreate opens DiagnoseActivity and when a permission result arrives; the next
     * onResume clears it instead of prompting again.
     */
    private var skipPermissionOnce = false
    /**
     * Last EXTRA_ACTION value acted on; it is compared against the incoming extra so one tap
     * triggers one check-in.
     */
    private var handledAction: String? = null

    /**
     * Reposts itself every 1000 ms, so the clock and ringing state refresh once per second until
     * onPause removes it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Registered in a field initializer, which runs before the activity is started. The callback
     * ignores the granted map and lets afterPermissionResult re-check through Perm.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { afterPermissionResult() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        bindViews()
        bindActions()
        // Restored so a recreated activity does not repeat a notification action it already
        // handled.
        handledAction = savedInstanceState?.getString(KEY_HANDLED)
        // The guide opens only once (markGuided) and only while some permission is missing;
        // skipPermissionOnce stops the next onResume from putting a system permission prompt over
        // the diagnose screen.
        if (DiagnoseActivity.shouldGuide(this) && !Perm.allReady(this)) {
            DiagnoseActivity.markGuided(this)
            skipPermissionOnce = true
            startActivity(Intent(this, DiagnoseActivity::class.java))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        handledAction?.let { outState.putString(KEY_HANDLED, it) }
    }

    override fun onResume() {
        super.onResume()
        // 强制刷新记录与配置缓存
        ReminderEngine.invalidateRecord()
        SettingsStore.invalidate()
        if (skipPermissionOnce) {
            skipPermissionOnce = false
        } else {
            ensurePermissions()
        }
        // The fix callback is wrapped in runOnUiThread, so render reaches the views on the main
        // thread whichever thread delivers the location.
        if (Perm.hasLocation(this)) {
            LocationTracker.requestSingle(this) { runOnUiThread { render() } }
            ReminderService.start(this)
        }
        // Removing before posting keeps a single ticker chain even if onResume runs twice without
        // onPause.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
        // Also called from onNewIntent; handledAction stops the second call from acting on the
        // same tap.
        handleActionFromIntent()
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(ticker)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces getIntent() so handleActionFromIntent reads the extra of the newest
        // notification tap.
        setIntent(intent)
        handledAction = null
        handleActionFromIntent()
    }

    private fun bindViews() {
        tvDate = findViewById(R.id.dateText)
        tvWeek = findViewById(R.id.weekText)
        tvWorkdayTag = findViewById(R.id.workdayTag)
        tvClock = findViewById(R.id.clockText)
        tvWorkdayHint = findViewById(R.id.workdayHint)

        inDot = findViewById(R.id.inDot)
        tvInTime = findViewById(R.id.inTimeText)
        tvInSub = findViewById(R.id.inSub)
        outDot = findViewById(R.id.outDot)
        tvOutTime = findViewById(R.id.outTimeText)
        tvOutSub = findViewById(R.id.outSub)

        tvLocName = findViewById(R.id.locName)
        tvLocAddr = findViewById(R.id.locAddr)
        tvDistance = findViewById(R.id.distanceText)
        tvRangeText = findViewById(R.id.rangeText)
        progressBar = findViewById(R.id.rangeProgress)
        tvRangeFoot = findViewById(R.id.rangeFoot)
        tvTip = findViewById(R.id.tipText)
        tvPermHint = findViewById(R.id.permHint)

        btnInLabel = findViewById(R.id.btnCheckInLabel)
        btnInSub = findViewById(R.id.btnCheckInSub)
        btnOutLabel = findViewById(R.id.btnCheckOutLabel)
        btnOutSub = findViewById(R.id.btnCheckOutSub)

        reminderHost = findViewById(R.id.reminderHost)
    }

    private fun bindActions() {
        findViewById<View>(R.id.btnCheckIn).setOnClickListener { requestCheckIn("in") }
        findViewById<View>(R.id.btnCheckOut).setOnClickListener { requestCheckIn("out") }
        findViewById<View>(R.id.btnRecords).setOnClickListener {
            startActivity(Intent(this, RecordsActivity::class.java))
        }
        findViewById<View>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<View>(R.id.btnRelocate).setOnClickListener {
            Toast.makeText(this, "正在定位…", Toast.LENGTH_SHORT).show()
            LocationTracker.requestSingle(this) { runOnUiThread { render() } }
        }
    }

    /**
     * Every view comes from one snapshot, so all fields on screen match. Called each second and
     * after location fixes, check-ins and permission results.
     */
    internal fun render() {
        val s = ReminderEngine.snapshot(this)

        tvDate.text = s.dateText
        tvWeek.text = s.weekdayText
        tvClock.text = s.clock
        tvWorkdayHint.text = s.workdayHint

        tvWorkdayTag.text = s.workdayTag
        tvWorkdayTag.setBackgroundResource(
            if (s.isWorkday) R.drawable.bg_chip_blue else R.drawable.bg_chip_green
        )
        tvWorkdayTag.setTextColor(
            ContextCompat.getColor(this, if (s.isWorkday) R.color.primary else R.color.success)
        )

        inDot.setBackgroundResource(if (s.inDone) R.drawable.dot_ok else R.drawable.dot_wait)
        outDot.setBackgroundResource(if (s.outDone) R.drawable.dot_ok else R.drawable.dot_wait)
        tvInTime.text = s.inTime
        tvInSub.text = s.inSub
        tvOutTime.text = s.outTime
        tvOutSub.text = s.outSub
        tvInTime.setTextColor(
            ContextCompat.getColor(this, if (s.inDone) R.color.success else R.color.text_secondary)
        )
        tvOutTime.setTextColor(
            ContextCompat.getColor(this, if (s.outDone) R.color.success else R.color.text_secondary)
        )

        tvLocName.text = s.locationName
        tvLocAddr.text = s.locationAddress
        // An empty address hides the line completely instead of leaving a blank gap.
        tvLocAddr.visibility = if (s.locationAddress.isEmpty()) View.GONE else View.VISIBLE
        tvDistance.text = s.distanceText
        tvRangeText.text = s.rangeText
        tvRangeText.setTextColor(
            ContextCompat.getColor(this, if (s.inRange) R.color.success else R.color.warn)
        )
        progressBar.progress = s.rangeProgress

        // Accuracy is appended only when positive; for example 12.6f rounds to ±13 meters.
        val accuracy = LocationTracker.accuracy
        var foot = "打卡范围 ${s.radiusText} · ${s.intervalText}"
        if (accuracy > 0f) foot += " · 精度 ±${accuracy.roundToInt()} 米"
        tvRangeFoot.text = foot
        tvTip.text = s.tip

        btnInLabel.text = if (s.inDone) "已打上班卡" else "上班打卡"
        // The sub-label shows the recorded time after a check-in, otherwise the configured start
        // time.
        btnInSub.text = if (s.inDone) s.inTime else "${s.workStart} 起"
        btnOutLabel.text = if (s.outDone) "已打下班卡" else "下班打卡"
        btnOutSub.text = if (s.outDone) s.outTime else "${s.workEnd} 起"

        findViewById<View>(R.id.btnCheckIn).setBackgroundResource(
            if (s.inDone) R.drawable.bg_btn_ghost else R.drawable.bg_btn_primary
        )
        findViewById<View>(R.id.btnCheckOut).setBackgroundResource(
            if (s.outDone) R.drawable.bg_btn_ghost else R.drawable.bg_btn_teal
        )

        // An empty summary means nothing is missing. The click listener is set again on every
        // render and simply replaces the previous one.
        val missing = Perm.missingSummary(this)
        if (missing.isEmpty()) {
            tvPermHint.visibility = View.GONE
        } else {
            tvPermHint.visibility = View.VISIBLE
            tvPermHint.text = "⚠ $missing\n点此运行「权限自检」，逐项开启（约 1 分钟）"
            tvPermHint.setOnClickListener {
                startActivity(Intent(this, DiagnoseActivity::class.java))
            }
        }

        // Runs last so the banner shows the same snapshot, including the clock, as the main card.
        updateInAppReminder(s)
    }

    private fun updateInAppReminder(s: ReminderEngine.Snapshot) {
        // 有悬浮窗权限时不显示应用内提醒条
        val shouldShow = s.ringing && !Notifier.canDrawOverlays(this)
        // When the banner should not show, it is removed even if it was never shown;
        // hideInAppReminder tolerates that.
        if (!shouldShow) {
            hideInAppReminder()
            return
        }
        // Inflated only once, with attachToRoot false and added by hand; later ticks only refresh
        // its texts.
        if (reminderView == null) {
            val view = layoutInflater.inflate(R.layout.view_reminder, reminderHost, false)
            view.findViewById<TextView>(R.id.btnReminderSnooze).setOnClickListener {
                // snooze returns the snooze length in minutes, which the toast reports.
                val minutes = ReminderActions.snooze(this)
                hideInAppReminder()
                Toast.makeText(this, "$minutes 分钟后再提醒", Toast.LENGTH_SHORT).show()
            }
            view.findViewById<TextView>(R.id.btnReminderCheck).setOnClickListener {
                // An empty ringKind falls back to "in"; skipConfirm avoids asking about
                // overwriting, because the reminder itself asked for this check-in.
                val kind = ReminderEngine.ringKind.ifEmpty { "in" }
                hideInAppReminder()
                requestCheckIn(kind, skipConfirm = true)
            }
            reminderHost.addView(view)
            reminderHost.visibility = View.VISIBLE
            reminderView = view
        }
        // Refreshed on every call, so the banner clock and count text move with the ticker.
        reminderView?.apply {
            findViewById<TextView>(R.id.reminderKind).text = s.reminderKindText
            findViewById<TextView>(R.id.reminderClock).text = s.clock
            findViewById<TextView>(R.id.reminderMeta).text = s.reminderMeta
            findViewById<TextView>(R.id.reminderHint).text = s.reminderHint
            findViewById<TextView>(R.id.reminderCount).text = s.reminderCountText
            findViewById<TextView>(R.id.btnReminderSnooze).text = s.reminderSnoozeText
        }
    }

    private fun hideInAppReminder() {
        reminderHost.visibility = View.GONE
        // The view is detached as well as hidden, so the next ringing state inflates a fresh
        // banner.
        reminderView?.let { reminderHost.removeView(it) }
        reminderView = null
    }

    /** @param skipConfirm 为 true 时不再询问是否覆盖今天已有的打卡 */
    private fun requestCheckIn(kind: String, skipConfirm: Boolean = false, allowOutOfRange: Boolean = false) {
        // Any kind other than "in" is treated as the check-out side for the already-done test and
        // the label.
        val record = ReminderEngine.todayRecord(this)
        val already = if (kind == "in") record.hasIn else record.hasOut
        val label = if (kind == "in") "上班" else "下班"

        // The overwrite dialog calls performCheckIn directly, so the question is asked once and
        // allowOutOfRange passes through unchanged.
        if (already && !skipConfirm) {
            AlertDialog.Builder(this)
                .setTitle("今日已打卡")
                .setMessage("今天已经打过${label}卡，是否覆盖为当前时间？")
                .setNegativeButton("取消", null)
                .setPositiveButton("覆盖") { _, _ -> performCheckIn(kind, allowOutOfRange) }
                .show()
            return
        }
        performCheckIn(kind, allowOutOfRange)
    }

    private fun performCheckIn(kind: String, allowOutOfRange: Boolean) {
        // On success the cached record is dropped before render, so the new time shows at once
        // rather than on the next cache refresh.
        when (val r = CheckInManager.checkIn(this, kind, allowOutOfRange)) {
            is CheckInManager.Result.Ok -> {
                val label = if (kind == "in") "上班" else "下班"
                Toast.makeText(this, "${label}打卡成功 ${r.time}", Toast.LENGTH_SHORT).show()
                // 立即刷新记录缓存
                ReminderEngine.invalidateRecord()
                render()
            }
            is CheckInManager.Result.Failure -> handleFailure(kind, r)
        }
    }

    private fun handleFailure(kind: String, r: CheckInManager.Result.Failure) {
        // Failure codes are matched as plain strings; any code not listed shows r.message in a
        // long toast.
        when (r.code) {
            "OUT_OF_RANGE" -> {
                // The radius in the message is read from SettingsStore when the dialog is built.
                // Confirming retries through performCheckIn with allowOutOfRange true, so the
                // overwrite question is not asked again.
                AlertDialog.Builder(this)
                    .setTitle("不在打卡范围内")
                    .setMessage(
                        "当前距打卡点 ${GeoUtils.formatDistance(r.distance)}，" +
                        "超出设置的 ${SettingsStore.load(this).radius} 米。" +
                        "是否按「外勤打卡」记录？"
                    )
                    .setNegativeButton("取消", null)
                    .setPositiveButton("外勤打卡") { _, _ -> performCheckIn(kind, true) }
                    .show()
            }
            "NO_LOCATION_SET" -> {
                // The positive button only opens SettingsActivity; the check-in is not retried
                // after returning.
                AlertDialog.Builder(this)
                    .setTitle("还没有打卡地点")
                    .setMessage("请先到「设置」中添加打卡地点，再开始打卡。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("去设置") { _, _ ->
                        startActivity(Intent(this, SettingsActivity::class.java))
                    }
                    .show()
            }
            "LOCATION_STALE" -> {
                // A fresh fix is requested and render runs when it arrives, but the user must tap
                // check-in again.
                Toast.makeText(this, r.message, Toast.LENGTH_SHORT).show()
                LocationTracker.requestSingle(this) { runOnUiThread { render() } }
            }
            else -> Toast.makeText(this, r.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Runs from both onNewIntent and onResume, so one notification action can arrive here twice.
     * The action is recorded in handledAction and its extra is removed, so it is acted on only
     * once. A new intent clears handledAction, so the same action tapped again is acted on.
     */
    private fun handleActionFromIntent() {
        // A missing intent or missing extra ends here without touching handledAction.
        val action = intent?.getStringExtra(EXTRA_ACTION) ?: return
        if (action == handledAction) return
        handledAction = action
        // Unknown action values are still recorded and their extra removed, but nothing else
        // happens.
        when (action) {
            "checkin_in" -> requestCheckIn("in", skipConfirm = true)
            "checkin_out" -> requestCheckIn("out", skipConfirm = true)
        }
        intent?.removeExtra(EXTRA_ACTION)
    }

    /**
     * Collects only the runtime permissions still missing. Notification permission exists only
     * from API 33 (TIRAMISU) on, and fine and coarse location are requested together. An empty
     * list shows no prompt.
     */
    private fun ensurePermissions() {
        val missing = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) missing.add(Manifest.permission.POST_NOTIFICATIONS)
        if (!LocationTracker.hasPermission(this)) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION)
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (missing.isNotEmpty()) {
            permissionLauncher.launch(missing.toTypedArray())
        }
    }

    private fun afterPermissionResult() {
        // The result arrives just before onResume, which then must not ask again.
        skipPermissionOnce = true
        // Mirrors the start-up steps of onResume for the case where location was just granted;
        // render then updates the permission hint.
        if (Perm.hasLocation(this)) {
            LocationTracker.requestSingle(this) { runOnUiThread { render() } }
            ReminderService.start(this)
        }
        render()
    }

    companion object {
        /**
         * Intent extra key for notification actions; handleActionFromIntent acts on the values
         * "checkin_in" and "checkin_out".
         */
        const val EXTRA_ACTION = "extra_action"
        /**
         * Bundle key under which handledAction survives activity recreation.
         */
        private const val KEY_HANDLED = "handled_action"
    }
}
