// Stands in for Health Connect's client library: only the members that this project calls.
package androidx.health.connect.client.time

import java.time.Instant

class TimeRangeFilter private constructor(val startTime: Instant, val endTime: Instant) {
    companion object {
        /**
         * Takes any pair here, even an end at or before the start; the real between requires
         * startTime before endTime and throws otherwise.
         */
        fun between(startTime: Instant, endTime: Instant) = TimeRangeFilter(startTime, endTime)
    }
}
