/*
 * Turns pages of Health Connect records into sets of samples for one exercise session. Each
 * collector is a FlowCollector that a paged read, such as
 * HealthConnect.readRecordsIfPermissionsIncluded, calls once per emitted ReadRecordsResponse. It
 * adds every record, or every sample of every record, to a set that the caller owns and keeps
 * across pages. Most types become {"timestamp", "value"} JSON objects built by sample(), while HRV
 * becomes HRVSampleS. Gson compares JsonObjects by content, so two samples with the same time and
 * value collapse into one element. activityTypeConverter names the session's exercise type.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.HRVSampleS
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.Instant
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reads the samples of an exercise session's window from Health Connect (extractActivityData):
 * each collector adds what one record type's pages hold to the set it is given.
 */
class Activity (
    internal val healthConnectClient: HealthConnectClient
    ) {

    /**
     * The converter needs no client, so callers such as ActivityTest use it as
     * Activity.activityTypeConverter without an instance.
     */
    companion object {

        // Maps Health Connect exercise type codes to names. Any other code becomes "unknown".
        fun activityTypeConverter(exerciseType: Int): String {
            // Each listed code returns at once. A code missing from the list, such as 1, falls
            // through to "unknown". For example, 56 gives "running".
            when (exerciseType) {
                0 -> return "other_workout"
                2 -> return "badminton"
                4 -> return "baseball"
                5 -> return "basketball"
                8 -> return "biking"
                9 -> return "biking_stationary"
                10 -> return "boot_camp"
                11 -> return "boxing"
                13 -> return "calisthenics"
                14 -> return "cricket"
                16 -> return "dancing"
                25 -> return "elliptical"
                26 -> return "exercise_class"
                27 -> return "fencing"
                28 -> return "football_american"
                29 -> return "football_australian"
                31 -> return "frisbee_disc"
                32 -> return "golf"
                33 -> return "guided_breathing"
                34 -> return "gymnastics"
                35 -> return "handball"
                36 -> return "high_intensity_interval_training"
                37 -> return "hiking"
                38 -> return "ice_hockey"
                39 -> return "ice_skating"
                44 -> return "martial_arts"
                46 -> return "paddling"
                47 -> return "paragliding"
                48 -> return "pilates"
                50 -> return "racquetball"
                51 -> return "rock_climbing"
                52 -> return "roller_hockey"
                53 -> return "rowing"
                54 -> return "rowing_machine"
                55 -> return "rugby"
                56 -> return "running"
                57 -> return "running_treadmill"
                58 -> return "sailing"
                59 -> return "scuba_diving"
                60 -> return "skating"
                61 -> return "skiing"
                62 -> return "snowboarding"
                63 -> return "snowshoeing"
                64 -> return "soccer"
                65 -> return "softball"
                66 -> return "squash"
                68 -> return "stair_climbing"
                69 -> return "stair_climbing_machine"
                70 -> return "strength_training"
                71 -> return "stretching"
                72 -> return "surfing"
                73 -> return "swimming_open_water"
                74 -> return "swimming_pool"
                75 -> return "table_tennis"
                76 -> return "tennis"
                78 -> return "volleyball"
                79 -> return "walking"
                80 -> return "water_polo"
                81 -> return "weightlifting"
                82 -> return "wheelchair"
                83 -> return "yoga"
            }
            // This is reached for any code the when does not list, including negative ones.
            return "unknown"
        }

    }

    /**
     * Samples are flattened across records, each giving its own time and beats per minute. A
     * sample shared by two records appears once in the set.
     */
    fun heartRateCollector(heartRate: MutableSet<JsonElement>) =
        FlowCollector<ReadRecordsResponse<HeartRateRecord>> { value ->
            value.records.forEach { record -> record.samples.forEach { heartRate.add(sample(it.time, it.beatsPerMinute)) } }
        }

    /**
     * An RMSSD record holds one value, so each record adds one HRVSampleS with epoch ms and
     * milliseconds, not a JSON object.
     */
    fun hrvCollector(hrv: MutableSet<HRVSampleS>) =
        FlowCollector<ReadRecordsResponse<HeartRateVariabilityRmssdRecord>> { value ->
            value.records.forEach { hrv.add(HRVSampleS(it.time.toEpochMilli(), it.heartRateVariabilityMillis)) }
        }

    /**
     * Each pedaling cadence sample is stored in revolutions per minute.
     */
    fun cyclingCollector(cadence: MutableSet<JsonElement>) =
        FlowCollector<ReadRecordsResponse<CyclingPedalingCadenceRecord>> { value ->
            value.records.forEach { record -> record.samples.forEach { cadence.add(sample(it.time, it.revolutionsPerMinute)) } }
        }

    /**
     * Speeds are converted to m/s. A 2.8 m/s sample 600 s after the start becomes {"timestamp":
     * start ms + 600000, "value": 2.8}.
     */
    fun speedCollector(velocity: MutableSet<JsonElement>) =
        FlowCollector<ReadRecordsResponse<SpeedRecord>> { value ->
            value.records.forEach { record -> record.samples.forEach { velocity.add(sample(it.time, it.speed.inMetersPerSecond)) } }
        }

    // Distance and elevation records have no samples: each record is one element, at its start
    fun distanceCollector(distance: MutableSet<JsonElement>) =
        FlowCollector<ReadRecordsResponse<DistanceRecord>> { value ->
            value.records.forEach { distance.add(sample(it.startTime, it.distance.inMeters)) }
        }

    /**
     * Each power sample is stored in watts.
     */
    fun powerCollector(power: MutableSet<JsonElement>) =
        FlowCollector<ReadRecordsResponse<PowerRecord>> { value ->
            value.records.forEach { record -> record.samples.forEach { power.add(sample(it.time, it.power.inWatts)) } }
        }

    /**
     * Each elevation-gained record adds its gain in metres at its start time, the same way
     * distanceCollector handles distance.
     */
    fun altitudeCollector(altitude: MutableSet<JsonElement>) =
        FlowCollector<ReadRecordsResponse<ElevationGainedRecord>> { value ->
            value.records.forEach { altitude.add(sample(it.startTime, it.elevation.inMeters)) }
        }

    // One sample as JSON: its time in epoch ms and its value
    private fun sample(time: Instant, value: Number): JsonElement {
        // addProperty keeps the number's own type, so a Double distance such as 3000.0 is written
        // as 3000.0, which ActivityTest compares against.
        val sample = JsonObject()
        sample.addProperty("timestamp", time.toEpochMilli())
        sample.addProperty("value", value)
        return sample
    }
}
