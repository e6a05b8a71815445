/*
 * Builds and posts the app's two kinds of notification: a quiet ongoing one for the foreground
 * service and a loud, alarm-style check-in reminder. On Android 8 and later, a notification posted
 * to a channel that does not exist yet is not shown, so createChannels has to run before either
 * builder's channel ID is used. Every reminder is posted under the single ID_REMINDER, so each
 * showReminder call replaces the previous reminder and cancelReminder removes it. The permission
 * helpers let callers decide whether posting, full-screen popups and overlays are possible.
 */
package com.melvira.dailycheckin.core

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.melvira.dailycheckin.R
import com.melvira.dailycheckin.data.Settings
import com.melvira.dailycheckin.ui.MainActivity
import com.melvira.dailycheckin.ui.ReminderActivity

object Notifier {

    /**
     * Android stores the user's per-channel choices under these IDs, so renaming one creates a
     * fresh channel with default settings.
     */
    const val CHANNEL_SERVICE = "checkin_guard"
    const val CHANNEL_REMINDER = "checkin_reminder"

    /**
     * Fixed IDs mean a repeat post updates the notification already shown instead of stacking a
     * second one.
     */
    const val ID_SERVICE = 1001
    const val ID_REMINDER = 1002

    fun createChannels(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // IMPORTANCE_LOW shows the service notification without sound or heads-up.
        val service = NotificationChannel(
            CHANNEL_SERVICE,
            context.getString(R.string.notif_channel_service),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = context.getString(R.string.notif_channel_service_desc)
            setShowBadge(false)
        }

        // 提醒用 IMPORTANCE_HIGH，锁屏可见并震动
        val reminder = NotificationChannel(
            CHANNEL_REMINDER,
            context.getString(R.string.notif_channel_reminder),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.notif_channel_reminder_desc)
            enableVibration(true)
            // The pattern reads as wait 0 ms, vibrate 400 ms, pause 180 ms, vibrate 400 ms.
            vibrationPattern = longArrayOf(0, 400, 180, 400)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(true)
        }

        // Creating a channel whose ID already exists only refreshes its name and description; the
        // importance and vibration the user picked are kept.
        nm.createNotificationChannel(service)
        nm.createNotificationChannel(reminder)
    }

    fun buildServiceNotification(context: Context, text: String): Notification {
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.service_title))
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(open)
            // 前台服务通知立即显示
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    /** kind = "in" 上班打卡 / "out" 下班打卡 */
    fun showReminder(context: Context, settings: Settings, kind: String, pulses: Int, test: Boolean = false) {
        // Any kind other than "out", including an unexpected value, is treated as a start-of-work
        // check-in. For example, kind "in" with pulses 3 gives a title that ends with the count 3.
        val typeText = if (kind == "out") "下班" else "上班"
        val title = if (test) {
            "测试提醒 · 提醒链路正常"
        } else {
            "${typeText}打卡提醒 · 已提醒 $pulses 次"
        }
        val text = if (test) {
            "这是一条测试提醒，能看到说明到点提醒可以正常工作"
        } else if (kind == "out") {
            "下班时间 ${settings.workEnd} 已过，请完成打卡"
        } else {
            "你已在打卡范围内，请完成上班打卡"
        }

        // 全屏提醒横幅(带打卡按钮)
        val fullscreen = PendingIntent.getActivity(
            context, 10,
            Intent(context, ReminderActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(ReminderActivity.EXTRA_KIND, kind),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Each PendingIntent gets its own request code (10–13). Two intents to MainActivity that
        // differ only in extras count as the same PendingIntent when the request code matches, so
        // FLAG_UPDATE_CURRENT would overwrite the plain open intent with the check-in extra.
        val open = PendingIntent.getActivity(
            context, 11, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Snooze goes through an explicit broadcast to ActionReceiver, so tapping it does not
        // bring any screen to the front.
        val snooze = PendingIntent.getBroadcast(
            context, 12,
            Intent(context, ActionReceiver::class.java).setAction("com.melvira.dailycheckin.ACTION_SNOOZE"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // 一键打卡:打开主界面并带上打卡动作
        val checkIn = PendingIntent.getActivity(
            context, 13,
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(MainActivity.EXTRA_ACTION,
                    if (kind == "out") "checkin_out" else "checkin_in"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_REMINDER)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)            // 常驻，不可滑除，强提醒
            .setAutoCancel(false)
            .setOnlyAlertOnce(false)     // 每次重新提醒都再震一次
            .setContentIntent(open)

        // A test reminder gets no buttons and no full-screen popup, and pulses is not shown.
        if (!test) {
            builder.addAction(0, context.getString(R.string.action_snooze), snooze)
            builder.addAction(0, context.getString(R.string.action_checkin), checkIn)
            // 自动弹出全屏提醒
            builder.setFullScreenIntent(fullscreen, true)
        }

        // A pattern of a single 0 means a zero-length wait and no vibration at all.
        if (settings.vibrate) builder.setVibrate(longArrayOf(0, 380, 180, 380))
        else builder.setVibrate(longArrayOf(0))

        // The check runs first so nothing is built or posted when notifications are blocked. The
        // catch covers the permission being withdrawn between the check and the notify call.
        if (canPostNotifications(context)) {
            try {
                NotificationManagerCompat.from(context).notify(ID_REMINDER, builder.build())
            } catch (_: SecurityException) {
                // 通知权限被收回，静默忽略
            }
        }
    }

    /**
     * Every exception is swallowed, so this can be called even when no reminder is showing.
     */
    fun cancelReminder(context: Context) {
        try {
            NotificationManagerCompat.from(context).cancel(ID_REMINDER)
        } catch (_: Exception) {}
    }

    /**
     * Below API 33 there is no runtime notification permission. Even then, a user who switched
     * notifications off in system settings makes this return false; for example, SDK 32 with
     * notifications disabled gives false.
     */
    fun canPostNotifications(context: Context): Boolean {
        val granted = Build.VERSION.SDK_INT < 33 ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        return granted && NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /** Android 14+ 全屏通知需要额外权限,决定能否自动弹出 */
    fun canUseFullScreenIntent(context: Context): Boolean {
        // Before API 34 no extra grant is needed, so the answer is always true.
        if (Build.VERSION.SDK_INT < 34) return true
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return nm.canUseFullScreenIntent()
    }

    /** 悬浮窗权限 */
    fun canDrawOverlays(context: Context): Boolean =
        android.provider.Settings.canDrawOverlays(context)
}
