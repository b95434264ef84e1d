/*
 * Returns the given charge's missileFlightTime as a nullable Double property through a composable
 * invoke operator.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Charge
import ixlavik.fitting.Property

internal object ProbeScanTimeProperty {
    @Composable
    operator fun invoke(charge: Charge): Property<Double>? = charge.missileFlightTime
}
