// Stands in for Health Connect's client library: only the record types, fields and aggregate
// metrics that this project reads.
package androidx.health.connect.client.records

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregateMetric.Companion.of
import androidx.health.connect.client.aggregate.AggregateMetric.Companion.total
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.BloodGlucose
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Power
import androidx.health.connect.client.units.Pressure
import androidx.health.connect.client.units.Temperature
import androidx.health.connect.client.units.Velocity
import androidx.health.connect.client.units.Volume
import java.time.Duration
import java.time.Instant
import kotlin.math.roundToLong

interface Record {
    val metadata: Metadata
}

/**
 * Unlike the library's InstantaneousRecord, this one has no zoneOffset, so a record here carries
 * only its Instant.
 */
interface InstantaneousRecord : Record {
    val time: Instant
}

/**
 * Unlike the library's IntervalRecord, this one has no startZoneOffset or endZoneOffset. No record
 * here checks that startTime comes before endTime, whereas the library's interval record
 * constructors throw IllegalArgumentException when it does not.
 */
interface IntervalRecord : Record {
    val startTime: Instant
    val endTime: Instant
}

data class ActiveCaloriesBurnedRecord(
    override val startTime: Instant, override val endTime: Instant, val energy: Energy, override val metadata: Metadata
) : IntervalRecord {
    companion object {
        val ACTIVE_CALORIES_TOTAL = total(ActiveCaloriesBurnedRecord::class, ::Energy) { it.energy.inKilocalories }
    }
}

data class BasalMetabolicRateRecord(
    override val time: Instant, val basalMetabolicRate: Power, override val metadata: Metadata
) : InstantaneousRecord {
    companion object {
        // The mean rate in kcal per day times the window's length in days
        val BASAL_CALORIES_TOTAL = AggregateMetric(BasalMetabolicRateRecord::class) { records, window ->
            records.map { (it as BasalMetabolicRateRecord).basalMetabolicRate.inKilocaloriesPerDay }.takeIf { it.isNotEmpty() }
                ?.let { Energy(it.average() * Duration.between(window.startTime, window.endTime).seconds / 86400) }
        }
    }
}

/**
 * The library's BloodGlucoseRecord also holds specimenSource, mealType and relationToMeal, which
 * this stub leaves out.
 */
data class BloodGlucoseRecord(override val time: Instant, val level: BloodGlucose, override val metadata: Metadata) : InstantaneousRecord

/**
 * The library's BloodPressureRecord also holds bodyPosition and measurementLocation, which this
 * stub leaves out.
 */
data class BloodPressureRecord(
    override val time: Instant, val systolic: Pressure, val diastolic: Pressure, override val metadata: Metadata
) : InstantaneousRecord

data class BodyFatRecord(override val time: Instant, val percentage: Percentage, override val metadata: Metadata) : InstantaneousRecord

data class BodyTemperatureRecord(override val time: Instant, val temperature: Temperature, override val metadata: Metadata) : InstantaneousRecord

data class BoneMassRecord(override val time: Instant, val mass: Mass, override val metadata: Metadata) : InstantaneousRecord

data class CyclingPedalingCadenceRecord(
    override val startTime: Instant, override val endTime: Instant, val samples: List<Sample>, override val metadata: Metadata
) : IntervalRecord {
    data class Sample(val time: Instant, val revolutionsPerMinute: Double)
}

data class DistanceRecord(
    override val startTime: Instant, override val endTime: Instant, val distance: Length, override val metadata: Metadata
) : IntervalRecord {
    companion object {
        val DISTANCE_TOTAL = total(DistanceRecord::class, ::Length) { it.distance.inMeters }
    }
}

data class ElevationGainedRecord(
    override val startTime: Instant, override val endTime: Instant, val elevation: Length, override val metadata: Metadata
) : IntervalRecord {
    companion object {
        val ELEVATION_GAINED_TOTAL = total(ElevationGainedRecord::class, ::Length) { it.elevation.inMeters }
    }
}

/**
 * The library's ExerciseSessionRecord also holds title, notes, segments and laps, which this stub
 * leaves out.
 */
data class ExerciseSessionRecord(
    override val startTime: Instant, override val endTime: Instant, val exerciseType: Int, override val metadata: Metadata
) : IntervalRecord

data class FloorsClimbedRecord(
    override val startTime: Instant, override val endTime: Instant, val floors: Double, override val metadata: Metadata
) : IntervalRecord {
    companion object {
        val FLOORS_CLIMBED_TOTAL = total(FloorsClimbedRecord::class, { it }) { it.floors }
    }
}

