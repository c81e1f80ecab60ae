package co.dalnorex.terra.healthconnect.models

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

/** One local day of body records, the day's window in epoch ms. */
data class BodyData(
    val startTimestamp: Long,
    val endTimestamp: Long,
    val heart_rate_data: Set<HeartRateRecord>,
    val weight_data: Set<WeightRecord>,
    val height_data: Set<HeightRecord>,
    val body_fat_data: Set<BodyFatRecord>,
    val basal_metabolic_rate_data: Set<BasalMetabolicRateRecord>,
    val blood_pressure_data: Set<BloodPressureRecord>,
    val blood_glucose_data: Set<BloodGlucoseRecord>,
    val oxygen_saturation_data: Set<OxygenSaturationRecord>,
    val lean_body_mass_data: Set<LeanBodyMassRecord>,
    val body_temperature_data: Set<BodyTemperatureRecord>,
    val heart_rate_variability_data: Set<HeartRateVariabilityRmssdRecord>,
    val bone_mass_data: Set<BoneMassRecord>
)
