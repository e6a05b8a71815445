// Stand-in for AMap's map renderer (com.amap.api.maps), which is Android-only native code and not
// served with the privacy calls: the members PickLocationActivity calls, with a camera that moves and
// reports its moves, and a plain view that drags the camera. Nothing is drawn but the view's background.
package com.amap.api.maps

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import kotlin.math.cos
import kotlin.math.pow

/** Keeps the user's consent; the map is handed out only after both calls. */
object MapsInitializer {
    internal var privacyShown = false
    internal var privacyAgreed = false

    fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {
        privacyShown = isContains && isShow
    }

    fun updatePrivacyAgree(context: Context, isAgree: Boolean) {
        privacyAgreed = isAgree
    }
}

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /** Null until onCreate has run with the privacy consent given. */
    var map: AMap? = null
        private set
    private var lastX = 0f
    private var lastY = 0f

    fun onCreate(savedInstanceState: Bundle?) {
        if (MapsInitializer.privacyShown && MapsInitializer.privacyAgreed) map = AMap()
    }

    fun onResume() {}
    fun onPause() {}
    fun onSaveInstanceState(outState: Bundle) {}

    fun onDestroy() {
        map = null
    }

    /** Dragging moves the centre the other way, as a map moves under the finger. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val map = map ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                val pos = map.cameraPosition
                // At zoom z the world's 360 degrees of longitude span 256 * 2^z pixels.
                val degreesPerPixel = 360.0 / (256 * 2.0.pow(pos.zoom.toDouble()))
                val target = LatLng(
                    pos.target.latitude + (event.y - lastY) * degreesPerPixel * cos(Math.toRadians(pos.target.latitude)),
                    pos.target.longitude - (event.x - lastX) * degreesPerPixel,
                )
                lastX = event.x; lastY = event.y
                map.moveTo(CameraPosition(target, pos.zoom), event.actionMasked == MotionEvent.ACTION_UP)
            }
        }
        return true
    }
}

class AMap internal constructor() {
    interface OnCameraChangeListener {
        fun onCameraChange(position: CameraPosition?)
        fun onCameraChangeFinish(position: CameraPosition?)
    }

    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(LatLng(39.908722, 116.397499), 10f)
        private set
    private var listener: OnCameraChangeListener? = null

    fun setOnCameraChangeListener(listener: OnCameraChangeListener?) {
        this.listener = listener
    }

    fun moveCamera(update: CameraUpdate) = moveTo(update.position, true)

    /** Moves at once: there is no animation to watch. */
    fun animateCamera(update: CameraUpdate) = moveTo(update.position, true)

    fun stopAnimation() {}

    fun addCircle(options: CircleOptions): Circle = Circle(options.center, options.radius)

    internal fun moveTo(position: CameraPosition, finished: Boolean) {
        cameraPosition = position
        listener?.onCameraChange(position)
        if (finished) listener?.onCameraChangeFinish(position)
    }
}

class UiSettings {
    var isZoomControlsEnabled = true
    var isScaleControlsEnabled = false
    var isCompassEnabled = false
}

class CameraUpdate internal constructor(val position: CameraPosition)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(CameraPosition(latLng, zoom))
}
