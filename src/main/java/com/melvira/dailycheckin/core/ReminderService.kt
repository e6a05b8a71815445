/*
 * Runs a main-thread loop inside a foreground service. Each tick refreshes location, asks
 * ReminderEngine which reminder is due, and then starts, repeats or stops the ring to match. The
 * tick then re-posts itself after ReminderEngine.PULSE_MS. The companion's instance lets other
 * code reach the running service to force an immediate re-check or a test ring.
 */
package com.melvira.dailycheckin.core

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import com.melvira.dailycheckin.R
import com.melvira.dailycheckin.data.SettingsStore
import com.melvira.dailycheckin.ui.ReminderActivity

/**
 * 打卡守护服务：前台常驻，每个节拍（ReminderEngine.PULSE_MS）保持定位更新，
 * 判断是否该响，该响就持续提醒直到打卡或稍后提醒。
 */
class ReminderService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private val ticker = object : Runnable {
        override fun run() {
            evaluate()
            // Re-posting after evaluate keeps a single ticker chain, which onDestroy removes along
            // with all other callbacks.
            handler.postDelayed(this, ReminderEngine.PULSE_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Notifier.createChannels(this)
        // The service is launched with startForegroundService, so it enters the foreground here
        // before doing any other work.
        startForeground(Notifier.ID_SERVICE, Notifier.buildServiceNotification(this, getString(R.string.service_text_idle)))
        instance = this
        handler.post(ticker)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        LocationTracker.stopUpdates(this)
        // Clears only a reference to this object, so a newer instance that registered in the
        // meantime is not erased.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** 打卡或稍后提醒之后立即重新判断，不等下一个节拍。 */
    fun onExternalChange() = evaluate()

    /** 测试提醒：发一条不带按钮的提醒通知，有悬浮窗权限时弹出提醒界面；下一个节拍没有到点的提醒就收起。 */
    fun startTest() {
        // An empty ringKind means nothing is ringing, so the test falls back to "in".
        val kind = ReminderEngine.ringKind.ifEmpty { "in" }
        if (!ReminderEngine.isRinging()) ReminderEngine.startRing(kind)
        Notifier.showReminder(this, SettingsStore.load(this), kind, 0, test = true)
        if (Notifier.canDrawOverlays(this)) popScreen(kind)
    }

    private fun popScreen(kind: String) = startActivity(
        Intent(this, ReminderActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(ReminderActivity.EXTRA_KIND, kind),
    )

    private fun evaluate() {
        LocationTracker.startUpdates(this)
        val settings = SettingsStore.load(this)
        val kind = ReminderEngine.eligibleKind(this, settings)
        if (kind == null) {
            // 已打卡、已稍后或不再到点：停止响铃并收起提醒
            if (ReminderEngine.isRinging()) {
                ReminderEngine.stopRing()
                Notifier.cancelReminder(this)
            }
            return
        }
        // A different kind restarts the ring and may pop the screen. This includes the first ring,
        // when ringKind is still empty. The same kind only adds a pulse, so the screen pops once
        // per ring rather than on every tick.
        if (kind != ReminderEngine.ringKind) {
            ReminderEngine.startRing(kind)
            // 全屏提醒开启且有悬浮窗权限时，直接盖在其他应用上弹出提醒界面
            if (settings.fullScreen && Notifier.canDrawOverlays(this)) popScreen(kind)
        } else {
            ReminderEngine.pulse()
        }
        // Reposted on every tick with the current pulse count.
        Notifier.showReminder(this, settings, kind, ReminderEngine.pulses)
    }

    companion object {
        /** 运行中的实例，未运行时为 null。 */
        @Volatile
        private var instance: ReminderService? = null

        fun getInstance(): ReminderService? = instance

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, ReminderService::class.java))
        }
    }
}
