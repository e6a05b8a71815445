package com.melvira.dailycheckin.data

/**
 * 位置点。
 */
data class LocationPoint(
    val id: String,
    val name: String,
    val address: String,
    val lat: Double,
    val lng: Double,
)
