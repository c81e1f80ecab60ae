package co.dalnorex.terra

import java.util.TimeZone

/**
 * The default time zone's current offset from UTC in seconds, east positive, read at each use.
 * The getters subtract it from UTC midnight, so 3600 starts the day at 23:00 UTC of the day before.
 */
val timeZone: Int
    get() = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000
