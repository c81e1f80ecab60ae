/*
 * Fills an in-memory Health Connect client with two days of records from one package, plus an
 * evening run and one record from another origin. It then runs the body, daily, activity and
 * nutrition getters over that range and prints what each one hands back. A local TerraApiServer is
 * started first, so HealthConnect has a URL to post to. The nutrition call is awaited before the
 * server's received uploads are listed. The server is then stopped and the process ended. The
 * tests reuse readPermissions and PACKAGE_NAME.
 */
package co.dalnorex.terra.example

import androidx.health.connect.client.InMemoryHealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Velocity
import androidx.health.connect.client.units.Volume
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.getters.Activity
import co.dalnorex.terra.healthconnect.getters.Body
import co.dalnorex.terra.healthconnect.getters.Daily
import co.dalnorex.terra.healthconnect.getters.Nutrition
import co.dalnorex.terra.healthconnect.getters.collectDailyData
import co.dalnorex.terra.healthconnect.getters.extractActivityData
import co.dalnorex.terra.healthconnect.getters.getBody
import java.time.Instant
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import terraapi.TerraApiServer

/**
 * Every inserted record is stamped with this origin through tracker, and the getters are asked for
 * this package, so its records are the ones they read.
 */
const val PACKAGE_NAME = "com.example.tracker"
/**
 * The getters receive this id, and the loop at the end prints the devId of each upload the server
 * received.
 */
const val DEV_ID = "example-dev"

// The read permissions for every record type that the getters read
val readPermissions = listOf(
    ActiveCaloriesBurnedRecord::class, BasalMetabolicRateRecord::class, BloodGlucoseRecord::class,
    BloodPressureRecord::class, BodyFatRecord::class, BodyTemperatureRecord::class, BoneMassRecord::class,
    CyclingPedalingCadenceRecord::class, DistanceRecord::class, ElevationGainedRecord::class,
    FloorsClimbedRecord::class, HeartRateRecord::class, HeartRateVariabilityRmssdRecord::class,
    HeightRecord::class, HydrationRecord::class, LeanBodyMassRecord::class, NutritionRecord::class,
    OxygenSaturationRecord::class, PowerRecord::class, RestingHeartRateRecord::class, SpeedRecord::class,
    StepsCadenceRecord::class, StepsRecord::class, TotalCaloriesBurnedRecord::class, WeightRecord::class
).map { HealthPermission.getReadPermission(it) }.toSet()

/**
 * Runs every job on two days of records in the in-memory Health Connect stand-in, and posts the
 * nutrition to the Terra API stand-in.
 */
fun main() {
    // insertRecords and the getters are suspend calls, so they run inside runBlocking on this
    // thread.
    runBlocking {
        // The client grants exactly readPermissions, and readRecordsIfPermissionsIncluded emits
        // nothing for a type whose read permission is missing.
        val client = InMemoryHealthConnectClient(readPermissions)
        // This one Metadata is shared by every record below that should count as the package's
        // own.
        val tracker = Metadata(DataOrigin(PACKAGE_NAME))
        // The two noons are 86,400 s apart, so with a whole-hour offset they fall in two different
        // local days.
        val noons = listOf(Instant.parse("2026-12-10T12:00:00Z"), Instant.parse("2026-12-11T12:00:00Z"))
        // day is 0 then 1, which makes the days differ: heart rate 70/90 then 71/91 bpm, steps
        // 4000 then 5000, and weight 70000 g then 69800 g.
        noons.forEachIndexed { day, noon ->
            val samples = listOf(HeartRateRecord.Sample(noon, 70L + day), HeartRateRecord.Sample(noon.plusSeconds(60), 90L + day))
            client.insertRecords(listOf(
                HeartRateRecord(noon, noon.plusSeconds(60), samples, tracker),
                StepsRecord(noon, noon.plusSeconds(3600), 4000L + 1000 * day, tracker),
                WeightRecord(noon, Mass.grams(70000.0 - 200 * day), tracker),
                NutritionRecord(noon, noon.plusSeconds(900), mealType = 2, protein = Mass.grams(30.0),
                    energy = Energy.kilocalories(650.0), metadata = tracker),
                HydrationRecord(noon, noon.plusSeconds(60), Volume.milliliters(500.0), tracker)
            ))
        }
        // A 30-minute run on the first evening, with its speed and distance
        val start = Instant.parse("2026-12-10T18:00:00Z")
        // 1800 s gives the 30-minute window, and the speed and distance records below share it.
        val end = start.plusSeconds(1800)
        // Exercise type 56 maps to "running" in activityTypeConverter.
        val run = ExerciseSessionRecord(start, end, 56, tracker)
        // The speed samples sit at 10 and 20 minutes into the run, at 2.8 and 3.2 m/s.
        client.insertRecords(listOf(
            run,
            SpeedRecord(start, end, listOf(SpeedRecord.Sample(start.plusSeconds(600), Velocity.metersPerSecond(2.8)),
                SpeedRecord.Sample(start.plusSeconds(1200), Velocity.metersPerSecond(3.2))), tracker),
            DistanceRecord(start, end, Length.meters(5400.0), tracker),
            // Written by another app: no getter reads it
            WeightRecord(noons[0], Mass.grams(90000.0), Metadata(DataOrigin("com.example.other")))
        ))

        // The URL below is built from server.port only after start().
        val server = TerraApiServer(0)
        server.start()
        // postDataToTerra opens a connection to this URL for each post.
        val healthConnect = HealthConnect("http://127.0.0.1:${server.port}/")
        // Both bounds are epoch ms, the unit the body, daily and nutrition getters take.
        val from = noons[0].toEpochMilli()
        val to = noons[1].toEpochMilli()

        // With false here, as in the tests, the day entries come back as JSON through the
        // callback.
        Body(client, DEV_ID, healthConnect).getBody(PACKAGE_NAME, from, to, false, { _, json, _ -> println("body: $json") })
        // The two false flags match the tests' calls, which also read the JSON from the callback.
        Daily(client, DEV_ID, healthConnect).collectDailyData(from, to, PACKAGE_NAME, false, false) { _, json, _ ->
            println("daily: $json")
        }
        // The getter takes the run's own window and only this package's origin, and hands one
        // ActivityData to the callback.
        Activity(client).extractActivityData(start, end, setOf(DataOrigin(PACKAGE_NAME)), { println("activity: $it") }, run)
        // join makes this coroutine wait for the returned work, so server.uploads is read only
        // after the nutrition post has finished.
        Nutrition(client, DEV_ID, healthConnect).getNutrition(PACKAGE_NAME, from, to, false, true) { _, uploadId, _ ->
            println("nutrition upload id: $uploadId")
        }.join()
        // Each upload keeps the body and the dev-id header that postDataToTerra sent.
        server.uploads.forEach { println("the Terra API stand-in received, with dev id ${it.devId}: ${it.body}") }
        // The server is stopped before runBlocking returns and exitProcess runs.
        server.stop()
    }
    // Nutrition's thread pool keeps non-daemon threads alive
    exitProcess(0)
}
