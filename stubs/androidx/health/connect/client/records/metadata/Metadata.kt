// Stands in for Health Connect's client library: only the members that this project calls.
package androidx.health.connect.client.records.metadata

data class DataOrigin(val packageName: String)

data class Metadata(val dataOrigin: DataOrigin)
