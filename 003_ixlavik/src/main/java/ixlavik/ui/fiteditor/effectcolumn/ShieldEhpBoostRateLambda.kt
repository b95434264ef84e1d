/*
 * Turns the module's shield HP boosted per second into an EHP rate using the fit's shield; null
 * without a rate.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

internal object ShieldEhpBoostRateLambda {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Property<Double>? {
        return module.shieldHpBoostedPerSecond?.toEhp(fit.defenses.shield)
    }
}
