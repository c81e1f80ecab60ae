/*
 * Reads body-related Health Connect records written by one app over a date range and groups them
 * into one entry per day. getBody walks each day from the start date to the end date and shifts
 * that day's window by timeZone. It reads twelve record types into fresh per-day sets and wraps
 * them in a BodyData. Once every day is read, the whole set is serialized with gson. The JSON then
 * either goes to healthConnect.postDataToTerra, with the callback receiving a random identifier,
 * or goes straight to the callback.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

import co.dalnorex.terra.TerraError
import co.dalnorex.terra.timeZone
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.BodyData

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * startDate and endDate are epoch milliseconds; triggeredByScheduler is used only on the webhook
 * path, and both branches below report success through the callback.
 */
suspend fun Body.getBody(packageName: String, startDate: Long, endDate: Long, toWebhook: Boolean, callback: (isSuccessful: Boolean, payload: String?, error: TerraError?) -> Unit, triggeredByScheduler: Boolean = false) {

    // All twelve reads share this filter, so only records whose data origin is packageName are
    // returned.
    val allDataOrigins = setOf(DataOrigin(packageName))

    // Truncation snaps each bound to UTC midnight in epoch seconds; for example, 1,700,000,000,000
    // ms becomes 1,700,000,000 s and then 1,699,920,000. The loop range is inclusive, so a start
    // and end on the same day still produce one entry.
    val firstDay = Instant.ofEpochMilli(startDate).truncatedTo(ChronoUnit.DAYS).epochSecond
    val lastDay = Instant.ofEpochMilli(endDate).truncatedTo(ChronoUnit.DAYS).epochSecond

    // mutableSetOf keeps insertion order, so the serialized days come out in ascending order.
    val list = mutableSetOf<BodyData>()

    // One BodyData entry per day in the requested range
    for (startOfDay in firstDay..lastDay step 86400) {
        // The UTC midnight is moved back by timeZone seconds; with timeZone 3600, 1,699,920,000
        // becomes 1,699,916,400.
        val dayStart = Instant.ofEpochSecond(startOfDay).minusSeconds(
            timeZone.toLong()
        )
        // The end sits exactly 86400 seconds after dayStart, so consecutive day windows meet
        // without a gap.
        val dayEnd = Instant.ofEpochSecond(startOfDay + 86400).minusSeconds(timeZone.toLong())
        val timeRangeFilter = TimeRangeFilter.between(dayStart, dayEnd)

        // The sets are recreated on each iteration so that no day's entry holds records read for
        // another day.
        val heartrateSet = mutableSetOf<HeartRateRecord>()
        val hrvSet = mutableSetOf<HeartRateVariabilityRmssdRecord>()
        val weightSet = mutableSetOf<WeightRecord>()
        val heightSet = mutableSetOf<HeightRecord>()
        val bodyFatSet = mutableSetOf<BodyFatRecord>()
        val bloodPressureSet = mutableSetOf<BloodPressureRecord>()
        val bloodGlucoseSet = mutableSetOf<BloodGlucoseRecord>()
        val oxygenSaturationSet = mutableSetOf<OxygenSaturationRecord>()
        val leanBodyMassSet = mutableSetOf<LeanBodyMassRecord>()
        val bodyTemperatureSet = mutableSetOf<BodyTemperatureRecord>()
        val boneMassSet = mutableSetOf<BoneMassRecord>()
        val basalMetabolicRateSet = mutableSetOf<BasalMetabolicRateRecord>()

        // Each collect suspends until its flow completes, so the reads run one after another and
        // every set is filled before BodyData is built.
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, ReadRecordsRequest(HeartRateRecord::class, timeRangeFilter, allDataOrigins)).collect { heartrateSet.addAll(it.records) }
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, ReadRecordsRequest(WeightRecord::class, timeRangeFilter, allDataOrigins)).collect { weightSet.addAll(it.records) }
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, ReadRecordsRequest(HeightRecord::class, timeRangeFilter, allDataOrigins)).collect { heightSet.addAll(it.records) }
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, ReadRecordsRequest(HeartRateVariabilityRmssdRecord::class, timeRangeFilter, allDataOrigins)).collect { hrvSet.addAll(it.records) }
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, ReadRecordsRequest(BodyFatRecord::class, timeRangeFilter, allDataOrigins)).collect { bodyFatSet.addAll(it.records) }
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, ReadRecordsRequest(BloodGlucoseRecord::class, timeRangeFilter, allDataOrigins)).collect { bloodGlucoseSet.addAll(it.records) }
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, ReadRecordsRequest(BloodPressureRecord::class, timeRangeFilter, allDataOrigins)).collect { bloodPressureSet.addAll(it.records) }
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, ReadRecordsRequest(OxygenSaturationRecord::class, timeRangeFilter, allDataOrigins)).collect { oxygenSaturationSet.addAll(it.records) }
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, ReadRecordsRequest(LeanBodyMassRecord::class, timeRangeFilter, allDataOrigins)).collect { leanBodyMassSet.addAll(it.records) }
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, ReadRecordsRequest(BoneMassRecord::class, timeRangeFilter, allDataOrigins)).collect { boneMassSet.addAll(it.records) }
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, ReadRecordsRequest(BodyTemperatureRecord::class, timeRangeFilter, allDataOrigins)).collect { bodyTemperatureSet.addAll(it.records) }
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, ReadRecordsRequest(BasalMetabolicRateRecord::class, timeRangeFilter, allDataOrigins)).collect { basalMetabolicRateSet.addAll(it.records) }

        // The timestamps are the same window as dayStart and dayEnd, but in milliseconds; for the
        // example above that is 1,699,916,400,000 to 1,700,002,800,000.
        list.add(BodyData(
            startTimestamp = (startOfDay - timeZone) * 1000,
            endTimestamp = ((startOfDay - timeZone) + 86400) * 1000,
            heart_rate_data = heartrateSet,
            weight_data = weightSet,
            height_data = heightSet,
            body_fat_data = bodyFatSet,
            basal_metabolic_rate_data = basalMetabolicRateSet,
            blood_pressure_data = bloodPressureSet,
            blood_glucose_data = bloodGlucoseSet,
            oxygen_saturation_data = oxygenSaturationSet,
            lean_body_mass_data = leanBodyMassSet,
            body_temperature_data = bodyTemperatureSet,
            heart_rate_variability_data = hrvSet,
            bone_mass_data = boneMassSet
        ))
    }

    // Serialization happens only after every day has been read, so nothing is posted or returned
    // for a partial range.
    val dataString = gson.toJson(list)
    if (toWebhook) {
        // A new random identifier is made on each webhook call and passed as the user argument to
        // postDataToTerra.
        val user = UUID.randomUUID().toString()
        healthConnect.postDataToTerra(
            dataString,
            "body",
            devId,
            packageName,
            user,
            triggeredByScheduler = triggeredByScheduler
        )
        // On this path the caller receives the identifier rather than the JSON.
        callback(true, user, null)
    } else {
        // Without the webhook, the caller receives the full JSON string directly.
        callback(true, dataString, null)
    }
}
