/*
 * Tests collectDailyData for one UTC day. It checks that the day starts at UTC midnight and lists
 * the day's heart rate samples. It also checks the minimum, average and maximum heart rate, and
 * that steps, distance, active and total calories are summed over the day's records only. A second
 * test shows that steps come from cadence when no step records exist.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import co.dalnorex.terra.example.PACKAGE_NAME
import co.dalnorex.terra.healthconnect.inTimeZone
import co.dalnorex.terra.healthconnect.store
import co.dalnorex.terra.healthconnect.tracker
import co.dalnorex.terra.healthconnect.unposted
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DailyTest {

    private val noon = Instant.parse("2026-03-02T12:00:00Z")

    /**
     * From and to are both noon, and single() fails unless the JSON holds exactly one day.
     */
    private suspend fun dailyDay(client: HealthConnectClient): JsonObject {
        var json: String? = null
        Daily(client, "dev", unposted).collectDailyData(noon.toEpochMilli(), noon.toEpochMilli(), PACKAGE_NAME, false, false) { _, payload, _ ->
            json = payload
        }
        return JsonParser.parseString(json).asJsonArray.single().asJsonObject
    }

    @Test
    fun `a day gives its heart rate samples and its totals`() = inTimeZone("UTC") {
        // The samples are 60, 80 and 100 bpm at 0, 1 and 2 minutes, so the minimum is 60, the
        // average (60 + 80 + 100) / 3 = 80 and the maximum 100.
        val samples = listOf(60L, 80L, 100L).mapIndexed { i, bpm -> HeartRateRecord.Sample(noon.plusSeconds(60L * i), bpm) }
        // The 5000-step record starts 86,400 s later, in the next day, so it must not count toward
        // this day.
        val day = dailyDay(store(
            HeartRateRecord(noon, noon.plusSeconds(120), samples, tracker),
            StepsRecord(noon, noon.plusSeconds(600), 800, tracker),
            StepsRecord(noon.plusSeconds(3600), noon.plusSeconds(4200), 1200, tracker),
            StepsRecord(noon.plusSeconds(86400), noon.plusSeconds(87000), 5000, tracker),
            DistanceRecord(noon, noon.plusSeconds(600), Length.meters(1500.0), tracker),
            ActiveCaloriesBurnedRecord(noon, noon.plusSeconds(600), Energy.kilocalories(120.0), tracker),
            TotalCaloriesBurnedRecord(noon, noon.plusSeconds(600), Energy.kilocalories(200.0), tracker)
        ))
        assertEquals(Instant.parse("2026-03-02T00:00:00Z").toEpochMilli(), day["start_time"].asLong)
        assertEquals(listOf(60, 80, 100), day["heart_rate_samples"].asJsonArray.map { it.asJsonObject["beatsPerMinute"].asInt })
        assertEquals(60, day["heart_rate_min"].asInt)
        assertEquals(80, day["heart_rate_avg"].asInt)
        assertEquals(100, day["heart_rate_max"].asInt)
        // 800 + 1200 = 2000, and the next day's 5000 is excluded.
        assertEquals(2000, day["steps_count"].asLong)
        // Each total comes from a single record, so it equals that record's value.
        assertEquals(1500.0, day["distance_domain"].asDouble)
        assertEquals(120.0, day["active_calories"].asDouble)
        assertEquals(200.0, day["total_calories"].asDouble)
    }

    @Test
    fun `a day without step records counts its steps from cadence`() = inTimeZone("UTC") {
        // One sample of 120 steps/min over a one-minute record gives 120 steps.
        val cadence = listOf(StepsCadenceRecord.Sample(noon.plusSeconds(60), 120.0))
        val day = dailyDay(store(StepsCadenceRecord(noon, noon.plusSeconds(60), cadence, tracker)))
        assertEquals(120, day["steps_count"].asLong)
    }
}
