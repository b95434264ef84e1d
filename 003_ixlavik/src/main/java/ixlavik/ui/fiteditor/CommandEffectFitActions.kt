/*
 * Specializes RemoteEffectFitActions for command effects: a fit's current effects are read from
 * its commandEffects value, and adding or removing goes through the engine's command-effect calls
 * inside a modification scope.
 */
package ixlavik.ui.fiteditor

import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.RemoteEffect

internal object CommandEffectFitActions : RemoteEffectFitActions() {
    override val Fit.currentEffects: List<RemoteEffect>
        get() = commandEffects.value

    override fun FittingEngine.ModificationScope.addRemoteEffect(
        targetFit: Fit,
        sourceFit: Fit,
        slotIndex: Int
    ): RemoteEffect {
        return addCommandEffect(targetFit, sourceFit, slotIndex)
    }

    override fun FittingEngine.ModificationScope.removeRemoteEffect(
        remoteEffect: RemoteEffect
    ) {
        // Removes the effect from the fit it records as its target.
        removeCommandEffect(
            target = remoteEffect.target,
            commandEffect = remoteEffect
        )
    }
}
