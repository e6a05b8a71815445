/*
 * Holds one day's check-in and check-out. A side counts as done only when its time text is
 * non-empty, whatever its timestamp, distance or force flag hold.
 */
package com.melvira.dailycheckin.data

/**
 * 单日打卡记录（上班 + 下班）。
 */
data class DayRecord(
    val date: String,
    val inTime: String? = null,
    val inTs: Long = 0,
    val inDistance: Float? = null,
    val inForce: Boolean = false,
    val outTime: String? = null,
    val outTs: Long = 0,
    val outDistance: Float? = null,
    val outForce: Boolean = false,
) {
    val hasIn: Boolean get() = !inTime.isNullOrEmpty()
    val hasOut: Boolean get() = !outTime.isNullOrEmpty()
    val isEmpty: Boolean get() = !hasIn && !hasOut
}
