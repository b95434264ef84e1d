package ixlavik.ui.fiteditor

import eve.data.DroneType

import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.RemoteEffect

/**
 * How one kind of remote effect (command, hostile or friendly) is read, added to and removed from
 * a fit.
 */
abstract class RemoteEffectFitActions {

    /**
     * The remote effects of this kind on the fit.
     */
    abstract val Fit.currentEffects: List<RemoteEffect>

    /**
     * Adds the effect of [sourceFit] on [targetFit] at [slotIndex] of the target's effects of this
     * kind.
     */
    abstract fun FittingEngine.ModificationScope.addRemoteEffect(targetFit: Fit, sourceFit: Fit, slotIndex: Int): RemoteEffect

    abstract fun FittingEngine.ModificationScope.removeRemoteEffect(remoteEffect: RemoteEffect)
}

/**
 * A group of hostile or friendly drones acting on a fit: the type and number of its drones and
 * whether they are active.
 */
class RemoteDroneEffectInfo(
    val droneType: DroneType,
    val size: Int,
    val isActive: Boolean,
)
