/*
 * Base class for the Robolectric tests. Before each test it resets the app's static state. It also
 * provides helpers to grant location, save settings, feed a system location, drive the main looper
 * and read the latest dialog, toast or started activity. Every subclass therefore begins with no
 * cached settings, no ring, no snooze and no known location.
 */
package com.melvira.dailycheckin

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.melvira.dailycheckin.core.LocationTracker
import com.melvira.dailycheckin.core.OemHelper
import com.melvira.dailycheckin.core.ReminderEngine
import com.melvira.dailycheckin.core.ReminderService
import com.melvira.dailycheckin.data.LocationPoint
import com.melvira.dailycheckin.data.RecordsDb
import com.melvira.dailycheckin.data.Settings
import com.melvira.dailycheckin.data.SettingsStore
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** What the tests share: the app's singletons reset, and the phone's parts (location, dialogs, toasts). */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val office = LocationPoint("office", "公司", "深圳市福田区", 22.543096, 114.057865)

    @Before
    fun resetApp() {
        SettingsStore.invalidate()
        // RecordsDb holds its open helper in a static field. Closing the helper and nulling the
        // field keeps one test's database connection from reaching the next test.
        RecordsDb::class.java.getDeclaredField("helper").apply { isAccessible = true }.let { helper ->
            (helper.get(null) as? SQLiteOpenHelper)?.close()
            helper.set(null, null)
        }
        ReminderEngine.stopRing()
        ReminderEngine.clearSnooze("in")
        ReminderEngine.clearSnooze("out")
        ReminderEngine.invalidateRecord()
        // Uses reflection on LocationTracker's private statics to restore the idle state: no
        // location, status "idle", accuracy -1. Renaming any of these fields there makes
        // getDeclaredField throw, which fails every test.
        for ((name, value) in listOf("lastLocation" to null, "lastAt" to 0L, "status" to "idle", "errorMessage" to "",
            "sourceLabel" to "", "accuracy" to -1f, "updatesListener" to null)) setStatic(LocationTracker::class.java, name, value)
        setStatic(ReminderService::class.java, "instance", null)
        OemHelper.pendingConfirm = null
    }

    /**
     * Passing null as the receiver works only for static fields.
     */
    private fun setStatic(owner: Class<*>, name: String, value: Any?) =
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    fun settings(s: Settings = Settings(locations = listOf(office))) = SettingsStore.save(app, s)

    /** A fix where the phone is now, as the system LocationManager reports it. */
    fun fixAt(lat: Double, lng: Double, accuracy: Float = 12f): Location {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; this.accuracy = accuracy
            // Both timestamps are set to now so the location reads as fresh; a test can age it by
            // lowering time.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // Becomes the shadow LocationManager's last known location and is also delivered to any
        // registered listener.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        return location
    }

    /**
     * setup() runs create, start and resume; the idle afterwards runs the work those callbacks
     * posted.
     */
    fun <A : Activity> launch(type: Class<A>): A = Robolectric.buildActivity(type).setup().get().also { idle() }

    /**
     * Advances the paused main looper's clock by ms and runs everything due by then; with 0 it
     * runs only what is already due.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun AlertDialog.press(which: Int = DialogInterface.BUTTON_POSITIVE) { getButton(which).performClick(); idle() }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Pops the next started intent. Explicit intents give their class name, and implicit ones such
     * as the permission request give their action. Returns null when none is left.
     */
    fun nextStarted(): String? = shadowOf(app).nextStartedActivity?.let { it.component?.className ?: it.action }
}