data class HeartRateRecord(
    override val startTime: Instant, override val endTime: Instant, val samples: List<Sample>, override val metadata: Metadata
) : IntervalRecord {
    data class Sample(val time: Instant, val beatsPerMinute: Long)

    companion object {
        private val bpm = { record: HeartRateRecord -> record.samples.map { it.beatsPerMinute.toDouble() } }
        val BPM_AVG = of(HeartRateRecord::class, Double::roundToLong, List<Double>::average, bpm)
        val BPM_MIN = of(HeartRateRecord::class, Double::roundToLong, List<Double>::min, bpm)
        val BPM_MAX = of(HeartRateRecord::class, Double::roundToLong, List<Double>::max, bpm)
    }
}

data class HeartRateVariabilityRmssdRecord(
    override val time: Instant, val heartRateVariabilityMillis: Double, override val metadata: Metadata
) : InstantaneousRecord

data class HeightRecord(override val time: Instant, val height: Length, override val metadata: Metadata) : InstantaneousRecord

data class HydrationRecord(
    override val startTime: Instant, override val endTime: Instant, val volume: Volume, override val metadata: Metadata
) : IntervalRecord {
    companion object {
        val VOLUME_TOTAL = total(HydrationRecord::class, ::Volume) { it.volume.inMilliliters }
    }
}

data class LeanBodyMassRecord(override val time: Instant, val mass: Mass, override val metadata: Metadata) : InstantaneousRecord

/**
 * The library's NutritionRecord also has an optional name, which this stub leaves out.
 */
data class NutritionRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    val mealType: Int = 0,
    val biotin: Mass? = null,
    val caffeine: Mass? = null,
    val calcium: Mass? = null,
    val energy: Energy? = null,
    val energyFromFat: Energy? = null,
    val chloride: Mass? = null,
    val cholesterol: Mass? = null,
    val chromium: Mass? = null,
    val copper: Mass? = null,
    val dietaryFiber: Mass? = null,
    val folate: Mass? = null,
    val folicAcid: Mass? = null,
    val iodine: Mass? = null,
    val iron: Mass? = null,
    val magnesium: Mass? = null,
    val manganese: Mass? = null,
    val molybdenum: Mass? = null,
    val monounsaturatedFat: Mass? = null,
    val niacin: Mass? = null,
    val pantothenicAcid: Mass? = null,
    val phosphorus: Mass? = null,
    val polyunsaturatedFat: Mass? = null,
    val potassium: Mass? = null,
    val protein: Mass? = null,
    val riboflavin: Mass? = null,
    val saturatedFat: Mass? = null,
    val selenium: Mass? = null,
    val sodium: Mass? = null,
    val sugar: Mass? = null,
    val thiamin: Mass? = null,
    val totalCarbohydrate: Mass? = null,
    val totalFat: Mass? = null,
    val transFat: Mass? = null,
    val unsaturatedFat: Mass? = null,
    val vitaminA: Mass? = null,
    val vitaminB12: Mass? = null,
    val vitaminB6: Mass? = null,
    val vitaminC: Mass? = null,
    val vitaminD: Mass? = null,
    val vitaminE: Mass? = null,
    val vitaminK: Mass? = null,
    val zinc: Mass? = null,
    override val metadata: Metadata
) : IntervalRecord {
    companion object {
        private fun grams(nutrient: (NutritionRecord) -> Mass?) = total(NutritionRecord::class, ::Mass) { nutrient(it)?.inGrams }
        val BIOTIN_TOTAL = grams { it.biotin }
        val CAFFEINE_TOTAL = grams { it.caffeine }
        val CALCIUM_TOTAL = grams { it.calcium }
        val ENERGY_TOTAL = total(NutritionRecord::class, ::Energy) { it.energy?.inKilocalories }
        val ENERGY_FROM_FAT_TOTAL = total(NutritionRecord::class, ::Energy) { it.energyFromFat?.inKilocalories }
        val CHLORIDE_TOTAL = grams { it.chloride }
        val CHOLESTEROL_TOTAL = grams { it.cholesterol }
        val CHROMIUM_TOTAL = grams { it.chromium }
        val COPPER_TOTAL = grams { it.copper }
        val DIETARY_FIBER_TOTAL = grams { it.dietaryFiber }
        val FOLATE_TOTAL = grams { it.folate }
        val FOLIC_ACID_TOTAL = grams { it.folicAcid }
        val IODINE_TOTAL = grams { it.iodine }
        val IRON_TOTAL = grams { it.iron }
        val MAGNESIUM_TOTAL = grams { it.magnesium }
        val MANGANESE_TOTAL = grams { it.manganese }
        val MOLYBDENUM_TOTAL = grams { it.molybdenum }
        val MONOUNSATURATED_FAT_TOTAL = grams { it.monounsaturatedFat }
        val NIACIN_TOTAL = grams { it.niacin }
        val PANTOTHENIC_ACID_TOTAL = grams { it.pantothenicAcid }
        val PHOSPHORUS_TOTAL = grams { it.phosphorus }
        val POLYUNSATURATED_FAT_TOTAL = grams { it.polyunsaturatedFat }
        val POTASSIUM_TOTAL = grams { it.potassium }
        val PROTEIN_TOTAL = grams { it.protein }
        val RIBOFLAVIN_TOTAL = grams { it.riboflavin }
        val SATURATED_FAT_TOTAL = grams { it.saturatedFat }
        val SELENIUM_TOTAL = grams { it.selenium }
        val SODIUM_TOTAL = grams { it.sodium }
        val SUGAR_TOTAL = grams { it.sugar }
        val THIAMIN_TOTAL = grams { it.thiamin }
        val TOTAL_CARBOHYDRATE_TOTAL = grams { it.totalCarbohydrate }
        val TOTAL_FAT_TOTAL = grams { it.totalFat }
        val TRANS_FAT_TOTAL = grams { it.transFat }
        val UNSATURATED_FAT_TOTAL = grams { it.unsaturatedFat }
        val VITAMIN_A_TOTAL = grams { it.vitaminA }
        val VITAMIN_B12_TOTAL = grams { it.vitaminB12 }
        val VITAMIN_B6_TOTAL = grams { it.vitaminB6 }
        val VITAMIN_C_TOTAL = grams { it.vitaminC }
        val VITAMIN_D_TOTAL = grams { it.vitaminD }
        val VITAMIN_E_TOTAL = grams { it.vitaminE }
        val VITAMIN_K_TOTAL = grams { it.vitaminK }
        val ZINC_TOTAL = grams { it.zinc }
    }
}

