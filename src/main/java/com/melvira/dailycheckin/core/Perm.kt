/*
 * Collects the permission and system-state checks in one place, mostly by delegating to Notifier
 * and LocationTracker, so screens can show per-item status. allReady leaves out background
 * location while missingSummary includes it, so on API 29+ allReady can be true while the summary
 * is still non-empty.
 */
package com.melvira.dailycheckin.core

import android.content.Context
import android.os.Build
import android.os.PowerManager

/** 各项权限/状态的统一判定。 */
object Perm {

    fun hasNotifications(context: Context): Boolean = Notifier.canPostNotifications(context)

    fun hasLocation(context: Context): Boolean = LocationTracker.hasPermission(context)

    /** 后台定位单独授权（Android 10+）。 */
    fun hasBackgroundLocation(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 29) LocationTracker.hasBackgroundPermission(context) else true

    fun hasOverlay(context: Context): Boolean = Notifier.canDrawOverlays(context)

    fun ignoringBattery(context: Context): Boolean {
        // If the power service is unavailable or is not a PowerManager, this reports the app as
        // not whitelisted.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** 是否全部就绪（不含后台定位）。 */
    fun allReady(context: Context): Boolean =
        hasNotifications(context) && hasLocation(context) && hasOverlay(context) && ignoringBattery(context)

    fun statusText(granted: Boolean): String = if (granted) "已开启" else "去开启"

    /**
     * 列出尚未开启的权限。
     * 返回空字符串表示都没问题。
     */
    fun missingSummary(context: Context): String {
        // Items are listed in a fixed order. For example, if only the overlay and battery
        // whitelist are missing, the summary lists exactly those two, joined by the Chinese
        // enumeration comma.
        val missing = buildList {
            if (!hasNotifications(context)) add("通知")
            if (!hasLocation(context)) add("位置")
            if (!hasBackgroundLocation(context)) add("后台位置")
            if (!hasOverlay(context)) add("悬浮窗")
            if (!ignoringBattery(context)) add("电池白名单")
        }
        return if (missing.isEmpty()) "" else "还缺少：" + missing.joinToString("、") + "，到「设置 → 必要权限」开启"
    }
}
