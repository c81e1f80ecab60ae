/*
 * Turns step cadence samples into an estimated step count. For each sample it multiplies the
 * steps-per-minute rate by the minutes since the previous sample and adds the result into a shared
 * DoubleRef, which the caller reads after collection ends.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

class StepsCadenceCollector(
    private val stepsFromCadence: Ref.DoubleRef
) : FlowCollector<ReadRecordsResponse<StepsCadenceRecord>> {

    override suspend fun emit(value: ReadRecordsResponse<StepsCadenceRecord>) {
        value.records.forEach { cadenceRecord ->
            var previousTime = cadenceRecord.startTime
            // Steps per minute times the minutes since the previous sample
            cadenceRecord.samples.forEach { sample ->
                stepsFromCadence.element += sample.rate * (sample.time.epochSecond - previousTime.epochSecond) / 60
                previousTime = sample.time
            }
        }
    }
}
