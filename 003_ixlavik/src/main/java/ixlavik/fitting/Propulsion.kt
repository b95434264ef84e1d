package ixlavik.fitting

import eve.data.typeid.isPropulsionModule

/**
 * How the fit's ship moves: its velocity before its propulsion module, the speed factor and thrust
 * of its active propulsion module, its mass and agility, and its warp.
 */
class Propulsion internal constructor(fit: Fit) {

    val baseMaxVelocity: AttributeProperty<Double> = fit.ship.property(fit.attributes.maxVelocity)

    /**
     * The speed factor of the active propulsion module, in percent; 0 without one.
     */
    val propulsionModuleSpeedFactor: AttributeProperty<Double> = fit.ship.property(Derived.propulsionModuleSpeedFactor)

    /**
     * The thrust of the active propulsion module, in newtons; 0 without one.
     */
    val propulsionModuleThrust: AttributeProperty<Double> = fit.ship.property(Derived.propulsionModuleThrust)

    /**
     * The most velocity the ship may have, or a negative value for no limit.
     */
    val speedLimit: AttributeProperty<Double> = fit.ship.namedProperty("speedLimit")

    val mass: AttributeProperty<Double> = fit.ship.property(fit.attributes.mass)

    val inertiaModifier: AttributeProperty<Double> = fit.ship.property(fit.attributes.agility)

    /**
     * The warp speed, in AU per second.
     */
    val warpSpeed: AttributeProperty<Double> = fit.ship.property(fit.attributes.warpSpeedMultiplier)

    /**
     * The capacitor needed to warp, per kilogram of mass and AU.
     */
    val warpCapacitorNeed: AttributeProperty<Double> = fit.ship.namedProperty("warpCapacitorNeed")
}

internal fun AttributeComputation.derivePropulsion() {
    val propulsionModule = fit.modules.all.value.firstOrNull { it.isWorking && it.type.isPropulsionModule }
    fit.ship[Derived.propulsionModuleSpeedFactor] = propulsionModule?.get(fit.attributes.speedFactor) ?: 0.0
    fit.ship[Derived.propulsionModuleThrust] = propulsionModule?.get(fit.attributes.speedBoostFactor) ?: 0.0
}
