// Stands in for Health Connect's client library (androidx.health.connect:connect-client), which the
// registries here do not serve: only the members that this project calls.
package androidx.health.connect.client

import androidx.health.connect.client.aggregate.AggregateRequest
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.InstantaneousRecord
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import kotlin.reflect.KClass

interface HealthConnectClient {
    val permissionController: PermissionController
    /**
     * Returns nothing here; the real insertRecords returns an InsertRecordsResponse with the new
     * record ids.
     */
    suspend fun insertRecords(records: List<Record>)
    suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T>
    suspend fun aggregate(request: AggregateRequest): AggregationResult
}

interface PermissionController {
    suspend fun getGrantedPermissions(): Set<String>
}

/**
 * Stands in for the Health Connect app on the phone: keeps what is inserted in memory, and lets a
 * record type be read or aggregated only while its read permission is granted.
 */
class InMemoryHealthConnectClient(private val grantedPermissions: Set<String>) : HealthConnectClient {

    private val stored = mutableListOf<Record>()

    override val permissionController = object : PermissionController {
        override suspend fun getGrantedPermissions() = grantedPermissions
    }

    /**
     * Stores records without a permission check, unlike the real client, which requires the write
     * permission for each record type.
     */
    override suspend fun insertRecords(records: List<Record>) {
        stored += records
    }

    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        val kept = kept(request.recordType, request.timeRangeFilter, request.dataOriginFilter).sortedBy(::timeOf)
        val ordered = if (request.ascendingOrder) kept else kept.reversed()
        // The page token is the index of the first record of the next page
        val from = request.pageToken?.toInt() ?: 0
        val to = minOf(from + request.pageSize, ordered.size)
        @Suppress("UNCHECKED_CAST")
        return ReadRecordsResponse(ordered.subList(from, to) as List<T>, if (to < ordered.size) to.toString() else null)
    }

    override suspend fun aggregate(request: AggregateRequest) = AggregationResult(
        request.metrics.mapNotNull { metric ->
            val records = kept(metric.recordType, request.timeRangeFilter, request.dataOriginFilter)
            metric.compute(records, request.timeRangeFilter)?.let { metric to it }
        }.toMap()
    )

    // The records of the type whose time (interval records: start time) lies in the window and
    // whose origin is among origins (empty: any)
    private fun kept(type: KClass<out Record>, window: TimeRangeFilter, origins: Set<DataOrigin>): List<Record> {
        val permission = HealthPermission.getReadPermission(type)
        if (permission !in grantedPermissions) throw SecurityException("$permission is not granted")
        return stored.filter {
            type.java.isInstance(it) && timeOf(it) >= window.startTime && timeOf(it) < window.endTime &&
                (origins.isEmpty() || it.metadata.dataOrigin in origins)
        }
    }

    private fun timeOf(record: Record) = if (record is IntervalRecord) record.startTime else (record as InstantaneousRecord).time
}
