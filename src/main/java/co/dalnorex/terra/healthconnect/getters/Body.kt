package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.HealthConnectClient
import co.dalnorex.terra.healthconnect.HealthConnect
import com.google.gson.Gson

/**
 * Reads one package's body measurements from Health Connect, one entry per day (getBody), and
 * returns them as JSON or posts them to Terra.
 */
class Body (
    internal val healthConnectClient: HealthConnectClient,
    internal val devId: String,
    internal val healthConnect: HealthConnect
    ) {

    /**
     * Internal, like the fields above, so getter functions outside the class body can reach it.
     */
    internal val gson = Gson()
}
