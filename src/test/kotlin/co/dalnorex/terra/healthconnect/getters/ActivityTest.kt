/*
 * Tests extractActivityData on a 20-minute running session. The session carries heart rate,
 * distance and cadence records from the package. It checks the heart rate range, the session type
 * name, the distance sample, the duration in ms and the steps worked out from cadence. It also
 * checks the fallback name for an unmapped type.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.units.Length
import co.dalnorex.terra.example.PACKAGE_NAME
import co.dalnorex.terra.healthconnect.models.ActivityData
import co.dalnorex.terra.healthconnect.store
import co.dalnorex.terra.healthconnect.tracker
import com.google.gson.JsonParser
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ActivityTest {

    @Test
    fun `a running session gives its heart rate range, distance, duration and steps from cadence`() = runBlocking {
        val start = Instant.parse("2026-03-02T18:00:00Z")
        // The window is 1200 s, the same one the session and every record use.
        val end = start.plusSeconds(1200)
        val run = ExerciseSessionRecord(start, end, 56, tracker)
        // The samples fall at 1, 2 and 3 minutes with 100, 150 and 120 bpm, so the maximum is 150
        // and the minimum 100.
        val heartRate = listOf(100L, 150L, 120L).mapIndexed { i, bpm -> HeartRateRecord.Sample(start.plusSeconds(60L * (i + 1)), bpm) }
        val cadence = listOf(StepsCadenceRecord.Sample(start.plusSeconds(60), 150.0), StepsCadenceRecord.Sample(start.plusSeconds(120), 170.0))
        val client = store(
            run,
            HeartRateRecord(start, end, heartRate, tracker),
            DistanceRecord(start, end, Length.meters(3000.0), tracker),
            StepsCadenceRecord(start, end, cadence, tracker)
        )
        lateinit var activity: ActivityData
        // The callback stores the result in the lateinit variable. If it never ran, the first
        // assertion would throw on reading it.
        Activity(client).extractActivityData(start, end, setOf(DataOrigin(PACKAGE_NAME)), { activity = it }, run)

        assertEquals(150L, activity.max_hr_bpm)
        assertEquals(100L, activity.min_hr_bpm)
        assertEquals("running", activity.terra_activity_type)
        // A distance record has no samples, so it appears as one element at its start time holding
        // 3000.0 metres.
        assertEquals(setOf(JsonParser.parseString("""{"timestamp":${start.toEpochMilli()},"value":3000.0}""")), activity.distance_data)
        // Duration is in ms: 1200 s × 1000.
        assertEquals(1_200_000L, activity.duration)
        // 150 steps/min for the first minute, then 170 for the second
        assertEquals(320L, activity.steps)
        // Code 1 is not in the converter's list.
        assertEquals("unknown", Activity.activityTypeConverter(1))
    }
}
