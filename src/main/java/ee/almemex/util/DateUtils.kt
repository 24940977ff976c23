/*
 * startOfDay truncates a timestamp to midnight in the default time zone, and daysBetween counts
 * whole days between two timestamps in either order, so 36 hours gives 1.
 */
@file:JvmName("DateUtils")

package ee.almemex.util

import java.util.Calendar
import java.util.concurrent.TimeUnit

fun startOfDay(time: Long): Long =
    Calendar.getInstance().apply {
        timeInMillis = time
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

fun daysBetween(time1: Long, time2: Long): Int =
    TimeUnit.DAYS.convert(Math.abs(time1 - time2), TimeUnit.MILLISECONDS).toInt()
