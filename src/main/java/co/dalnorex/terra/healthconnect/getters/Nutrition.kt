/*
 * Reads one source app's nutrition and hydration data from Health Connect over a range of days,
 * and either returns it as JSON or posts it onward. getNutrition launches a coroutine on this
 * class's own thread pool and walks the range one day at a time. For each day it pairs an
 * aggregate of nutrient totals with the meal labels found in that day's NutritionRecord entries,
 * which mealTypeConverter turns into text. The day objects are gathered in order and serialized
 * once with Gson. The result then goes to the callback, or is sent through postDataToTerra under a
 * fresh UUID.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.NutritionData
import co.dalnorex.terra.timeZone
import com.google.gson.Gson
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * Each instance is its own CoroutineScope, so every getNutrition call is launched as a child of
 * the instance's job and runs on its pool.
 */
class Nutrition (
    private val healthConnectClient: HealthConnectClient,
    private val devId: String,
    private val healthConnect: HealthConnect
    ): CoroutineScope {

    /**
     * Parent job of every coroutine this instance launches, so cancelling it cancels all pending
     * getNutrition work of this instance.
     */
    private val job = Job()
    /**
     * One Gson instance, reused to serialize each getNutrition result.
     */
    private val gson = Gson()

    /**
     * Each instance creates a dedicated four-thread pool, so the Health Connect reads and the
     * callback run off the caller's thread.
     */
    override val coroutineContext: CoroutineContext =
        job + Executors.newFixedThreadPool(4).asCoroutineDispatcher()


    companion object {

        // Maps the meal-type codes 1 to 4 onto breakfast, lunch, dinner and snack; any other code,
        // including 0 or a negative number, gives "unknown".
        fun mealTypeConverter(mealType: Int): String {
            when (mealType) {
                1 -> return "breakfast"
                2 -> return "lunch"
                3 -> return "dinner"
                4 -> return "snack"
            }
            return "unknown"
        }

    }

    /**
     * Returns the launched Job at once, and the result arrives later through the callback on a
     * pool thread. On the paths shown, the callback always gets true and a null error; its String
     * is the JSON when toWebhook is false, otherwise the UUID.
     */
    fun getNutrition(
        packageName: String,
        startDate: Long,
        endDate: Long,
        triggeredByScheduler: Boolean,
        toWebhook: Boolean,
        callback: (Boolean, String?, TerraError?) -> Unit
    ) = launch {

        // Both the aggregate and the record read are limited to data written by packageName.
        val originFilter = setOf(DataOrigin(packageName))

        // Truncation works in UTC epoch seconds, so any instant inside a UTC day becomes that
        // day's midnight. For example, startDate 90,000,000 ms (90,000 s) becomes 86,400.
        val startEpoch = Instant.ofEpochMilli(startDate).truncatedTo(ChronoUnit.DAYS).epochSecond
        val endEpoch = Instant.ofEpochMilli(endDate).truncatedTo(ChronoUnit.DAYS).epochSecond

        val finalStruct = mutableSetOf<NutritionData>()

        // When the end falls on an earlier UTC day than the start, no day is read and the
        // serialized result is an empty JSON array, "[]".
        if (startEpoch <= endEpoch) {
            // One entry per day, day boundaries shifted by the local time zone offset
            (startEpoch..endEpoch step 86400).forEach { epoch ->

                val currentDayMeals = mutableSetOf<String>()

                // The window is the UTC day moved earlier by timeZone seconds. With timeZone 3600
                // and epoch 86,400, the query runs from 82,800 to 169,200 seconds.
                val startTime = Instant.ofEpochSecond(epoch).minusSeconds(timeZone.toLong())
                val endTime = Instant.ofEpochSecond(epoch + 86400).minusSeconds(timeZone.toLong())

                val timeRangeFilter = TimeRangeFilter.between(startTime, endTime)

                // The result is used through safe calls, so a null summary or a missing metric
                // leaves that NutritionData field null rather than zero.
                // HydrationRecord.VOLUME_TOTAL rides in the same aggregate request as the nutrient
                // totals.
                val summary = HealthConnect.readAggregateData(
                    healthConnectClient,
                    setOf(
                        NutritionRecord.BIOTIN_TOTAL,
                        NutritionRecord.CAFFEINE_TOTAL,
                        NutritionRecord.CALCIUM_TOTAL,
                        NutritionRecord.ENERGY_TOTAL,
                        NutritionRecord.CHLORIDE_TOTAL,
                        NutritionRecord.CHOLESTEROL_TOTAL,
                        NutritionRecord.ENERGY_FROM_FAT_TOTAL,
                        NutritionRecord.CHROMIUM_TOTAL,
                        NutritionRecord.COPPER_TOTAL,
                        NutritionRecord.DIETARY_FIBER_TOTAL,
                        NutritionRecord.FOLATE_TOTAL,
                        NutritionRecord.FOLIC_ACID_TOTAL,
                        NutritionRecord.IODINE_TOTAL,
                        NutritionRecord.IRON_TOTAL,
                        NutritionRecord.MAGNESIUM_TOTAL,
                        NutritionRecord.MANGANESE_TOTAL,
                        NutritionRecord.MOLYBDENUM_TOTAL,
                        NutritionRecord.MONOUNSATURATED_FAT_TOTAL,
                        NutritionRecord.NIACIN_TOTAL,
                        NutritionRecord.PANTOTHENIC_ACID_TOTAL,
                        NutritionRecord.PHOSPHORUS_TOTAL,
                        NutritionRecord.POTASSIUM_TOTAL,
                        NutritionRecord.PROTEIN_TOTAL,
                        NutritionRecord.POLYUNSATURATED_FAT_TOTAL,
                        NutritionRecord.RIBOFLAVIN_TOTAL,
                        NutritionRecord.SELENIUM_TOTAL,
                        NutritionRecord.SATURATED_FAT_TOTAL,
                        NutritionRecord.SODIUM_TOTAL,
                        NutritionRecord.SUGAR_TOTAL,
                        NutritionRecord.THIAMIN_TOTAL,
                        NutritionRecord.TOTAL_FAT_TOTAL,
                        NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL,
                        NutritionRecord.TRANS_FAT_TOTAL,
                        NutritionRecord.UNSATURATED_FAT_TOTAL,
                        NutritionRecord.VITAMIN_A_TOTAL,
                        NutritionRecord.VITAMIN_B12_TOTAL,
                        NutritionRecord.VITAMIN_B6_TOTAL,
                        NutritionRecord.VITAMIN_C_TOTAL,
                        NutritionRecord.VITAMIN_D_TOTAL,
                        NutritionRecord.VITAMIN_E_TOTAL,
                        NutritionRecord.VITAMIN_K_TOTAL,
                        NutritionRecord.ZINC_TOTAL,
                        HydrationRecord.VOLUME_TOTAL
                    ),
                    timeRangeFilter,
                    originFilter
                )
                // Reads the raw NutritionRecord entries over the same window and origin as the
                // aggregate. Only their meal types are used.
                val mRequest = ReadRecordsRequest(
                    NutritionRecord::class,
                    timeRangeFilter,
                    originFilter
                )
                val mFlow = HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, mRequest)

                // Every page of the flow is collected before the day's object is built. The set
                // keeps each meal label once per day, however many records share it.
                mFlow.collect { page ->
                    currentDayMeals.addAll(page.records.map { mealTypeConverter(it.mealType) })
                }

                // The day bounds are in milliseconds and match the query window. With epoch 86,400
                // and timeZone 3600 they are 82,800,000 and 169,200,000. Masses are given in
                // grams, energy in kilocalories and hydration in millilitres, in the positional
                // order NutritionData expects.
                val currentDayStruct = NutritionData(
                    (epoch - timeZone) * 1000,
                    (epoch - timeZone + 86400) * 1000,
                    currentDayMeals,
                    summary?.get(NutritionRecord.DIETARY_FIBER_TOTAL)?.inGrams,
                    0,
                    summary?.get(NutritionRecord.CHOLESTEROL_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.ENERGY_TOTAL)?.inKilocalories,
                    summary?.get(NutritionRecord.BIOTIN_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.CAFFEINE_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.CALCIUM_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.ENERGY_FROM_FAT_TOTAL)?.inKilocalories,
                    summary?.get(NutritionRecord.CHLORIDE_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.CHROMIUM_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.COPPER_TOTAL)?.inGrams,
                    null,
                    summary?.get(NutritionRecord.FOLATE_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.FOLIC_ACID_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.IODINE_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.IRON_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.MAGNESIUM_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.MANGANESE_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.MOLYBDENUM_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.MONOUNSATURATED_FAT_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.NIACIN_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.PANTOTHENIC_ACID_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.PHOSPHORUS_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.POLYUNSATURATED_FAT_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.POTASSIUM_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.PROTEIN_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.RIBOFLAVIN_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.SATURATED_FAT_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.SELENIUM_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.SODIUM_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.SUGAR_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.THIAMIN_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.TOTAL_FAT_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.TRANS_FAT_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.UNSATURATED_FAT_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.VITAMIN_A_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.VITAMIN_B12_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.VITAMIN_B6_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.VITAMIN_C_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.VITAMIN_D_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.VITAMIN_E_TOTAL)?.inGrams,
                    summary?.get(NutritionRecord.VITAMIN_K_TOTAL)?.inGrams,
                    summary?.get(HydrationRecord.VOLUME_TOTAL)?.inMilliliters,
                    summary?.get(NutritionRecord.ZINC_TOTAL)?.inGrams
                )
                // mutableSetOf keeps insertion order, so the days serialize in ascending date
                // order.
                finalStruct.add(currentDayStruct)
            }

        }

        // Serialization happens once, after every day has been read, so nothing is delivered until
        // the whole range is done.
        val finalSerialized = gson.toJson(finalStruct)

        when (toWebhook) {
            true -> {
                // The same UUID goes to postDataToTerra and back through the callback, which
                // receives it in place of the data.
                val uuid = UUID.randomUUID().toString()
                // "nutrition" is passed along with the developer id, source package and scheduler
                // flag given to this instance and call.
                healthConnect.postDataToTerra(
                    finalSerialized,
                    "nutrition",
                    devId,
                    packageName,
                    uuid,
                    triggeredByScheduler
                )
                // The callback runs only after postDataToTerra has returned.
                callback(true, uuid, null)
            }
            else -> callback(true, finalSerialized, null)
        }

    }

}
