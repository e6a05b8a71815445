/*
 * Wraps the AMap location SDK behind a stored consent flag and a manifest key. init builds one
 * long-lived client only when both are present, and startContinuous and stopContinuous drive that
 * client. requestOnce builds a throwaway client for each call. Both paths store each successful
 * result in lastLocation, so callers can read the newest AMap position without holding a client.
 * The consent flag lives in shared preferences, so init must run after markAgreed for a new
 * agreement to take effect.
 */
package com.melvira.dailycheckin.core

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption

/**
 * 高德定位。需要用户同意高德隐私政策，并在清单 meta-data「com.amap.api.v2.apikey」里配置 Key；
 * 任一条件不满足或 SDK 出错时不可用，LocationTracker 会降级到系统定位。
 */
object AmapLocator {

    /** 与地图选点页共用的隐私同意记录，任一页面同意后两边都算数。 */
    private const val PREF = "amap_privacy"
    private const val KEY_AGREED = "agreed"
    private const val META_API_KEY = "com.amap.api.v2.apikey"

    /** 持续定位用的客户端；非 null 即可用。 */
    private var client: AMapLocationClient? = null

    /** 最近一次成功的高德定位。 */
    @Volatile var lastLocation: AMapLocation? = null
        private set

    fun privacyAgreed(context: Context): Boolean =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_AGREED, false)

    fun markAgreed(context: Context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_AGREED, true).apply()
    }

    /** 同意隐私政策且配置了 Key 时创建客户端；返回是否就绪。 */
    fun init(context: Context): Boolean {
        // When a client already exists, repeat calls return at once and never build a second
        // client.
        if (client != null) return true
        if (!privacyAgreed(context) || apiKey(context).isEmpty()) return false
        return try {
            val app = context.applicationContext
            // Consent is reported to the SDK before the client is constructed. If any of these
            // calls throws, client stays null and usable() keeps returning false.
            AMapLocationClient.updatePrivacyShow(app, true, true)
            AMapLocationClient.updatePrivacyAgree(app, true)
            client = AMapLocationClient(app)
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun usable(): Boolean = client != null

    /** 单次定位；出错时回调 null。 */
    fun requestOnce(context: Context, callback: (Location?) -> Unit) {
        val once = try {
            // A separate client per call, apart from the continuous one held in client.
            AMapLocationClient(context.applicationContext)
        } catch (_: Throwable) {
            callback(null); return
        }
        once.setLocationOption(
            AMapLocationClientOption()
                .setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
                .setOnceLocation(true),
        )
        // The throwaway client is released on its first callback, whatever the outcome. A null
        // location or a non-success errorCode is reported as null and leaves lastLocation
        // unchanged.
        once.setLocationListener { loc ->
            once.onDestroy()
            if (loc != null && loc.errorCode == AMapLocation.LOCATION_SUCCESS) {
                lastLocation = loc
                callback(loc)
            } else {
                callback(null)
            }
        }
        once.startLocation()
    }

    /** 按 [intervalMs] 持续定位，刷新 lastLocation；返回是否已启动。 */
    fun startContinuous(context: Context, intervalMs: Long): Boolean {
        // Without a client from init, nothing starts. Calling again replaces the option and
        // listener on the same client.
        val c = client ?: return false
        return try {
            c.setLocationOption(
                AMapLocationClientOption()
                    .setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
                    .setInterval(intervalMs),
            )
            // Failed readings are dropped, so lastLocation keeps the previous success.
            c.setLocationListener { loc ->
                if (loc != null && loc.errorCode == AMapLocation.LOCATION_SUCCESS) lastLocation = loc
            }
            c.startLocation()
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun stopContinuous() {
        // Only stops updates; the client is kept, so startContinuous can start it again later.
        try { client?.stopLocation() } catch (_: Throwable) {}
    }

    /** 定位来源文案，以「高德」开头。 */
    fun providerText(): String = "高德定位"

    /**
     * A missing metaData bundle, a missing key or any lookup exception gives an empty string,
     * which init treats as not configured.
     */
    private fun apiKey(context: Context): String = try {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(META_API_KEY).orEmpty()
    } catch (_: Exception) {
        ""
    }
}
