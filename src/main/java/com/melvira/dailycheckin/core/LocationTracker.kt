/*
 * Keeps one process-wide location cache (fix, timestamp, accuracy, source label, status, error
 * text) that callers read after asking for a fix. requestSingle and startUpdates try AmapLocator
 * first and fall back to the system LocationManager, and both write their results through apply.
 * requestSingle and requestSingleFromSystem finish by calling their callback at most once.
 * startUpdates is meant to be called again and again, since each call re-checks the AmapLocator
 * warm-up window before switching to system updates. stopUpdates ends both kinds of continuous
 * updates.
 */
package com.melvira.dailycheckin.core

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import com.melvira.dailycheckin.data.LocationPoint

/**
 * 手机定位。
 *
 * 两级策略：
 *   1. 首选 高德 AmapLocator；
 *   2. 未配置或初始化失败时降级 系统 LocationManager（gps/network）。
 *
 * 系统定位的监听和超时都挂在主 Looper 上。
 */
object LocationTracker {

    const val STATUS_IDLE = "idle"
    const val STATUS_LOCATING = "locating"
    const val STATUS_OK = "ok"
    const val STATUS_DENIED = "denied"
    const val STATUS_ERROR = "error"

    /** 高德持续定位启动后还没有缓存时的等待时长，超过后降级到系统定位。 */
    private const val AMAP_WARMUP_MS = 90_000L

    /**
     * How long a single system request waits for a GPS or network fix before it falls back to the
     * stale last-known fix or reports a timeout.
     */
    private const val SINGLE_TIMEOUT_MS = 15_000L
    /** 缓存的位置多少毫秒内算新鲜。 */
    private const val FRESH_MS = 60_000L

    @Volatile var lastLocation: Location? = null
        private set
    @Volatile var lastAt: Long = 0L
        private set
    @Volatile var status: String = STATUS_IDLE
        private set
    /**
     * True only while AmapLocator continuous mode was started by startUpdates and has not been
     * stopped or abandoned after the warm-up.
     */
    private var amapContinuous: Boolean = false
    private var amapStartedAt: Long = 0L
    @Volatile var accuracy: Float = -1f  // 米，-1 表示未知
        private set
    @Volatile var sourceLabel: String = ""   // 定位来源文案
        private set
    @Volatile var errorMessage: String = ""
        private set

    /**
     * Non-null while system continuous updates are registered, and used by startSystemUpdates as
     * an idempotence guard.
     */
    private var updatesListener: LocationListener? = null
    private var locatingCallback: ((Location?) -> Unit)? = null

    fun hasPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    fun hasBackgroundPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    /**
     * Age is measured against the fix's own time, so a fix stamped 60 000 ms ago is still fresh
     * and one stamped 60 001 ms ago is not.
     */
    fun isFresh(): Boolean {
        lastLocation ?: return false
        val age = System.currentTimeMillis() - lastAt
        return age <= FRESH_MS
    }

    /** 距目标点的直线距离（米）。无定位或缓存过期时返回 null。 */
    fun distanceTo(point: LocationPoint?): Float? {
        val cur = lastLocation ?: return null
        val p = point ?: return null
        // Freshness is checked only after both null checks, so a missing point returns null even
        // when the cache is fresh.
        if (!isFresh()) return null
        return GeoUtils.distanceMeters(cur.latitude, cur.longitude, p.lat, p.lng)
    }

    /**
     * 距目标点的直线距离（米）；allowStale 为 true 时不检查缓存是否过期。
     */
    fun distanceTo(point: LocationPoint?, allowStale: Boolean): Float? {
        val cur = lastLocation ?: return null
        val p = point ?: return null
        if (!allowStale && !isFresh()) return null
        return GeoUtils.distanceMeters(cur.latitude, cur.longitude, p.lat, p.lng)
    }

