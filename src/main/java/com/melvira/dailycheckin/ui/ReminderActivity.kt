/*
 * Shows a full-screen reminder that re-reads ReminderEngine's snapshot once a second while the
 * screen is resumed, and closes itself as soon as the snapshot stops ringing. The kind string
 * comes from the launching intent, then from ReminderEngine.ringKind, then defaults to "in". The
 * snooze and check-in buttons hand off to ReminderActions, and a failed check-in passes the work
 * to MainActivity. Back presses are swallowed, so the user has to pick one of the buttons.
 */
package com.melvira.dailycheckin.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.melvira.dailycheckin.R
import com.melvira.dailycheckin.core.CheckInManager
import com.melvira.dailycheckin.core.ReminderActions
import com.melvira.dailycheckin.core.ReminderEngine

/**
 * 闹钟式提醒界面：每秒刷新提醒状态，打卡 / 稍后提醒后自动关闭。
 */
class ReminderActivity : AppCompatActivity() {

    companion object { const val EXTRA_KIND = "kind" }

    /**
     * Any value other than "out" is treated as a clock-in when handing off to MainActivity.
     */
    private var kind: String = "in"
    private lateinit var tvKind: TextView
    private lateinit var tvClock: TextView
    private lateinit var tvMeta: TextView
    private lateinit var tvHint: TextView
    private lateinit var tvCount: TextView
    private lateinit var btnSnooze: TextView
    private lateinit var btnCheck: TextView

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after each render, which gives one refresh per second on the main thread
     * until its callbacks are removed.
     */
    private val ticker = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_reminder)

        // ifEmpty makes an empty ringKind fall back to "in" as well, not only a missing extra.
        kind = intent.getStringExtra(EXTRA_KIND)
            ?: ReminderEngine.ringKind.ifEmpty { "in" }

        tvKind = findViewById(R.id.reminderKind)
        tvClock = findViewById(R.id.reminderClock)
        tvMeta = findViewById(R.id.reminderMeta)
        tvHint = findViewById(R.id.reminderHint)
        tvCount = findViewById(R.id.reminderCount)
        btnSnooze = findViewById(R.id.btnReminderSnooze)
        btnCheck = findViewById(R.id.btnReminderCheck)

        btnSnooze.setOnClickListener {
            // The returned minute count is used only in the toast, and the screen closes right
            // away either way.
            val mins = ReminderActions.snooze(this)
            Toast.makeText(this, "$mins 分钟后再提醒", Toast.LENGTH_SHORT).show()
            finish()
        }
        btnCheck.setOnClickListener {
            // Ok closes the screen; Failure sends the check-in to MainActivity instead of retrying
            // here.
            when (val r = ReminderActions.checkIn(this, kind)) {
                is CheckInManager.Result.Ok -> {
                    Toast.makeText(this, "打卡成功 ${r.time}", Toast.LENGTH_SHORT).show()
                    finish()
                }
                is CheckInManager.Result.Failure -> {
                    // 打卡失败：转到主界面执行
                    val i = Intent(this, MainActivity::class.java).apply {
                        // CLEAR_TOP brings an existing MainActivity in the task to the front and
                        // drops any activities stacked above it.
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        putExtra(MainActivity.EXTRA_ACTION,
                            if (kind == "out")
                                "checkin_out" else "checkin_in"
                        )
                    }
                    startActivity(i)
                    finish()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Removing first means repeated onResume calls cannot leave two tickers running at double
        // rate.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(ticker)
    }

    override fun onDestroy() {
        // A null token removes every pending post on this handler, including any ticker that is
        // still queued.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun render() {
        val snap = ReminderEngine.snapshot(this)
        // Checked before any view update, so a reminder handled elsewhere closes this screen on
        // the next tick.
        if (!snap.ringing) {
            // 不再响铃时关闭
            finish(); return
        }
        tvKind.text = snap.reminderKindText
        tvClock.text = snap.clock
        tvMeta.text = snap.reminderMeta
        tvHint.text = snap.reminderHint
        tvCount.text = snap.reminderCountText
        btnSnooze.text = snap.reminderSnoozeText
        btnCheck.text = "马上打卡"
        // 常亮
        window.decorView.keepScreenOn = true
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    @Deprecated("提醒界面不允许直接返回关闭")
    @Suppress("DEPRECATION")
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // 提醒界面不允许直接返回关闭，需显式点"稍后"或"马上打卡"
    }
}
