/*
 * Pins the exact text produced by the number formatters: distances, percentages, hit points,
 * speeds, capacitor, damage, times and unit counts. The expected strings fix rounding, thousands
 * separators, signs and unit prefixes, so any change in a formatter's output shows up here.
 */
package eve.data

import kotlin.test.Test
import kotlin.test.assertEquals

class FormattingTest {

    @Test
    fun distances() {
        assertEquals("950 m", 950.4.asDistance())
        // By default kilometres show three digits: 12,345 m becomes 12.3 km, while Int.MAX_VALUE
        // digits further down keeps 62.525.
        assertEquals("12.3 km", 12_345.0.asDistance())
        assertEquals("62.5 km", 62_500.0.asDistance(true))
        // With false the result is the number in kilometres without a unit, here 123.
        assertEquals("123", 123_456.0.asDistance(false))
        assertEquals("62.525 km", 62_525.0.asDistance(true, digitsToDisplay = Int.MAX_VALUE))
        assertEquals("1.2 km", 1_234.0.asDistanceWithPrecision(numberOfDecimalPlaces = 1))
        assertEquals("10 km + 5 km", 10_000.0.asRange(5_000.0))
        // A zero second argument drops the added " + ..." part.
        assertEquals("10 km", 10_000.0.asRange(0.0))
    }

    @Test
    fun percentagesRoundAndSign() {
        assertEquals("13%", fractionAsPercentage(0.125, 0))
        assertEquals("+12.5%", fractionAsPercentage(0.125, 1, true))
        assertEquals("-4.0%", fractionAsPercentage(-0.04, 1, true))
        // A value that rounds to zero is shown with a plus sign.
        assertEquals("+0%", fractionAsPercentage(-0.001, 0, true))
        assertEquals("+5.4%", fractionAsPercentageWithTenthsIfBelow(0.0542, 10, true))
        assertEquals("-15%", asPercentageWithTenthsIfBelow(-15.4, 10, true))
        assertEquals("12%", 12.04.asPercentageWithPrecisionAtMost(1))
        assertEquals("+1.5%", 0.015.fractionAsPercentageWithPrecisionAtMost(1, true))
        // Large percentages get thousands separators.
        assertEquals("1,250.0%", asPercentage(1250.0, 1))
    }

    @Test
    fun unitsAndPrefixes() {
        assertEquals("12.3k HP", 12_345.0.asHitPoints(isPrefix = true, showDecimals = true))
        // With the prefix, 1,520,000 becomes 1.5M.
        assertEquals("1.5M HP", 1_520_000.0.asHitPoints(isPrefix = true, showDecimals = true))
        assertEquals("12,345 HP", 12_345.0.asHitPoints())
        assertEquals("\uD835\uDFCF\uD835\uDFD0 HP", 12.0.asHitPoints(bold = true))
        assertEquals("45.5 HP/s", 45.49.asHitpointsPerSecond(isPrefix = true, showDecimals = true))
        assertEquals("2.50x", 2.5.asResistFactor())
        assertEquals("1,235 m/s", 1234.5.asSpeed())
        assertEquals("+1,500,000 N", 1_500_000.0.asThrust(showSign = true))
        assertEquals("+3.2 GJ/s", 3.21.asCapacitorEnergyPerSecond(rate = true))
        assertEquals("12.5 GJ", asCapacitorEnergy(12.46))
        assertEquals("250.1 dps", asDps(250.06, true))
        assertEquals("250.1", asDamage(250.06, false))
        // asTime takes milliseconds. 3,725,000 ms is 1 h 2 min 5 s, shown as 1h 2m without the
        // seconds, and 150,000 ms is 2m 30s.
        assertEquals("1h 2m", asTime(3_725_000.0))
        assertEquals("2m 30s", asTime(150_000.0))
        assertEquals("12.5 s", 12_500.0.asTimeSec())
        // The unit is singular for 1 and plural, with a thousands separator, for 2000.
        assertEquals("1 unit", 1.asUnits())
        assertEquals("2,000 units", 2000.asUnits())
    }
}
