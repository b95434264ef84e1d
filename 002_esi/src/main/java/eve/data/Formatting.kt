/*
 * Formats numbers as display text for game values: distances, speeds, hitpoints, times,
 * percentages and more. Everything goes through toDecimalText, which formats with US separators
 * and half-up rounding and drops a minus sign left on a value that rounds to zero.
 * toDecimalTextAtMost trims trailing zeros from that text. The unit formatters mostly pick a
 * precision, optionally scale the value, call one of these two and then append the unit.
 */
package eve.data

import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10

/**
 * The value with [decimals] decimal places (rounded half up) and thousands separators. A value
 * that rounds to zero has no minus sign; with [withSign], a value that isn't negative gets a plus
 * sign.
 */
internal fun Double.toDecimalText(decimals: Int, withSign: Boolean = false): String {
    // Locale.US keeps "." as the decimal point and "," as the grouping separator whatever the
    // default locale is. For example, -0.004 with 2 decimals formats as "-0.00", which contains
    // only the characters in "-0.,", so the minus is removed to give "0.00".
    val text = String.format(Locale.US, "%,.${decimals}f", this)
        .let { if (it.all { c -> c in "-0.," }) it.removePrefix("-") else it }
    // The sign is added after the zero check, so a negative value that rounds to zero shows as
    // "+0.00" when withSign is set.
    return if (withSign && !text.startsWith("-")) "+$text" else text
}

/**
 * Like [toDecimalText], but trailing zeros of the decimal part are dropped.
 */
internal fun Double.toDecimalTextAtMost(decimals: Int, withSign: Boolean = false): String {
    val text = toDecimalText(decimals, withSign)
    // Trimming only happens when there is a decimal point, so "1,000" keeps its zeros. For
    // example, "1,200.50" becomes "1,200.5" and "3.00" becomes "3".
    return if ('.' in text) text.trimEnd('0').trimEnd('.') else text
}

/**
 * Whole numbers from 100 up, one decimal place below.
 */
private fun Double.toShortText(withSign: Boolean = false) = toDecimalText(if (abs(this) >= 100) 0 else 1, withSign)

/**
 * Lets one formatter serve both labelled text and bare numbers, as in table columns that show the
 * unit elsewhere.
 */
private fun withUnit(text: String, unit: String, withUnits: Boolean) = if (withUnits) "$text $unit" else text

/**
 * A distance given in meters: in meters below 1 km, otherwise in km with at most [digitsToDisplay]
 * significant digits (but all the whole kilometers, and never finer than a meter).
 */
fun Double.asDistance(withUnits: Boolean = true, digitsToDisplay: Int = 3): String {
    if (abs(this) < 1000)
        return withUnit(toDecimalText(0), "m", withUnits)
    val km = this / 1000
    // Counts the digits before the decimal point: 12.345 km gives floor(1.09) + 1 = 2.
    val wholeDigits = floor(log10(abs(km))).toInt() + 1
    // Widening to Long keeps the subtraction from overflowing for extreme digitsToDisplay values.
    // Clamping to 0..3 never drops whole kilometers and never goes past a meter. For example,
    // 12,345 m gives 3 - 2 = 1 decimal, "12.3 km", and 1,500 m gives 2 decimals, "1.50", which is
    // trimmed to "1.5 km".
    val decimals = (digitsToDisplay.toLong() - wholeDigits).coerceIn(0, 3).toInt()
    return withUnit(km.toDecimalTextAtMost(decimals), "km", withUnits)
}

/**
 * A distance given in meters, in meters below 1 km and otherwise in km, with
 * [numberOfDecimalPlaces] decimal places.
 */
fun Double.asDistanceWithPrecision(numberOfDecimalPlaces: Int): String =
    if (abs(this) < 1000) "${toDecimalText(numberOfDecimalPlaces)} m"
    else "${(this / 1000).toDecimalText(numberOfDecimalPlaces)} km"

/**
 * An optimal range followed by its falloff, e.g. "10 km + 5 km"; a missing or zero falloff is
 * left out.
 */
fun Double.asRange(falloff: Double?): String =
    if (falloff == null || falloff == 0.0) asDistance() else "${asDistance()} + ${falloff.asDistance()}"

fun Double.asSpeed(): String = "${toShortText()} m/s"

/**
 * Tracking speeds are small fractions, so up to four decimals are kept and trailing zeros are
 * trimmed: 0.0450 shows as "0.045 rad/s".
 */
fun Double.asTrackingSpeed(): String = "${toDecimalTextAtMost(4)} rad/s"

fun Double.asThrust(showSign: Boolean): String = "${toDecimalText(0, showSign)} N"

fun Double.asScanResolution(withUnits: Boolean): String = withUnit(toDecimalText(0), "mm", withUnits)

fun Double.asSensorStrength(withUnits: Boolean): String = withUnit(toDecimalText(1), "points", withUnits)

fun asSignatureRadius(value: Double, withUnits: Boolean): String = withUnit(value.toDecimalText(0), "m", withUnits)

fun asCapacitorEnergy(value: Double): String = "${value.toShortText()} GJ"

/**
 * Capacitor energy per second; a [rate] of change is shown with its sign.
 */
