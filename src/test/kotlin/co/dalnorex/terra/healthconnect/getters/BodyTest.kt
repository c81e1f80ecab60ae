/*
 * Tests how getBody splits a range into local days. Over two UTC days, each day entry starts at
 * its own midnight, spans 86,400,000 ms and holds only that day's records from the package. A
 * record from another origin is left out. At a +1 hour default zone, the day windows move back an
 * hour, so a record late in the UTC evening lands in the next day.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import co.dalnorex.terra.example.PACKAGE_NAME
import co.dalnorex.terra.healthconnect.inTimeZone
import co.dalnorex.terra.healthconnect.store
import co.dalnorex.terra.healthconnect.tracker
import co.dalnorex.terra.healthconnect.unposted
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BodyTest {

    /**
     * Both instants are at 08:00 UTC, so they sit well inside their UTC days and also inside the
     * +1 hour days.
     */
    private val day1 = Instant.parse("2026-03-02T08:00:00Z")
    private val day2 = Instant.parse("2026-03-03T08:00:00Z")

    /**
     * The helper asks for day1 through day2 with posting off, takes the JSON from the callback and
     * parses it as the array of day entries.
     */
    private suspend fun bodyDays(client: HealthConnectClient): JsonArray {
        var json: String? = null
        Body(client, "dev", unposted).getBody(PACKAGE_NAME, day1.toEpochMilli(), day2.toEpochMilli(), false, { _, payload, _ ->
            json = payload
        })
        return JsonParser.parseString(json).asJsonArray
    }

    @Test
    fun `each day holds its own records of the package`() = inTimeZone("UTC") {
        // The 90000 g weight comes from another origin, so each day must still hold exactly one
        // weight.
        val days = bodyDays(store(
            WeightRecord(day1, Mass.grams(70000.0), tracker),
            WeightRecord(day2, Mass.grams(69500.0), tracker),
            HeartRateRecord(day1, day1.plusSeconds(60), listOf(HeartRateRecord.Sample(day1, 60)), tracker),
            HeartRateRecord(day2, day2.plusSeconds(60), listOf(HeartRateRecord.Sample(day2, 65)), tracker),
            WeightRecord(day1, Mass.grams(90000.0), Metadata(DataOrigin("com.example.other")))
        ))
        assertEquals(2, days.size())
        listOf(Triple("2026-03-02", 70000.0, 60), Triple("2026-03-03", 69500.0, 65)).forEachIndexed { i, (date, grams, bpm) ->
            val day = days[i].asJsonObject
            // In UTC the offset is 0, so each window starts at UTC midnight.
            val midnight = Instant.parse("${date}T00:00:00Z").toEpochMilli()
            assertEquals(midnight, day["startTimestamp"].asLong)
            assertEquals(midnight + 86_400_000, day["endTimestamp"].asLong)
            val weights = day["weight_data"].asJsonArray
            assertEquals(1, weights.size())
            // The path weight.inGrams follows how Gson writes the record's Mass field by
            // reflection.
            assertEquals(grams, weights[0].asJsonObject["weight"].asJsonObject["inGrams"].asDouble)
            val heartRates = day["heart_rate_data"].asJsonArray
            assertEquals(1, heartRates.size())
            assertEquals(bpm, heartRates[0].asJsonObject["samples"].asJsonArray[0].asJsonObject["beatsPerMinute"].asInt)
        }
    }

    @Test
    fun `a record at 23 30 UTC lands in the next local day at plus one hour`() = inTimeZone("GMT+01:00") {
        // At +1 hour each window starts at 23:00 UTC of the day before. 23:30 UTC is past the
        // start of the second window, so it lands in days[1] and days[0] is empty.
        val days = bodyDays(store(WeightRecord(Instant.parse("2026-03-02T23:30:00Z"), Mass.grams(70000.0), tracker)))
        assertEquals(0, days[0].asJsonObject["weight_data"].asJsonArray.size())
        assertEquals(1, days[1].asJsonObject["weight_data"].asJsonArray.size())
        // That start is the second day's UTC midnight minus the 3600 s offset.
        assertEquals(Instant.parse("2026-03-02T23:00:00Z").toEpochMilli(), days[1].asJsonObject["startTimestamp"].asLong)
    }
}
