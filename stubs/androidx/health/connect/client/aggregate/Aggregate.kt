// Stands in for Health Connect's client library: only the members that this project calls.
package androidx.health.connect.client.aggregate

import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.time.TimeRangeFilter
import kotlin.reflect.KClass

/** A value that Health Connect computes from the records of one type that a request keeps. */
class AggregateMetric<T : Any> internal constructor(
    internal val recordType: KClass<out Record>,
    internal val compute: (records: List<Record>, window: TimeRangeFilter) -> T?
) {
    companion object {
        // Folds the values that the records give into one, in unit; null where they give none
        internal fun <R : Record, T : Any> of(
            recordType: KClass<R>, unit: (Double) -> T, fold: (List<Double>) -> Double, values: (R) -> List<Double>
        ) = AggregateMetric(recordType) { records, _ ->
            @Suppress("UNCHECKED_CAST")
            (records as List<R>).flatMap(values).takeIf { it.isNotEmpty() }?.let { unit(fold(it)) }
        }

        internal fun <R : Record, T : Any> total(recordType: KClass<R>, unit: (Double) -> T, value: (R) -> Double?) =
            of(recordType, unit, List<Double>::sum) { listOfNotNull(value(it)) }
    }
}

class AggregateRequest(
    val metrics: Set<AggregateMetric<*>>,
    val timeRangeFilter: TimeRangeFilter,
    val dataOriginFilter: Set<DataOrigin> = emptySet()
)

class AggregationResult internal constructor(private val values: Map<AggregateMetric<*>, Any>) {
    // Null where the metric was not requested or had no data
    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(metric: AggregateMetric<T>): T? = values[metric] as T?
}
