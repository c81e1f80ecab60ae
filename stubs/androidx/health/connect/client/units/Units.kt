// Stands in for Health Connect's client library: only the members that this project calls.
package androidx.health.connect.client.units

/**
 * Each unit here keeps one scale, while the library's units also convert to others, such as
 * Energy.inJoules or Volume.inLiters.
 */
data class Energy(val inKilocalories: Double) {
    companion object { fun kilocalories(value: Double) = Energy(value) }
}

data class Length(val inMeters: Double) {
    companion object { fun meters(value: Double) = Length(value) }
}

data class Mass(val inGrams: Double) {
    companion object { fun grams(value: Double) = Mass(value) }
}

data class Velocity(val inMetersPerSecond: Double) {
    companion object { fun metersPerSecond(value: Double) = Velocity(value) }
}

data class Volume(val inMilliliters: Double) {
    companion object { fun milliliters(value: Double) = Volume(value) }
}

data class Power(val inWatts: Double) {
    // 1 kcal is 4184 J and a day 86400 s
    val inKilocaloriesPerDay get() = inWatts * 86400 / 4184
    companion object { fun watts(value: Double) = Power(value) }
}

data class Percentage(val value: Double)

data class Pressure(val inMillimetersOfMercury: Double) {
    companion object { fun millimetersOfMercury(value: Double) = Pressure(value) }
}

data class BloodGlucose(val inMillimolesPerLiter: Double) {
    companion object { fun millimolesPerLiter(value: Double) = BloodGlucose(value) }
}

data class Temperature(val inCelsius: Double) {
    companion object { fun celsius(value: Double) = Temperature(value) }
}
