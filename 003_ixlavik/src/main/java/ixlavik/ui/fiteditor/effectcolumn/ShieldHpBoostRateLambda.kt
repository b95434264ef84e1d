/*
 * Exposes the module's raw shield HP boosted per second, unconverted, or null when the module has
 * none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

internal object ShieldHpBoostRateLambda {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Property<Double>? {
        return module.shieldHpBoostedPerSecond
    }
}
