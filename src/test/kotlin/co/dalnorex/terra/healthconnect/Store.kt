package co.dalnorex.terra.healthconnect

import androidx.health.connect.client.InMemoryHealthConnectClient
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import co.dalnorex.terra.example.PACKAGE_NAME
import co.dalnorex.terra.example.readPermissions
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

// What the package under test wrote
val tracker = Metadata(DataOrigin(PACKAGE_NAME))

// For the getters that are not asked to post: nothing listens here
val unposted = HealthConnect("http://localhost:9/")

/**
 * Grants permissions, all of readPermissions unless a test drops some, then inserts the records.
 */
suspend fun store(vararg records: Record, permissions: Set<String> = readPermissions) =
    InMemoryHealthConnectClient(permissions).also { it.insertRecords(records.toList()) }

// Runs test with the default time zone set to id, which the getters' day windows follow
fun inTimeZone(id: String, test: suspend CoroutineScope.() -> Unit) {
    // The default zone is process-wide, so finally restores it even when the test fails. Otherwise
    // later tests would run in this zone.
    val saved = TimeZone.getDefault()
    TimeZone.setDefault(TimeZone.getTimeZone(id))
    try {
        runBlocking(block = test)
    } finally {
        TimeZone.setDefault(saved)
    }
}