data class OxygenSaturationRecord(override val time: Instant, val percentage: Percentage, override val metadata: Metadata) : InstantaneousRecord

data class PowerRecord(
    override val startTime: Instant, override val endTime: Instant, val samples: List<Sample>, override val metadata: Metadata
) : IntervalRecord {
    data class Sample(val time: Instant, val power: Power)

    companion object {
        private val watts = { record: PowerRecord -> record.samples.map { it.power.inWatts } }
        val POWER_AVG = of(PowerRecord::class, ::Power, List<Double>::average, watts)
        val POWER_MIN = of(PowerRecord::class, ::Power, List<Double>::min, watts)
        val POWER_MAX = of(PowerRecord::class, ::Power, List<Double>::max, watts)
    }
}

data class RestingHeartRateRecord(override val time: Instant, val beatsPerMinute: Long, override val metadata: Metadata) : InstantaneousRecord {
    companion object {
        val BPM_AVG = of(RestingHeartRateRecord::class, Double::roundToLong, List<Double>::average) { listOf(it.beatsPerMinute.toDouble()) }
    }
}

data class SpeedRecord(
    override val startTime: Instant, override val endTime: Instant, val samples: List<Sample>, override val metadata: Metadata
) : IntervalRecord {
    data class Sample(val time: Instant, val speed: Velocity)

    companion object {
        private val speeds = { record: SpeedRecord -> record.samples.map { it.speed.inMetersPerSecond } }
        val SPEED_AVG = of(SpeedRecord::class, ::Velocity, List<Double>::average, speeds)
        val SPEED_MIN = of(SpeedRecord::class, ::Velocity, List<Double>::min, speeds)
        val SPEED_MAX = of(SpeedRecord::class, ::Velocity, List<Double>::max, speeds)
    }
}

data class StepsCadenceRecord(
    override val startTime: Instant, override val endTime: Instant, val samples: List<Sample>, override val metadata: Metadata
) : IntervalRecord {
    data class Sample(val time: Instant, val rate: Double)
}

data class StepsRecord(
    override val startTime: Instant, override val endTime: Instant, val count: Long, override val metadata: Metadata
) : IntervalRecord {
    companion object {
        val COUNT_TOTAL = total(StepsRecord::class, Double::roundToLong) { it.count.toDouble() }
    }
}

data class TotalCaloriesBurnedRecord(
    override val startTime: Instant, override val endTime: Instant, val energy: Energy, override val metadata: Metadata
) : IntervalRecord {
    companion object {
        val ENERGY_TOTAL = total(TotalCaloriesBurnedRecord::class, ::Energy) { it.energy.inKilocalories }
    }
}

data class WeightRecord(override val time: Instant, val weight: Mass, override val metadata: Metadata) : InstantaneousRecord
