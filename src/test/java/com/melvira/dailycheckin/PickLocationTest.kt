/*
 * Walks the map picker from Settings. The picker's first dialog is declined once and then
 * accepted. The centre is dragged and reset to the current location, and a search is tried. The
 * confirmed point then returns to Settings and is saved as a new place.
 */
package com.melvira.dailycheckin

import android.app.Activity
import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.melvira.dailycheckin.data.SettingsStore
import com.melvira.dailycheckin.ui.PickLocationActivity
import com.melvira.dailycheckin.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** JOBS J14: picking a place on the map from Settings. */
class PickLocationTest : AppTest() {
    private fun drag(view: View, dx: Float) {
        val t = SystemClock.uptimeMillis()
        // Down, move and up along a horizontal line at y 300, starting at x 100 and ending dx
        // further on, all stamped with one time.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 100f + dx / 2, MotionEvent.ACTION_UP to 100f + dx)) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 300f, 0))
        }
        idle()
    }

    /** AMap's web service is out of reach here: wait for its error callback. */
    private fun awaitToast(prefix: String) {
        // Polls up to 300 times, 100 ms apart, about 30 s of real time. If no match appears it
        // just returns, and the assertion after it fails.
        repeat(300) {
            if (toast()?.startsWith(prefix) == true) return
            Thread.sleep(100)
            idle()
        }
    }

    @Test
    fun aPlacePickedOnTheMapIsNamedAndAddedInSettings() {
        grantLocation()
        fixAt(office.lat, office.lng)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.click(R.id.btnPickMap)
        val request = shadowOf(app).nextStartedActivity
        assertEquals(PickLocationActivity::class.java.name, request.component!!.className)

        val refused = Robolectric.buildActivity(PickLocationActivity::class.java, request).setup().get()
        // Declining the first dialog finishes the screen without a pick.
        dialog().press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(refused.isFinishing)

        val pick = Robolectric.buildActivity(PickLocationActivity::class.java, request).setup().get()
        dialog().press()
        assertEquals("经度 114.057865，纬度 22.543096", pick.text(R.id.tvCoords))
        drag(pick.findViewById(R.id.mapView), 50f)
        val dragged = pick.text(R.id.tvCoords)
        assertNotEquals("经度 114.057865，纬度 22.543096", dragged)
        // A horizontal drag changes only the longitude.
        assertTrue(dragged.endsWith("纬度 22.543096"))
        pick.click(R.id.btnMyLocation)
        assertEquals("经度 114.057865，纬度 22.543096", pick.text(R.id.tvCoords))
        drag(pick.findViewById(R.id.mapView), -80f)

        pick.click(R.id.btnSearch)
        assertEquals("请输入地点名称", toast())
        pick.findViewById<EditText>(R.id.etSearch).setText("华强北")
        pick.click(R.id.btnSearch)
        awaitToast("搜索失败（错误码 ")
        assertTrue(toast()!!.startsWith("搜索失败（错误码 "))

        // The search found nothing, so the confirmed point is the dragged centre; the leftward
        // drag of 80 moved it east of the office.
        pick.click(R.id.btnConfirm)
        assertTrue(pick.isFinishing)
        val result = shadowOf(pick).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(pick).resultCode)
        val lng = result.getDoubleExtra(PickLocationActivity.EXTRA_LNG, 0.0)
        assertTrue(lng > office.lng)
        // Hands the result to Settings as if the picker had returned it; pressing the following
        // dialog's positive button saves the place.
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, result)
        idle()
        dialog().press()
        val added = SettingsStore.load(app).activeLocation!!
        // With no search result, the new place takes the default name.
        assertEquals("打卡地点", added.name)
        assertEquals(lng, added.lng, 0.0)
        assertEquals(office.lat, added.lat, 1e-9)
    }
}
