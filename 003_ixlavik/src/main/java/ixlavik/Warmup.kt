/*
 * Supplies the pieces a warm-up run uses. One modification builds a fit of [caracal] with two
 * active modules, and another turns every module of a fit back to online. A composable draws a fit
 * with the locals a window would provide. Both modifications are plain functions of a modification
 * scope, so they run inside whichever engine's modify receives them.
 */
package ixlavik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.window.WindowState

import compose.utils.LocalWindowState
import compose.utils.ProvideKeyShortcutsManager

import eve.data.ChargeType
import eve.data.ModuleType
import eve.data.ShipType

import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import ixlavik.ui.IxlavikTheme

/**
 * Makes a new fit of [caracal] with [smallCapacitorBooster], loaded with [capBoosterCharge], in its
 * first medium slot and [reactiveArmorHardener] in its first low slot, both active, and returns it.
 */
fun fitModification(
    caracal: ShipType,
    smallCapacitorBooster: ModuleType,
    capBoosterCharge: ChargeType,
    reactiveArmorHardener: ModuleType,
): (FittingEngine.ModificationScope) -> Fit = { scope ->
    with(scope) {
        val fit = newFit(caracal)
        val capacitorBooster = fitModule(fit, smallCapacitorBooster, 0)
        // The charge is loaded before the module is activated.
        setCharge(capacitorBooster, capBoosterCharge)
        setState(capacitorBooster, Module.State.ACTIVE)
        setState(fitModule(fit, reactiveArmorHardener, 0), Module.State.ACTIVE)
        fit
    }
}

/**
 * Puts every module of [fit] online.
 */
fun fitAdjustment(fit: Fit): (FittingEngine.ModificationScope) -> Any? = { scope ->
    for (module in fit.modules.all.value) {
        // This also turns the modules that fitModification made active down to online.
        scope.setState(module, Module.State.ONLINE)
    }
}

/**
 * What a window shows of [fit], its editor and its statistics, as a window provides them.
 */
@Composable
fun warmupContent(fit: Fit) {
    ProvideKeyShortcutsManager {
        // No window is created here, so the content gets a new WindowState of its own.
        CompositionLocalProvider(LocalWindowState provides WindowState()) {
            IxlavikTheme {
                FitContent(fit)
            }
        }
    }
}
