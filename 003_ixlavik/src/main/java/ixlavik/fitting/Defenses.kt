/*
 * Gathers the ship's three hitpoint layers, sums their raw and effective hitpoints, and computes
 * per-second repairs. deriveRepairs stores each module's or drone's own repair per second for each
 * layer. deriveRepairRates then adds up those values over the fit's active local modules and over
 * the items acting through its friendly effects. It writes the totals onto the ship, and each
 * layer's ehpRepaired properties read them from there.
 */
package ixlavik.fitting

/**
 * The three layers of hitpoints of the fit's ship, and their effective hitpoints against damage of
 * all four types in equal parts.
 */
class Defenses internal constructor(fit: Fit) {

    val shield = ShieldDefense(fit)

    val armor = Fit.Defense(fit, "Armor", fit.attributes.armorHP, fit.attributes.armorResonance,
        hpRepairedLocally = Derived.armorHpRepairedLocally, hpRepairedRemotely = Derived.armorHpRepairedRemotely)

    val structure = Fit.Defense(fit, "Structure", fit.attributes.hp, fit.attributes.structureResonance,
        hpRepairedLocally = Derived.structureHpRepairedLocally, hpRepairedRemotely = Derived.structureHpRepairedRemotely)

    /**
     * Each layer's ehp already applies that layer's own averaged resistance. Example: 1000 shield
     * hp at factor 2 plus 500 armor hp at factor 1 gives 2500.
     */
    val ehp: Property<Double> = combine(shield.ehp, armor.ehp, structure.ehp) { shield, armor, structure -> shield + armor + structure }

    val hp: Property<Double> = combine(shield.hp, armor.hp, structure.hp) { shield, armor, structure -> shield + armor + structure }
}

/**
 * The shield, which also regenerates by itself.
 */
class ShieldDefense internal constructor(fit: Fit) : Fit.Defense(fit, "Shield", fit.attributes.shieldCapacity,
    fit.attributes.shieldResonance, hpRepairedLocally = Derived.shieldHpRepairedLocally,
    hpRepairedRemotely = Derived.shieldHpRepairedRemotely) {

    /**
     * The time to regenerate the shield, in milliseconds.
     */
    val rechargeTime: AttributeProperty<Double> = fit.ship.property(fit.attributes.shieldRechargeRate)

    /**
     * The regeneration at its fastest, at a quarter of the shield: 2.5 times the shield over its
     * recharge time.
     */
    val peakRegenEhpPerSecond: Property<Double> = toEhp(combine(hp, rechargeTime) { hp, time -> 2500 * hp / time })
}

/**
 * How many times less damage is taken through this resonance (the fraction of damage that goes
 * through).
 */
fun Double.resistFactor(): Double = 1 / this

/**
 * The hitpoints the fit's active shield boosters, armor repairers and structure repairers restore
 * per second, and those that the active remote repairers and repair drones of its friendly effects
 * restore, reduced by its remote repair impedance.
 */
internal fun AttributeComputation.deriveRepairRates() {
    // Modules whose type acts on another ship are left out of local repair.
    val local = fit.modules.all.value.filter { it.isWorking && !it.type.isProjected }
    val remote = actingItems(fit.friendlyEffectList.value)
    // The ship's remote repair effectiveness scales every remote total. Example: two drones of 20
    // hp per second with a factor of 0.5 give 20.
    val remoteFactor = fit.ship[fit.ship.remoteRepairEffectiveness.attribute]
    val ship = fit.ship
    // These sums read the values deriveRepairs stored, so derive must run the per-item steps
    // first.
    ship[Derived.shieldHpRepairedLocally] = local.sumOf { it[Derived.shieldHpBoostedPerSecond] }
    ship[Derived.armorHpRepairedLocally] = local.sumOf { it[Derived.armorHpRepairedPerSecond] }
    ship[Derived.structureHpRepairedLocally] = local.sumOf { it[Derived.structureHpRepairedPerSecond] }
    // A drone group's repair values are those of one drone, so they are multiplied by the group
    // size.
    ship[Derived.shieldHpRepairedRemotely] = remote.sumOf { it[Derived.shieldHpBoostedPerSecond] * it.count } * remoteFactor
    ship[Derived.armorHpRepairedRemotely] = remote.sumOf { it[Derived.armorHpRepairedPerSecond] * it.count } * remoteFactor
    ship[Derived.structureHpRepairedRemotely] = remote.sumOf { it[Derived.structureHpRepairedPerSecond] * it.count } * remoteFactor
}

/**
 * The repairs of one activation of a repairer or shield booster (an ancillary armor repairer
 * repairs more with paste loaded), or of one drone of a group, per second.
 */
internal fun AttributeComputation.deriveRepairs(item: ModuleOrDrone<*>) {
    val attributes = fit.attributes
    // Each kind is written only when the type has the attribute, so items without it keep the zero
    // default that the sums above read.
    if (item.type.hasAttribute(attributes.shieldBonus))
        item[Derived.shieldHpBoostedPerSecond] = perSecond(item, item[attributes.shieldBonus])
    if (item.type.hasAttribute(attributes.armorDamageAmount)) {
        val isCharged = item is Module && item.loadedCharge != null
        // Example: 100 armor hp with paste loaded and a multiplier of 3 gives 300; over a 10000 ms
        // cycle that is 30 per second.
        val armorHpRepaired = item[attributes.armorDamageAmount] * if (isCharged) item[attributes.chargedArmorDamageMultiplier] else 1.0
        item[Derived.armorHpRepaired] = armorHpRepaired
        item[Derived.armorHpRepairedPerSecond] = perSecond(item, armorHpRepaired)
    }
    if (item.type.hasAttribute(attributes.structureDamageAmount))
        item[Derived.structureHpRepairedPerSecond] = perSecond(item, item[attributes.structureDamageAmount])
}
