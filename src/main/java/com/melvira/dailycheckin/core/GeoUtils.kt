/*
 * Computes great-circle distance in meters with the haversine formula on a sphere of the Earth's
 * mean radius, and formats a distance for display.
 */
package com.melvira.dailycheckin.core

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 经纬度工具。
 */
object GeoUtils {
    private const val EARTH_RADIUS = 6371008.8

    // 两点间距离（米），haversine 公式
    fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Float {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLng / 2) * sin(dLng / 2)
        // min keeps rounding error from pushing asin's argument above 1.
        val c = 2 * asin(min(1.0, sqrt(a)))
        return (EARTH_RADIUS * c).toFloat()
    }

    fun formatDistance(meters: Float?): String {
        if (meters == null || meters.isNaN()) return "--"
        // Under 1000 it shows rounded meters, otherwise kilometers to one decimal, so 1234 gives
        // "1.2 公里".
        return if (meters < 1000) {
            "${meters.roundToInt()} 米"
        } else {
            "%.1f 公里".format(meters / 1000)
        }
    }
}
