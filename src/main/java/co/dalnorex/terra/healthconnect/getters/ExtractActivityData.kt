/*
 * Builds one activity summary for an exercise session from Health Connect data and hands it to a
 * callback. Eight record reads share one time window and one origin filter. Seven of them pass
 * their pages to collector functions that fill sets of samples. The step-cadence read is summed
 * into an estimated step count. An aggregate read then supplies totals and min/avg/max values, and
 * everything is combined into one ActivityData. The reads suspend and run one after another, and
 * completion is reached only after all of them finish.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.ActivityData
import co.dalnorex.terra.healthconnect.models.HRVSampleS
import com.google.gson.JsonElement
import java.time.Instant
import kotlin.math.roundToLong

/**
 * startDate and endDate bound every read, while duration is taken from exerciseSession's own start
 * and end times, so the two spans can differ.
 */
suspend fun Activity.extractActivityData(
  startDate: Instant,
  endDate: Instant, dataOrigin: Set<DataOrigin>,
  completion: (ActivityData) -> Unit,
  exerciseSession: ExerciseSessionRecord
){
  // The collectors fill these sets and they go straight into ActivityData, so equal entries are
  // kept only once.
  val heartRate : MutableSet<JsonElement> = mutableSetOf()
  val hrv : MutableSet<HRVSampleS> = mutableSetOf()
  val power : MutableSet<JsonElement> = mutableSetOf()
  val altitude : MutableSet<JsonElement> = mutableSetOf()
  val distance : MutableSet<JsonElement> = mutableSetOf()
  val velocity : MutableSet<JsonElement> = mutableSetOf()
  val cadence : MutableSet<JsonElement> = mutableSetOf()

  // Every request uses the same TimeRangeFilter bounds and the same dataOrigin set, so all series
  // cover the same window and sources.
  val hrRequest = ReadRecordsRequest(  HeartRateRecord::class  , TimeRangeFilter.between(startDate,endDate),  dataOrigin)
  val cadenceRequest = ReadRecordsRequest( CyclingPedalingCadenceRecord::class  , TimeRangeFilter.between(startDate,endDate),dataOrigin)
  val hrvRequest = ReadRecordsRequest( HeartRateVariabilityRmssdRecord::class  , TimeRangeFilter.between(startDate,endDate),dataOrigin)
  val distanceRequest = ReadRecordsRequest( DistanceRecord::class  , TimeRangeFilter.between(startDate,endDate),dataOrigin)
  val altitudeRequest = ReadRecordsRequest( ElevationGainedRecord::class  , TimeRangeFilter.between(startDate,endDate),dataOrigin)
  val powerRequest = ReadRecordsRequest( PowerRecord::class  , TimeRangeFilter.between(startDate,endDate),dataOrigin)
  val velocityRequest = ReadRecordsRequest( SpeedRecord::class  , TimeRangeFilter.between(startDate,endDate),dataOrigin)
  // The fourth argument asks for step-cadence records in ascending time order; the other requests
  // keep the library default.
  val stepsRequest = ReadRecordsRequest( StepsCadenceRecord::class  , TimeRangeFilter.between(startDate,endDate),dataOrigin, true)

  // Each collect runs its flow to completion before the next read starts, so the reads happen
  // strictly one after another.
  HealthConnect.readRecordsIfPermissionsIncluded(
    healthConnectClient,hrRequest)
    .collect(heartRateCollector(heartRate))

  HealthConnect.readRecordsIfPermissionsIncluded(
    healthConnectClient,hrvRequest)
    .collect(hrvCollector(hrv))

  HealthConnect.readRecordsIfPermissionsIncluded(
    healthConnectClient,cadenceRequest)
    .collect(cyclingCollector(cadence))

  HealthConnect.readRecordsIfPermissionsIncluded(
    healthConnectClient,velocityRequest)
    .collect(speedCollector(velocity))

  HealthConnect.readRecordsIfPermissionsIncluded(
    healthConnectClient,distanceRequest)
    .collect(distanceCollector(distance))

  HealthConnect.readRecordsIfPermissionsIncluded(
    healthConnectClient,powerRequest)
    .collect(powerCollector(power))

  HealthConnect.readRecordsIfPermissionsIncluded(
    healthConnectClient,altitudeRequest)
    .collect(altitudeCollector(altitude))

  // Kept as a Double so fractional steps from each interval build up and are rounded only once,
  // when used as the fallback.
  var steps = 0.0

  // Estimate steps from cadence samples (rate per minute over the time since the previous sample)
  HealthConnect.readRecordsIfPermissionsIncluded(
    healthConnectClient,stepsRequest)
    .collect { response ->
      response.records.forEach{
        // The first sample's interval is measured from the record's start, and each later one from
        // the previous sample.
        var last = it.startTime
        it.samples.forEach{next ->
          val diffInSeconds = next.time.epochSecond - last.epochSecond
          steps += next.rate * diffInSeconds / 60
          last = next.time
        }
      }
    }


  // All totals and min/avg/max metrics are fetched in a single aggregate request over the same
  // window and origins.
  val requestElements = setOf(
    StepsRecord.COUNT_TOTAL,
    DistanceRecord.DISTANCE_TOTAL,
    ElevationGainedRecord.ELEVATION_GAINED_TOTAL,
    FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL,
    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
    TotalCaloriesBurnedRecord.ENERGY_TOTAL,
    BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL,
    HeartRateRecord.BPM_AVG,
    HeartRateRecord.BPM_MAX,
    HeartRateRecord.BPM_MIN,
    PowerRecord.POWER_AVG,
    PowerRecord.POWER_MAX,
    PowerRecord.POWER_MIN,
    SpeedRecord.SPEED_AVG,
    SpeedRecord.SPEED_MAX,
    SpeedRecord.SPEED_MIN,
    )

  val filters = TimeRangeFilter.between(startDate,endDate)
  // The result may be null, and then every field read from it below becomes null.
  val result: AggregationResult? = HealthConnect.readAggregateData(healthConnectClient ,requestElements ,filters,dataOrigin)

    // hrv_rmssd_avg is the plain mean of the collected samples. For example, values 40 and 60 give
    // 50, and an empty set gives null. steps uses the aggregated StepsRecord total when present
    // and otherwise the cadence estimate; for example, 1234.6 rounds to 1235. max_speed receives
    // the whole collected speed sample set.
    completion(
      ActivityData(
        start_time = startDate.toEpochMilli(),
        end_time = endDate.toEpochMilli(),
        heart_rate = heartRate,
        hrv = hrv,
        terra_activity_type =  Activity.activityTypeConverter(exerciseSession.exerciseType),
        distance_data = distance,
        power = power,
        cadence = cadence,
        position_data = emptySet(),
        altitude = altitude,
        max_hr_bpm = result?.get(HeartRateRecord.BPM_MAX),
        avg_hr_bpm = result?.get(HeartRateRecord.BPM_AVG),
        min_hr_bpm = result?.get(HeartRateRecord.BPM_MIN),
        rmssd_sd = null,
        hrv_rmssd_avg = if (hrv.isNotEmpty()) hrv.sumOf { it.hrv } / hrv.size else null,
        duration = exerciseSession.endTime.toEpochMilli() - exerciseSession.startTime.toEpochMilli(),
        active_energy_kcal = result?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories,
        bmr_energy_kcal = result?.get(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL)?.inKilocalories,
        distance_metres = result?.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters,
        average_velocity = result?.get(SpeedRecord.SPEED_AVG)?.inMetersPerSecond,
        min_velocity = result?.get(SpeedRecord.SPEED_MIN)?.inMetersPerSecond,
        max_velocity = result?.get(SpeedRecord.SPEED_MAX)?.inMetersPerSecond,
        max_speed = velocity,
        average_speed = null,
        average_power_watts = null,
        max_power_watts = null,
        gain_metres = result?.get(ElevationGainedRecord.ELEVATION_GAINED_TOTAL)?.inMeters,
        floors = result?.get(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL),
        steps = result?.get(StepsRecord.COUNT_TOTAL) ?: steps.roundToLong(),
        device_data = null,
        total_energy_kcal = result?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories,
      )
    )
}
