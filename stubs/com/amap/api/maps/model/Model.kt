// Stand-in for AMap's map model classes (com.amap.api.maps.model): plain values, see ../Maps.kt.
package com.amap.api.maps.model

/**
 * This stub keeps coordinates as given, whereas AMap's LatLng clamps latitude to ±90 and wraps
 * longitude.
 */
class LatLng(val latitude: Double, val longitude: Double)

class CameraPosition(val target: LatLng, val zoom: Float)

class Circle internal constructor(var center: LatLng, var radius: Double)

class CircleOptions {
    var center = LatLng(0.0, 0.0)
        private set
    var radius = 0.0
        private set
    var strokeWidth = 0f
        private set
    var strokeColor = 0
        private set
    var fillColor = 0
        private set

    fun center(latLng: LatLng) = apply { center = latLng }
    fun radius(meters: Double) = apply { radius = meters }
    fun strokeWidth(width: Float) = apply { strokeWidth = width }
    fun strokeColor(color: Int) = apply { strokeColor = color }
    fun fillColor(color: Int) = apply { fillColor = color }
}
