/*
 * Builds one DailyData summary per calendar day between two epoch-millisecond dates for a single
 * source app, then returns the days as JSON or posts them to Terra. For each day it builds one
 * time window and, over that window, reads heart rate, HRV, oxygen saturation and step cadence
 * records through HealthConnect, plus one aggregate query. StepsCadenceCollector supplies an
 * estimated step count that is used only when the aggregate has no step total. The callback
 * receives either the JSON or the id under which it was posted.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.DailyData
import co.dalnorex.terra.healthconnect.models.HRVSampleS
import co.dalnorex.terra.timeZone
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.roundToLong

suspend fun Daily.collectDailyData(
    startDate: Long, endDate: Long, packageName: String,
    toWebhook: Boolean, triggeredByScheduler: Boolean,
    callback: (Boolean, String?, TerraError?) -> Unit
) {
    // Midnight at the start of the day
    val startDateEpochSecond = Instant.ofEpochMilli(startDate).truncatedTo(ChronoUnit.DAYS).epochSecond
    // Both ends are cut to midnight UTC in epoch seconds, and the loop below includes the end day:
    // start and end on the same day give exactly one pass, and dates three days apart give four.
    val endDateEpochSecond = Instant.ofEpochMilli(endDate).truncatedTo(ChronoUnit.DAYS).epochSecond
    // Every read and the aggregate are limited to records written by the app named by packageName.
    val availableDataOrigins = setOf(DataOrigin(packageName))
    val dailyDataSet = mutableSetOf<DailyData>()
    // Loop from start date to end date, one day at a time
    for (date in startDateEpochSecond..endDateEpochSecond step 24 * 3600) {
        // Samples are gathered into sets, so equal samples returned twice are kept once.
        val heartRateSamples = mutableSetOf<HeartRateRecord.Sample>()
        val hrvSamples = mutableSetOf<HRVSampleS>()
        val oxygenSaturationSamples = mutableSetOf<OxygenSaturationRecord>()
        // The UTC day is shifted earlier by timeZone seconds: with timeZone 3600, the day starting
        // at 00:00 UTC is read from 23:00 of the previous day to 23:00 of that day.
        val timeRangeFilter = TimeRangeFilter.between(
            Instant.ofEpochSecond(date).minusSeconds(timeZone.toLong()), Instant.ofEpochSecond(date + 24 * 3600)
                .minusSeconds(timeZone.toLong())
        )
        val dailyHeartRate =
            ReadRecordsRequest(HeartRateRecord::class, timeRangeFilter, availableDataOrigins)
        val dailyHRV =
            ReadRecordsRequest(HeartRateVariabilityRmssdRecord::class, timeRangeFilter, availableDataOrigins)
        val dailyOxygenSaturation =
            ReadRecordsRequest(OxygenSaturationRecord::class, timeRangeFilter, availableDataOrigins)
        // The fourth argument asks Health Connect for ascending time order.
        val stepsCadenceSamples =
            ReadRecordsRequest(StepsCadenceRecord::class, timeRangeFilter, availableDataOrigins, true)
        // Aggregated metrics for the day
        val aggregateRecord = HealthConnect.readAggregateData(
            healthConnectClient, setOf(
                HeartRateRecord.BPM_MAX, HeartRateRecord.BPM_MIN, HeartRateRecord.BPM_AVG, StepsRecord.COUNT_TOTAL,
                DistanceRecord.DISTANCE_TOTAL, ElevationGainedRecord.ELEVATION_GAINED_TOTAL, FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL,
                RestingHeartRateRecord.BPM_AVG, ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                TotalCaloriesBurnedRecord.ENERGY_TOTAL, BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL
            ),
            timeRangeFilter, availableDataOrigins
        )

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, dailyHeartRate).collect { timeRangeRecords ->
            timeRangeRecords.records.forEach { r ->
                heartRateSamples += r.samples
            }
        }

        // Each HRV timestamp is shifted back by timeZone converted to milliseconds, the same shift
        // that is applied to the day window.
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, dailyHRV).collect { timeRangeRecords ->
            timeRangeRecords.records.forEach { r ->
                hrvSamples += HRVSampleS(r.time.toEpochMilli() - timeZone * 1000, r.heartRateVariabilityMillis)
            }
        }

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, dailyOxygenSaturation).collect { timeRangeRecords ->
            oxygenSaturationSamples += timeRangeRecords.records
        }

        // The collector adds into this DoubleRef across every emitted page. It is created fresh
        // for each day, so once collect returns it holds only that day's estimate.
        val stepsFromCadenceCount = Ref.DoubleRef()
        val stepsCadenceCollector = StepsCadenceCollector(stepsFromCadenceCount)
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, stepsCadenceSamples).collect(stepsCadenceCollector)

        // Convert seconds to milliseconds while also subtracting timezone
        val startTime = (date - timeZone) * 1000L
        // endTime is exactly one day after startTime: with date 86400 and timeZone 0, the range is
        // 86,400,000 to 172,800,000 ms.
        val endTime = (24 * 3600 + date - timeZone) * 1000L
        // An aggregate field is null when the aggregate read returned null or lacked that metric.
        // heart_rate_variability is the plain mean of the day's HRV values. The step count falls
        // back to the cadence estimate rounded to a whole step, so 1234.5 becomes 1235.
        val dayData = DailyData(
            startTime,
            endTime,
            0,
            heartRateSamples,
            hrvSamples,
            oxygenSaturationSamples,
            heart_rate_min = aggregateRecord?.get(HeartRateRecord.BPM_MIN),
            heart_rate_avg = aggregateRecord?.get(HeartRateRecord.BPM_AVG),
            heart_rate_max = aggregateRecord?.get(HeartRateRecord.BPM_MAX),
            resting_heart_rate_avg = aggregateRecord?.get(RestingHeartRateRecord.BPM_AVG),
            heart_rate_variability = if (hrvSamples.isNotEmpty()) hrvSamples.map { s -> s.hrv }.average() else null,
            oxygen_saturation_avg = null,
            active_calories = aggregateRecord?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories,
            BMR_calories = aggregateRecord?.get(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL)?.inKilocalories,
            distance_domain = aggregateRecord?.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters,
            elevation_domain = aggregateRecord?.get(ElevationGainedRecord.ELEVATION_GAINED_TOTAL)?.inMeters,
            floors_climbed = aggregateRecord?.get(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL),
            steps_count = aggregateRecord?.get(StepsRecord.COUNT_TOTAL) ?: stepsFromCadenceCount.element.roundToLong(),
            null,
            total_calories = aggregateRecord?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories
        )
        dailyDataSet.add(dayData)
    }
    // All days are serialised together into one JSON array.
    val dailyData = gson.toJson(dailyDataSet)
    // Post to Terra and hand back the payload id instead of the data
    if (toWebhook) {
        // A fresh random id tags the posted payload, and the caller gets this id back instead of
        // the JSON.
        val randomUuid = UUID.randomUUID().toString()
        healthConnect.postDataToTerra(
            dailyData, "daily", devId, packageName,
            randomUuid, triggeredByScheduler
        )
        callback(true, randomUuid, null)
    } else {
        // Otherwise the JSON itself is returned; both paths report success with no error.
        callback(true, dailyData, null)
    }
}
