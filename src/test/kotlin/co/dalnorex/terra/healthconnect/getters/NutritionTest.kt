/*
 * Tests the nutrition getter against a client that store fills with two meals and one drink of
 * water around noon UTC. The nutrition helper reads the JSON payload that getNutrition hands to
 * its callback. Each test runs inside inTimeZone("UTC"). The cases cover a day's totals, a start
 * after the end, thread reuse across repeated calls, and posting to a local TerraApiServer, where
 * the payload is the upload id.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Volume
import co.dalnorex.terra.example.PACKAGE_NAME
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.inTimeZone
import co.dalnorex.terra.healthconnect.store
import co.dalnorex.terra.healthconnect.tracker
import co.dalnorex.terra.healthconnect.unposted
import com.google.gson.JsonParser
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import terraapi.TerraApiServer

class NutritionTest {

    private val noon = Instant.parse("2026-03-02T12:00:00Z")

    /**
     * The two meals are two hours apart, with mealType 1 and 7, and the water is 750 ml, so a day
     * holding all three sums to 20 + 15 = 35 g protein and 400 + 250 = 650 kcal.
     */
    private suspend fun meals() = store(
        NutritionRecord(noon, noon.plusSeconds(600), mealType = 1, protein = Mass.grams(20.0),
            energy = Energy.kilocalories(400.0), metadata = tracker),
        NutritionRecord(noon.plusSeconds(7200), noon.plusSeconds(7800), mealType = 7, protein = Mass.grams(15.0),
            energy = Energy.kilocalories(250.0), metadata = tracker),
        HydrationRecord(noon, noon.plusSeconds(60), Volume.milliliters(750.0), tracker)
    )

    private suspend fun nutrition(client: HealthConnectClient, healthConnect: HealthConnect, from: Instant, toWebhook: Boolean): String? {
        var payload: String? = null
        // The end is always noon, so from sets the window: a from equal to noon asks for that one
        // day, and a later from gives a start after the end. join waits for the job, so payload is
        // set before it is returned.
        Nutrition(client, "dev", healthConnect).getNutrition(PACKAGE_NAME, from.toEpochMilli(), noon.toEpochMilli(), false, toWebhook) { _, p, _ ->
            payload = p
        }.join()
        return payload
    }

    @Test
    fun `a day names its meals and sums its nutrients and water`() = inTimeZone("UTC") {
        // single() fails unless the window yields exactly one day.
        val day = JsonParser.parseString(nutrition(meals(), unposted, noon, false)).asJsonArray.single().asJsonObject
        // This expects mealType 1 to come out as breakfast and mealType 7 as unknown.
        assertEquals(setOf("breakfast", "unknown"), day["meals"].asJsonArray.map { it.asString }.toSet())
        assertEquals(35.0, day["protein_g"].asDouble)
        assertEquals(650.0, day["energy_kcal"].asDouble)
        assertEquals(750.0, day["water_ml"].asDouble)
    }

    @Test
    fun `a start after the end gives an empty array`() = inTimeZone("UTC") {
        // noon plus 86400 s is one day after the noon end.
        assertEquals("[]", nutrition(meals(), unposted, noon.plusSeconds(86400), false))
    }

    @Test
    fun `repeated calls share one pool of four threads`() = inTimeZone("UTC") {
        val nutrition = Nutrition(meals(), "dev", unposted)
        // The pool- prefix is how the default thread factory of java.util.concurrent.Executors
        // names its threads.
        fun poolThreads() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("pool-") }.toSet()
        val before = poolThreads()
        repeat(6) { nutrition.getNutrition(PACKAGE_NAME, noon.toEpochMilli(), noon.toEpochMilli(), false, false) { _, _, _ -> }.join() }
        // If each of the six calls made its own pool of at least one thread, more than four new
        // threads would appear.
        assertTrue((poolThreads() - before).size <= 4)
    }

    @Test
    fun `posting to the Terra API hands back the upload id`() = inTimeZone("UTC") {
        // Port 0 lets the system pick a free port, which server.port reads back.
        val server = TerraApiServer(0)
        server.start()
        try {
            val uploadId = nutrition(meals(), HealthConnect("http://127.0.0.1:${server.port}/"), noon, true)
            val upload = server.uploads.single()
            assertEquals("dev", upload.devId)
            assertEquals("nutrition", upload.body["type"].asString)
            assertEquals(uploadId, upload.body["upload_id"].asString)
            assertEquals(35.0, upload.body["data"].asJsonArray[0].asJsonObject["protein_g"].asDouble)
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop()
        }
    }
}
