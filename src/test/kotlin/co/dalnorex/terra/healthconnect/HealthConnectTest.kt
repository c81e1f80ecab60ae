/*
 * Checks two behaviours of the HealthConnect read helpers through the daily and body getters. The
 * first is how a missing read permission empties one type and voids the aggregate. The second is
 * that a single day of records spread over many pages all comes through.
 */
package co.dalnorex.terra.healthconnect

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.units.Mass
import co.dalnorex.terra.example.PACKAGE_NAME
import co.dalnorex.terra.example.readPermissions
import co.dalnorex.terra.healthconnect.getters.Body
import co.dalnorex.terra.healthconnect.getters.Daily
import co.dalnorex.terra.healthconnect.getters.collectDailyData
import co.dalnorex.terra.healthconnect.getters.getBody
import com.google.gson.JsonParser
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class HealthConnectTest {

    /**
     * Passing this instant as both from and to gives a single UTC day window.
     */
    private val noon = Instant.parse("2026-03-02T12:00:00Z")

    @Test
    fun `a type without its read permission reads as nothing and its aggregate as null`() = inTimeZone("UTC") {
        // Only the steps read permission is withheld, so heart rate and cadence stay readable.
        val client = store(
            HeartRateRecord(noon, noon.plusSeconds(60), listOf(HeartRateRecord.Sample(noon, 72)), tracker),
            StepsRecord(noon, noon.plusSeconds(600), 900, tracker),
            StepsCadenceRecord(noon, noon.plusSeconds(60), listOf(StepsCadenceRecord.Sample(noon.plusSeconds(60), 100.0)), tracker),
            permissions = readPermissions - HealthPermission.getReadPermission(StepsRecord::class)
        )
        var json: String? = null
        Daily(client, "dev", unposted).collectDailyData(noon.toEpochMilli(), noon.toEpochMilli(), PACKAGE_NAME, false, false) { _, payload, _ ->
            json = payload
        }
        val day = JsonParser.parseString(json).asJsonArray[0].asJsonObject
        // The heart rate samples still arrive because their permission is granted.
        assertEquals(72, day["heart_rate_samples"].asJsonArray[0].asJsonObject["beatsPerMinute"].asInt)
        // The aggregate for the day is expected to be refused as a whole, which leaves
        // heart_rate_max null, and Gson omits null fields from the JSON.
        assertFalse(day.has("heart_rate_max"))
        // With step records unreadable, the count comes from cadence: 100 steps/min over the
        // one-minute record gives 100.
        assertEquals(100, day["steps_count"].asLong)
    }

    @Test
    fun `over a thousand records of one day come through on several pages`() = inTimeZone("UTC") {
        val midnight = Instant.parse("2026-03-02T00:00:00Z")
        // 1500 records 10 s apart start at midnight and end near 04:10, all inside the one UTC
        // day, so only page following can bring them all in.
        val client = store(*Array(1500) { WeightRecord(midnight.plusSeconds(it * 10L), Mass.grams(70000.0 + it), tracker) })
        var json: String? = null
        Body(client, "dev", unposted).getBody(PACKAGE_NAME, noon.toEpochMilli(), noon.toEpochMilli(), false, { _, payload, _ ->
            json = payload
        })
        // Each weight differs, so the set cannot merge any records, and a count of 1500 means no
        // page was lost.
        assertEquals(1500, JsonParser.parseString(json).asJsonArray[0].asJsonObject["weight_data"].asJsonArray.size())
    }
}
