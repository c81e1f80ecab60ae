package co.dalnorex.terra.healthconnect.models

/** One heart rate variability (RMSSD) sample: its time in epoch ms and its value in ms. */
data class HRVSampleS(
    val timestamp: Long,
    val hrv: Double
)