    private fun manager(context: Context): LocationManager? =
        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    /** 更新缓存的位置、精度与来源文案。 */
    internal fun apply(location: Location, source: String) {
        lastLocation = location
        // Freshness is measured from Location.time, so a cached fix keeps its age. A 50 s old
        // cached fix applied now counts as fresh for another 10 s.
        lastAt = location.time
        status = STATUS_OK
        errorMessage = ""
        // Callers treat -1 as unknown accuracy, because a Location without accuracy would
        // otherwise report 0.
        accuracy = if (location.hasAccuracy()) location.accuracy else -1f
        // Any source key other than the AmapLocator one gets the fixed system label, and
        // requestSingle and startUpdates test that label's prefix to tell where the cached fix
        // came from.
        sourceLabel = if (source == SOURCE_AMAP) AmapLocator.providerText() else "系统定位"
    }

    private const val SOURCE_AMAP = "amap"
    private const val SOURCE_SYSTEM = "system"

    /** 从 gps、network、passive 三处取缓存最新的那个。 */
    private fun bestLastKnown(lm: LocationManager): Location? {
        val providers = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        )
        var best: Location? = null
        for (p in providers) {
            // A provider that throws or has no fix is skipped. A newer fix replaces the current
            // best only when its time is strictly greater, so on a tie the earlier provider in the
            // list (gps) wins.
            val l = try { lm.getLastKnownLocation(p) } catch (_: Exception) { null } ?: continue
            if (best == null || l.time > best.time) best = l
        }
        return best
    }

    /**
     * 单次定位。优先高德；高德失败时若有新鲜的高德缓存就用缓存，否则降级到系统定位。
     */
    fun requestSingle(context: Context, callback: ((Location?) -> Unit)? = null) {
        if (!hasPermission(context)) {
            status = STATUS_DENIED
            errorMessage = "未授权位置权限"
            callback?.invoke(null)
            return
        }
        // 首选高德。
        if (AmapLocator.init(context) && AmapLocator.usable()) {
            status = STATUS_LOCATING
            AmapLocator.requestOnce(context) { loc ->
                if (loc != null) {
                    apply(loc, SOURCE_AMAP)
                    callback?.invoke(loc)
                } else {
                    val last = lastLocation
                    // If AmapLocator returns nothing, a cached fix is still reused when it is
                    // fresh and came from AmapLocator; otherwise the system path runs with the
                    // same callback.
                    if (last != null && isFresh() && sourceLabel.startsWith("高德")) {
                        callback?.invoke(last)
                    } else {
                        requestSingleFromSystem(context, callback)
                    }
                }
            }
            // Returning here keeps the system path from also running while the AmapLocator request
            // is pending.
            return
        }
        requestSingleFromSystem(context, callback)
    }

    /**
     * 高德不可用时降级到系统定位，监听和超时 Handler 都挂在主 Looper。
     */
    internal fun requestSingleFromSystem(context: Context, callback: ((Location?) -> Unit)?) {
        val lm = manager(context)
        if (lm == null) {
            status = STATUS_ERROR
            errorMessage = "系统定位服务不可用"
            callback?.invoke(null)
            return
        }
        val bestCached = bestLastKnown(lm)
        // This check is strict (< FRESH_MS) where isFresh uses <=. A last-known fix 30 s old is
        // returned at once and no listener is registered.
        if (bestCached != null && System.currentTimeMillis() - bestCached.time < FRESH_MS) {
            apply(bestCached, SOURCE_SYSTEM)
            callback?.invoke(bestCached)
            return
        }
        status = STATUS_LOCATING
        // The listener and the timeout share this flag. Both run on the main Looper, so whichever
        // runs first sets it and the other does nothing. With gps and network both registered,
        // only the first fix is used.
        var finished = false
        val mainHandler = Handler(Looper.getMainLooper())
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (finished) return
                finished = true
                apply(location, SOURCE_SYSTEM)
                try { lm.removeUpdates(this) } catch (_: Exception) {}
                // Removes the pending timeout so it cannot fire after a fix has arrived.
                mainHandler.removeCallbacksAndMessages(null)
                callback?.invoke(location)
            }
        }
        try {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
            }
            val gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val netEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // With both providers off, no listener was registered. STATUS_ERROR is set after
            // apply, so the caller gets the old fix together with an error message.
            if (!gpsEnabled && !netEnabled) {
                if (bestCached != null) {
                    apply(bestCached, SOURCE_SYSTEM)
                    status = STATUS_ERROR
                    errorMessage = "手机定位已关闭，使用的是上次位置"
                    callback?.invoke(bestCached)
                } else {
                    status = STATUS_ERROR
                    errorMessage = "手机定位已关闭，请在系统设置中打开「位置信息」"
                    callback?.invoke(null)
                }
                return
            }
            // By this point bestCached is older than FRESH_MS, or the early return would have
            // taken it. After apply, isFresh stays false because lastAt takes that old fix's time.
            mainHandler.postDelayed({
                if (finished) return@postDelayed
                finished = true
                try { lm.removeUpdates(listener) } catch (_: Exception) {}
                if (bestCached != null) {
                    apply(bestCached, SOURCE_SYSTEM)
                    callback?.invoke(bestCached)
                } else {
                    status = STATUS_ERROR
                    errorMessage = "定位超时。室内信号差时，请到窗边重试，或在系统设置里打开「WLAN 扫描辅助定位」"
                    callback?.invoke(null)
                }
            }, SINGLE_TIMEOUT_MS)
        } catch (e: SecurityException) {
            status = STATUS_DENIED
            errorMessage = "未授权位置权限"
            callback?.invoke(null)
        } catch (e: Exception) {
            status = STATUS_ERROR
            errorMessage = "定位失败，请重试"
            callback?.invoke(null)
        }
    }

    /**
     * 持续定位：优先高德持续定位，高德未配置或启动失败时降级到系统位置更新。
     */
    fun startUpdates(context: Context) {
        if (!hasPermission(context)) {
            status = STATUS_DENIED
            return
        }
        // 优先高德持续定位
        if (AmapLocator.init(context) && AmapLocator.usable()) {
            if (!amapContinuous) {
                // Requests AmapLocator fixes every 10 000 ms. System updates are stopped only when
                // that start succeeds.
                amapContinuous = AmapLocator.startContinuous(context, 10_000L)
                if (amapContinuous) {
                    amapStartedAt = System.currentTimeMillis()
                    stopSystemUpdates(context)
                }
            }
            // 有高德缓存就直接用
            val cached = AmapLocator.lastLocation
            if (cached != null) {
                apply(cached, SOURCE_AMAP)
                return
            }
            // 没缓存——预热窗口内继续等，超时后降级到系统更新
            if (amapContinuous && System.currentTimeMillis() - amapStartedAt < AMAP_WARMUP_MS) {
                return
            } else {
                // Clearing the flag lets a later call try startContinuous again.
                amapContinuous = false
                AmapLocator.stopContinuous()
            }
        }
        // 已经有新鲜的高德数据就不掺和
        if (isFresh() && sourceLabel.startsWith("高德")) return
        startSystemUpdates(context)
    }

    fun stopUpdates(context: Context) {
        amapContinuous = false
        AmapLocator.stopContinuous()
        stopSystemUpdates(context)
    }

    private fun startSystemUpdates(context: Context) {
        // A second call while updates are already registered does nothing.
        if (updatesListener != null) return
        val lm = manager(context) ?: return
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                apply(location, SOURCE_SYSTEM)
            }
        }
        updatesListener = listener
        try {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // System updates use a 20 000 ms interval and no minimum distance, and are
                // delivered on the main Looper.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20_000L, 0f, listener, Looper.getMainLooper())
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 20_000L, 0f, listener, Looper.getMainLooper())
            }
            // With both providers off nothing is registered, so a later call starts over.
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) updatesListener = null
            // Seeds the cache from the newest last-known fix only when the current cache is not
            // fresh, so the UI has something before the first update arrives.
            bestLastKnown(lm)?.let { cached ->
                if (!isFresh()) apply(cached, SOURCE_SYSTEM)
            }
        } catch (e: Exception) {
            // Undoes any partial registration so a later call can retry from a clean state.
            try { lm.removeUpdates(listener) } catch (_: Exception) {}
            updatesListener = null
            status = STATUS_ERROR
        }
    }

    private fun stopSystemUpdates(context: Context) {
        // Nothing to stop when no system listener is registered, and the listener stays recorded
        // if the LocationManager cannot be obtained.
        val listener = updatesListener ?: return
        val lm = manager(context) ?: return
        try { lm.removeUpdates(listener) } catch (_: Exception) {}
        updatesListener = null
    }
}
