package co.dalnorex.terra.healthconnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregateRequest
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Reads from Health Connect for the getters, and posts what they read to the Terra API at terraUrl.
 */
class HealthConnect(private val terraUrl: String) {

    companion object {

        /**
         * Emits every page of the request, following each page token, or nothing when the read
         * permission for its record type has not been granted.
         */
        fun <T : Record> readRecordsIfPermissionsIncluded(
            healthConnectClient: HealthConnectClient,
            request: ReadRecordsRequest<T>
        ): Flow<ReadRecordsResponse<T>> = flow {
            // This check runs each time the flow is collected, so a permission granted or revoked
            // later applies to the next collect.
            val granted = healthConnectClient.permissionController.getGrantedPermissions()
            // Without the read permission the flow completes without emitting, so a collector sees
            // an empty read rather than an error.
            if (HealthPermission.getReadPermission(request.recordType) !in granted) return@flow
            var page = healthConnectClient.readRecords(request)
            emit(page)
            // Each follow-up request copies the original's type, range, origins, order and page
            // size and changes only the token, so every page answers the same query. A null token
            // ends the loop.
            while (page.pageToken != null) {
                page = healthConnectClient.readRecords(
                    ReadRecordsRequest(
                        request.recordType, request.timeRangeFilter, request.dataOriginFilter,
                        request.ascendingOrder, request.pageSize, page.pageToken
                    )
                )
                emit(page)
            }
        }

        // Null when Health Connect refuses the aggregate, as it does without a read permission
        // that one of the metrics needs.
        suspend fun readAggregateData(
            healthConnectClient: HealthConnectClient,
            metrics: Set<AggregateMetric<*>>,
            timeRangeFilter: TimeRangeFilter,
            dataOrigins: Set<DataOrigin>
        ): AggregationResult? = try {
            healthConnectClient.aggregate(AggregateRequest(metrics, timeRangeFilter, dataOrigins))
        } catch (e: SecurityException) {
            // Only SecurityException becomes null. Any other failure still reaches the caller.
            null
        }
    }

    /**
     * Posts data, a JSON array, to the Terra API with the dev id in a header, and returns once the
     * server has answered, whatever the answer.
     */
    fun postDataToTerra(
        data: String,
        dataType: String,
        devId: String,
        packageName: String,
        uploadId: String,
        triggeredByScheduler: Boolean
    ) {
        val body = JsonObject()
        body.addProperty("type", dataType)
        // data is parsed rather than added as a string, so it nests as JSON. Text that is not
        // valid JSON throws here, before any connection opens.
        body.add("data", JsonParser.parseString(data))
        body.addProperty("package_name", packageName)
        body.addProperty("upload_id", uploadId)
        body.addProperty("triggered_by_scheduler", triggeredByScheduler)

        val connection = URI(terraUrl).toURL().openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("dev-id", devId)
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // Reading the response code sends the request and blocks until the server answers.
        connection.responseCode
        connection.disconnect()
    }
}