fun Double.asCapacitorEnergyPerSecond(rate: Boolean = false): String = "${toDecimalText(1, withSign = rate)} GJ/s"

fun asDamage(value: Double, withUnits: Boolean): String = withUnit(value.toDecimalText(1), "HP", withUnits)

fun asDps(value: Double, withUnits: Boolean): String = withUnit(value.toDecimalText(1), "dps", withUnits)

/**
 * Hitpoints, e.g. "12,345 HP".
 *
 * @param bold whether the digits are written in bold characters.
 * @param isPrefix whether thousands and millions are written with a "k" or "M" prefix.
 * @param showDecimals whether one decimal place is shown.
 */
fun Double.asHitPoints(bold: Boolean = false, isPrefix: Boolean = false, showDecimals: Boolean = false): String {
    // The choice of prefix depends on the magnitude, so negative values get a "k" or "M" prefix
    // too.
    val text = withPrefix(isPrefix, if (showDecimals) 1 else 0)
    return "${if (bold) text.inBold() else text} HP"
}

fun Double.asHitpointsPerSecond(isPrefix: Boolean, showDecimals: Boolean): String =
    "${withPrefix(isPrefix, if (showDecimals) 1 else 0)} HP/s"

private fun Double.withPrefix(isPrefix: Boolean, decimals: Int): String = when {
    // Millions are checked before thousands. For example, 2,345,678 with one decimal gives "2.3M",
    // and 12,345 with none gives "12k".
    isPrefix && abs(this) >= 1_000_000 -> "${(this / 1_000_000).toDecimalText(decimals)}M"
    isPrefix && abs(this) >= 1_000 -> "${(this / 1_000).toDecimalText(decimals)}k"
    else -> toDecimalText(decimals)
}

/**
 * The text with its digits replaced by mathematical bold digits.
 */
private fun String.inBold(): String = buildString {
    for (c in this@inBold) {
        // Offsets the bold digit code point by the digit's value, so '0' to '9' map in order.
        // appendCodePoint writes the surrogate pair these code points need, and any other
        // character is copied unchanged.
        if (c in '0'..'9') appendCodePoint(0x1D7CE + (c - '0')) else append(c)
    }
}

/**
 * How many times less damage is taken, e.g. "2.50x".
 */
fun Double.asResistFactor(): String = "${toDecimalText(2)}x"

/**
 * A duration given in milliseconds, in hours, minutes and seconds, e.g. "1h 5m" or "2m 30s".
 */
fun asTime(millis: Double): String {
    // Truncates toward zero, so fractions of a second are dropped: 59,999 ms gives 59 s.
    val seconds = (millis / 1000).toLong()
    // For example, 3,930,000 ms is 3,930 s, which splits into 1 h, 5 m and 30 s.
    val (h, m, s) = Triple(seconds / 3600, seconds % 3600 / 60, seconds % 60)
    return when {
        // From one hour up the seconds are left out, so the 3,930 s example shows as "1h 5m".
        h > 0 -> "${h}h ${m}m"
        m > 0 -> "${m}m ${s}s"
        else -> "${s}s"
    }
}

/**
 * A duration given in milliseconds, in seconds with at most one decimal place, e.g. "12.5 s".
 */
fun Double.asTimeSec(): String = "${(this / 1000).toDecimalTextAtMost(1)} s"

/**
 * Only exactly 1 takes the singular. Other counts get thousands separators, as in "1,200 units",
 * and 0 gives "0 units".
 */
fun Int.asUnits(): String = if (this == 1) "1 unit" else "${toDouble().toDecimalText(0)} units"

/**
 * A value given in percent, e.g. 12.5 gives "12.5%".
 */
fun asPercentage(value: Double, precision: Int, withSign: Boolean = false): String =
    "${value.toDecimalText(precision, withSign)}%"

/**
 * A value given in percent, with one decimal place while its magnitude is below [limit] and
 * whole percents from there on.
 */
fun asPercentageWithTenthsIfBelow(value: Double, limit: Int, withSign: Boolean = false): String =
    asPercentage(value, if (abs(value) < limit) 1 else 0, withSign)

/**
 * A value given in percent, with at most [precision] decimal places.
 */
fun Double.asPercentageWithPrecisionAtMost(precision: Int, withSign: Boolean = false): String =
    "${toDecimalTextAtMost(precision, withSign)}%"

/**
 * A fraction as a percentage, e.g. 0.125 gives "12.5%".
 */
fun fractionAsPercentage(value: Double, numberOfDecimalPlaces: Int, withSign: Boolean = false): String =
    asPercentage(value * 100, numberOfDecimalPlaces, withSign)

/**
 * A fraction as a percentage, with one decimal place while the percentage is below [limit].
 */
fun fractionAsPercentageWithTenthsIfBelow(value: Double, limit: Int, withSign: Boolean = false): String =
    asPercentageWithTenthsIfBelow(value * 100, limit, withSign)

/**
 * A fraction as a percentage, with at most [precision] decimal places.
 */
fun Double.fractionAsPercentageWithPrecisionAtMost(precision: Int, withSign: Boolean = false): String =
    (this * 100).asPercentageWithPrecisionAtMost(precision, withSign)
