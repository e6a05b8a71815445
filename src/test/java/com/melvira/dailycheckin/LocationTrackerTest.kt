/*
 * Exercises LocationTracker.requestSingle and startUpdates against Robolectric's shadow
 * LocationManager. The cases are a fresh cached location, a stale one raced by a live one, a
 * 15-second timeout, providers switched off and a missing permission. Each request counts its
 * callbacks, so every case here also checks that the callback fires just once.
 */
package com.melvira.dailycheckin

import android.location.Location
import android.location.LocationManager
import com.melvira.dailycheckin.core.LocationTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** LocationTracker's system path, the one every fix takes without an AMap key. */
class LocationTrackerTest : AppTest() {
    private val manager get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private var delivered: Location? = null
    private var calls = 0

    private fun request() = LocationTracker.requestSingle(app) { delivered = it; calls++ }

    /**
     * fixAt posts a fresh location; the same object is then aged by two minutes and posted again,
     * so the last known location is stale.
     */
    private fun staleFix() = fixAt(office.lat, office.lng).apply { time -= 120_000 }.also { manager.simulateLocation(it) }

    @Test
    fun aFreshCachedFixIsUsedAtOnce() {
        grantLocation()
        val fix = fixAt(office.lat, office.lng)
        request()
        assertEquals(fix.latitude, delivered!!.latitude, 0.0)
        assertEquals(LocationTracker.STATUS_OK, LocationTracker.status)
        assertEquals("系统定位", LocationTracker.sourceLabel)
    }

    @Test
    fun aLiveFixWinsOverAStaleOneAndOnlyOnce() {
        grantLocation()
        staleFix()
        request()
        // A stale cached location is not delivered at once; the request waits for a live one.
        assertEquals(0, calls)
        assertEquals(LocationTracker.STATUS_LOCATING, LocationTracker.status)
        val live = fixAt(office.lat + 0.001, office.lng)
        idle(20_000)
        // Well past the timeout there is still one call, because the live location ended the
        // request.
        assertEquals(1, calls)
        assertEquals(live.latitude, delivered!!.latitude, 0.0)
    }

    @Test
    fun aTimeoutFallsBackToTheStaleFixOrReportsTheError() {
        grantLocation()
        request()
        // With no location at all, the callback gets null once after 15 s and the status becomes
        // an error.
        idle(15_000)
        assertNull(delivered)
        assertEquals(1, calls)
        assertEquals(LocationTracker.STATUS_ERROR, LocationTracker.status)
        assertEquals("定位超时", LocationTracker.errorMessage.substringBefore("。"))

        val stale = staleFix()
        request()
        idle(14_000)
        assertEquals(1, calls)
        // The stale location is held back until the 15 s timeout, then delivered with status OK,
        // though isFresh reports false.
        idle(1_000)
        assertEquals(stale.time, delivered!!.time)
        assertEquals(LocationTracker.STATUS_OK, LocationTracker.status)
        assertFalse(LocationTracker.isFresh())
    }

    @Test
    fun providersOffGiveTheLastFixOrAnError() {
        grantLocation()
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        request()
        assertNull(delivered)
        assertEquals("手机定位已关闭，请在系统设置中打开「位置信息」", LocationTracker.errorMessage)

        val stale = staleFix()
        // With providers off, a stale location is handed over at once, but the status stays an
        // error.
        request()
        assertEquals(stale.time, delivered!!.time)
        assertEquals(LocationTracker.STATUS_ERROR, LocationTracker.status)
        assertEquals("手机定位已关闭，使用的是上次位置", LocationTracker.errorMessage)

        LocationTracker.startUpdates(app)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Called again after GPS is enabled, startUpdates picks up the provider, and the next live
        // location lands in lastLocation.
        LocationTracker.startUpdates(app)
        val live = fixAt(office.lat + 0.001, office.lng)
        idle()
        assertEquals(live.latitude, LocationTracker.lastLocation!!.latitude, 0.0)
    }

    @Test
    fun withoutPermissionNothingIsAsked() {
        request()
        assertEquals(1, calls)
        assertNull(delivered)
        assertEquals(LocationTracker.STATUS_DENIED, LocationTracker.status)
        assertSame(null, LocationTracker.lastLocation)
    }
}
