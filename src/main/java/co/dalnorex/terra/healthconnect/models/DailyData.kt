package co.dalnorex.terra.healthconnect.models

import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import com.google.gson.JsonElement

/**
 * One local day of samples and totals, the day's window in epoch ms. The getter passes the first
 * six and device_data by position, so the order stays.
 */
data class DailyData(
    val start_time: Long,
    val end_time: Long,
    val reserved: Int,
    val heart_rate_samples: Set<HeartRateRecord.Sample>,
    val hrv_samples: Set<HRVSampleS>,
    val oxygen_saturation_samples: Set<OxygenSaturationRecord>,
    val heart_rate_min: Long?,
    val heart_rate_avg: Long?,
    val heart_rate_max: Long?,
    val resting_heart_rate_avg: Long?,
    val heart_rate_variability: Double?,
    val oxygen_saturation_avg: Double?,
    val active_calories: Double?,
    val BMR_calories: Double?,
    val distance_domain: Double?,
    val elevation_domain: Double?,
    val floors_climbed: Double?,
    val steps_count: Long,
    val device_data: JsonElement?,
    val total_calories: Double?
)
