/*
 * Runs fitting and off-screen Compose rendering through a TempFittingScope: it builds a fit from
 * the given ship, modules and charge, draws it, then changes it.
 */
package ixlavik

import androidx.compose.ui.renderComposeScene

import eve.data.ChargeType
import eve.data.ModuleType
import eve.data.ShipType

import ixlavik.fitting.Fit

// Fits, renders and then modifies a temporary fit, three times over
suspend fun TempFittingScope.warmupFit(
    caracal: ShipType,
    smallCapacitorBooster: ModuleType,
    capBoosterCharge: ChargeType,
    reactiveArmorHardener: ModuleType
) {
    repeat(3) {
        val fit: Fit = modify(
            fitModification(
                caracal,
                smallCapacitorBooster,
                capBoosterCharge,
                reactiveArmorHardener
            )
        )
        // Draws into a 1000 by 1000 off-screen scene, and the returned image is not kept.
        renderComposeScene(1000, 1000) {
            warmupContent(fit)
        }
        // This runs after rendering, so the scene shows the fit as first built; its result is
        // ignored.
        modify(fitAdjustment(fit))
    }
}
