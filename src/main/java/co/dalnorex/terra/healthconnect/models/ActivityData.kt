package co.dalnorex.terra.healthconnect.models

import com.google.gson.JsonElement

/** One exercise session's samples and totals, its window in epoch ms. */
data class ActivityData(
    val start_time: Long,
    val end_time: Long,
    val heart_rate: Set<JsonElement>,
    val hrv: Set<HRVSampleS>,
    val terra_activity_type: String,
    val distance_data: Set<JsonElement>,
    val power: Set<JsonElement>,
    val cadence: Set<JsonElement>,
    val position_data: Set<JsonElement>,
    val altitude: Set<JsonElement>,
    val max_hr_bpm: Long?,
    val avg_hr_bpm: Long?,
    val min_hr_bpm: Long?,
    val rmssd_sd: Double?,
    val hrv_rmssd_avg: Double?,
    val duration: Long,
    val active_energy_kcal: Double?,
    val bmr_energy_kcal: Double?,
    val distance_metres: Double?,
    val average_velocity: Double?,
    val min_velocity: Double?,
    val max_velocity: Double?,
    val max_speed: Set<JsonElement>,
    val average_speed: Double?,
    val average_power_watts: Double?,
    val max_power_watts: Double?,
    val gain_metres: Double?,
    val floors: Double?,
    val steps: Long,
    val device_data: JsonElement?,
    val total_energy_kcal: Double?
)
