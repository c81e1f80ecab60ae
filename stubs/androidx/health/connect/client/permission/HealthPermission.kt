// Stands in for Health Connect's client library: only the members that this project calls.
package androidx.health.connect.client.permission

import androidx.health.connect.client.records.Record
import kotlin.reflect.KClass

class HealthPermission private constructor() {
    companion object {
        /**
         * Gives READ_ plus the class's simple name, such as READ_StepsRecord; the real library
         * gives android.permission.health.READ_ strings.
         */
        fun getReadPermission(recordType: KClass<out Record>) = "READ_" + recordType.java.simpleName
    }
}
