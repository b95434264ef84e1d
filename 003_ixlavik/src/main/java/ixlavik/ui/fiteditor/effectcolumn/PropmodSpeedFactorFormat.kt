/*
 * Formats a speed factor as a percentage with no decimals, sign optional.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.asPercentageWithPrecisionAtMost

internal object PropmodSpeedFactorFormat {

    operator fun invoke(value: Double, withSign: Boolean): String =
        value.asPercentageWithPrecisionAtMost(0, withSign)

}
