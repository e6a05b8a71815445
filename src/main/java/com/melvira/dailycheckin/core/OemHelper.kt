/*
 * Opens manufacturer-specific settings screens so the user can allow auto-start and background
 * power use, and stores whether the user has confirmed each step. The manufacturer is detected by
 * lowercase substring matching on Build.MANUFACTURER. openAutoStart and openBackgroundPower walk
 * an ordered list of explicit activity components and stop at the first one tryStart can launch.
 * The two confirmation flags live in a private SharedPreferences file and are written with apply,
 * which saves in the background.
 */
package com.melvira.dailycheckin.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * 国产系统后台保活适配（vivo/iQOO、小米、OPPO、华为等）。
 *
 * 这些系统的自启动/后台耗电开关只能引导用户手动打开：
 *  1. 依次尝试各品牌的私有设置页；
 *  2. 给出品牌专属的手动设置步骤；
 *  3. pendingConfirm 记录等待用户确认的项。
 */
object OemHelper {

    /**
     * Both confirmation booleans read false until their setter has stored a value.
     */
    private const val PREF = "oem_state"
    private const val KEY_AUTOSTART = "autostart_confirmed"
    private const val KEY_BGPOWER = "bgpower_confirmed"

    @Volatile var pendingConfirm: String? = null

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun isAutoStartConfirmed(context: Context) = prefs(context).getBoolean(KEY_AUTOSTART, false)
    fun setAutoStartConfirmed(context: Context, confirmed: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTOSTART, confirmed).apply()
    }

    fun isBgPowerConfirmed(context: Context) = prefs(context).getBoolean(KEY_BGPOWER, false)
    fun setBgPowerConfirmed(context: Context, confirmed: Boolean) {
        prefs(context).edit().putBoolean(KEY_BGPOWER, confirmed).apply()
    }
    /**
     * Lowercasing lets "Xiaomi" or "HUAWEI" match the lowercase tokens below. A null manufacturer
     * becomes "", which matches no family.
     */
    private fun getBrand(): String = (Build.MANUFACTURER ?: "").lowercase()

    fun isVivoFamily(): Boolean = getBrand().contains("vivo") || getBrand().contains("iqoo")
    fun isXiaomiFamily(): Boolean = getBrand().contains("xiaomi") || getBrand().contains("redmi") || getBrand().contains("poco")
    fun isOppoFamily(): Boolean = getBrand().contains("oppo") || getBrand().contains("realme") || getBrand().contains("oneplus")
    fun isHuaweiFamily(): Boolean = getBrand().contains("huawei") || getBrand().contains("honor")

    /** 品牌专属的手动设置说明。 */
    fun manualHint(): String = when {
        // The branches are checked in order and the first match wins, so a manufacturer string
        // containing tokens from two families gets the earlier family's hint.
        isVivoFamily() ->
            "vivo / iQOO 需要手动开两处：\n" +
                    "① i管家 → 应用管理 → 权限管理 → 权限 → 自启动 → 打开「今日打卡」\n" +
                    "② 设置 → 电池 → 后台耗电管理 → 今日打卡 → 允许后台高耗电\n" +
                    "③ 多任务卡片界面下拉本应用卡片，锁定后台"
        isXiaomiFamily() ->
            "小米 / Redmi：设置 → 应用设置 → 应用管理 → 今日打卡 → 自启动 打开；" +
                    "省电策略改为「无限制」；多任务界面长按卡片加锁"
        isOppoFamily() ->
            "OPPO / 一加 / realme：设置 → 电池 → 应用耗电管理 → 今日打卡 → 允许后台运行；" +
                    "设置 → 应用管理 → 今日打卡 → 自启动 打开"
        isHuaweiFamily() ->
            "华为 / 荣耀：设置 → 电池 → 启动管理 → 今日打卡 → 关闭「自动管理」，" +
                    "手动打开三项；多任务界面下拉卡片加锁"
        else ->
            "部分系统会限制后台运行：请在系统设置的「应用管理 → 今日打卡」中" +
                    "允许自启动与后台活动，并在多任务界面锁定本应用"
    }

    /**
     * 依次尝试打开各品牌安全中心的自启动页。
     * 任一页面打开成功返回 true，全部失败返回 false。
     */
    fun openAutoStart(context: Context): Boolean {
        // These components exist only on their own vendor's system, so on most devices every entry
        // before the matching one fails and the loop moves on.
        val candidates = listOf(
            // vivo / iQOO
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"),
            // 小米
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            // OPPO
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            // 华为
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        )
        for (component in candidates) {
            val intent = Intent().apply {
                this.component = component
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Success only means the screen was started; it says nothing about what the user
            // changed there, which is why confirmation is stored separately.
            if (tryStart(context, intent)) return true
        }
        return false
    }

    /** 后台耗电 / 电池优化设置页。 */
    fun openBackgroundPower(context: Context): Boolean {
        val candidates = listOf(
            ComponentName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"),
            ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BatteryOptimizeActivity"),
            ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"),
        )
        for (component in candidates) {
            val intent = Intent().apply {
                this.component = component
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (tryStart(context, intent)) return true
        }
        // 兜底：系统通用的"忽略电池优化"设置页
        val fallback = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // When no vendor screen launches, this falls back to the system-wide battery optimization
        // list, which needs no package data.
        return tryStart(context, fallback)
    }

    /** 应用详情页 */
    fun openAppDetails(context: Context): Boolean {
        // The data URI takes the form package:<this app's package name>, which points the details
        // screen at this app.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return tryStart(context, intent)
    }

    /**
     * startActivity throws ActivityNotFoundException for a component that is not installed and
     * SecurityException for one that is not exported. Both are turned into false so callers can
     * try the next candidate.
     */
    private fun tryStart(context: Context, intent: Intent): Boolean {
        return try {
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }
}
