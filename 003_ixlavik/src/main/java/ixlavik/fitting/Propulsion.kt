/*
 * Exposes the fit's speed, mass, agility and warp attributes as attribute properties of the ship.
 * Most are resolved once, when the object is built. The propulsion-module speed factor and thrust
 * are getters instead: each access looks up the current first propulsion module, falling back to
 * the ship. A caller that keeps the returned property therefore keeps the property of the module
 * fitted at that moment.
 */
package ixlavik.fitting

import eve.data.typeid.isPropulsionModule

/**
 * How the fit's ship moves: its velocity before its propulsion module, the speed factor and thrust
 * of its propulsion module, its mass and agility, and its warp.
 */
class Propulsion internal constructor(private val fit: Fit) {

    /**
     * Read from the ship alone, so it does not change when a propulsion module is fitted or
     * removed.
     */
    val baseMaxVelocity: AttributeProperty<Double> = fit.ship.property(fit.attributes.maxVelocity)

    /**
     * The first fitted propulsion module; without one, the ship, whose speed factor and thrust are 0.
     */
    private val propulsionModule: EveItem<*>
        get() = fit.modules.all.value.firstOrNull { it.type.isPropulsionModule } ?: fit.ship

    /**
     * The speed factor of the fitted propulsion module, in percent.
     */
    val propulsionModuleSpeedFactor: AttributeProperty<Double>
        get() = propulsionModule.property(fit.attributes.speedFactor)

    /**
     * The thrust of the fitted propulsion module, in newtons.
     */
    val propulsionModuleThrust: AttributeProperty<Double>
        get() = propulsionModule.property(fit.attributes.speedBoostFactor)

    /**
     * The most velocity the ship may have, or a negative value for no limit.
     */
    val speedLimit: AttributeProperty<Double> = fit.ship.namedProperty("speedLimit")

    val mass: AttributeProperty<Double> = fit.ship.property(fit.attributes.mass)

    /**
     * Taken from the ship's agility attribute and, like mass, looked up only once, when this
     * object is created.
     */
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
