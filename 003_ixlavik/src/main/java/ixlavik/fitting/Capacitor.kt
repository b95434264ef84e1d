/*
 * Models a ship's capacitor and decides whether it lasts by simulating it one event at a time.
 * Capacitor exposes capacity, recharge time and peak recharge as properties of ship attributes,
 * plus a stability value that only deriveCapacitorStability writes. deriveCapacitorUse runs first
 * for each module and drone and stores rates and activations per clip. deriveCapacitorStability
 * then gathers every drain and injection as a CapacitorUse and passes them to simulateCapacitor.
 * The simulation steps from one due activation to the next until the level drops below zero or the
 * simulated span ends.
 */
package ixlavik.fitting

import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * The ship's capacitor, and whether it lasts with the fit's active modules, its capacitor boosters
 * and the neutralizers and capacitor transmitters of the fits acting on it.
 */
class Capacitor internal constructor(fit: Fit) {

    val capacity: AttributeProperty<Double> = fit.ship.property(fit.attributes.capacitorCapacity)

    /**
     * The time to recharge the capacitor, in milliseconds.
     */
    val rechargeTime: AttributeProperty<Double> = fit.ship.property(fit.attributes.rechargeRate)

    /**
     * The recharge at its fastest, at a quarter of the capacity: 2.5 times the capacity over the
     * recharge time, in GJ per second.
     */
    val peakRechargeRate: Property<Double> = combine(capacity, rechargeTime) { capacity, time -> 2500 * capacity / time }

    /**
     * Holds a fully stable value until the first recomputation; only deriveCapacitorStability
     * writes it, and stability exposes it read-only.
     */
    internal val stabilityValue = ValueProperty<CapacitorStability>(CapacitorStability.Stable(1.0))

    val stability: Property<CapacitorStability>
        get() = stabilityValue
}

/**
 * The result of simulateCapacitor: either the lowest level reached relative to capacity, or the
 * time at which the capacitor ran out.
 */
sealed class CapacitorStability {

    /**
     * The capacitor never runs out; it goes down to [minCapacityRelative] of the capacity.
     */
    data class Stable(val minCapacityRelative: Double) : CapacitorStability()

    /**
     * The capacitor runs out after [timeUntilDepleted] milliseconds.
     */
    data class Unstable(val timeUntilDepleted: Double) : CapacitorStability()
}

/**
 * A change of [amount] (negative for a need) to the capacitor, every [cycleMillis]. With a
 * [clipSize], the clip is reloaded in [reloadMillis] after that many changes.
 */
internal class CapacitorUse(val amount: Double, val cycleMillis: Double, val clipSize: Int = 0, val reloadMillis: Double = 0.0)

/**
 * The longest time the capacitor is simulated for; a capacitor lasting that long is stable.
 */
private const val SIMULATED_MILLIS = 6 * 3600_000.0

/**
 * Simulates a full capacitor of [capacity] recharging in [rechargeMillis] with [uses] that all
 * start at once, each one when it comes due.
 */
internal fun simulateCapacitor(capacity: Double, rechargeMillis: Double, uses: List<CapacitorUse>): CapacitorStability {
    // Uses with a cycle of zero or less are dropped, because their next time would never advance
    // and the loop would pick them forever.
    val cycles = uses.filter { it.cycleMillis > 0 }
    // With no drain at all, or no capacity to measure against, the capacitor never drops below
    // full. Returning here also ensures that cycles is not empty when minWith runs below.
    if (cycles.none { it.amount < 0 } || capacity <= 0) return CapacitorStability.Stable(1.0)
    // Every use is first due at time zero; left counts the activations still remaining in each
    // use's current clip.
    val nextTime = DoubleArray(cycles.size)
    val left = IntArray(cycles.size) { cycles[it].clipSize }
    // At the same time, additions come before needs.
    val order = compareBy<Int>({ nextTime[it] }, { -cycles[it].amount })
    var time = 0.0
    var level = capacity
    var minLevel = capacity
    while (true) {
        // Picks the use due soonest, with the tie rule of order deciding between uses due at the
        // same moment.
        val i = cycles.indices.minWith(order)
        // Once the next event lies beyond the simulated span, the capacitor has lasted that long,
        // and the lowest level seen becomes the result.
        if (nextTime[i] > SIMULATED_MILLIS) return CapacitorStability.Stable(minLevel / capacity)
        // The square root of the level approaches that of the capacity exponentially.
        val root = 1 - (1 - sqrt(level / capacity)) * exp(-5 * (nextTime[i] - time) / rechargeMillis)
        time = nextTime[i]
        // Recharge is applied up to the event time first, then the use's amount; min keeps an
        // injection from raising the level above capacity.
        level = min(capacity, capacity * root * root + cycles[i].amount)
        // A negative level ends the simulation at the time of the activation that caused it.
        if (level < 0) return CapacitorStability.Unstable(time)
        minLevel = min(minLevel, level)
        nextTime[i] += cycles[i].cycleMillis
        // Example: clip size 3, cycle 10000 and reload 10000 give activations at 0, 10000 and
        // 20000, then at 40000 after the reload, with the counter reset to 3.
        if (cycles[i].clipSize > 0 && --left[i] == 0) {
            left[i] = cycles[i].clipSize
            nextTime[i] += cycles[i].reloadMillis
        }
    }
}

/**
 * The capacitor that a neutralizer (or one neutralizing drone) drains, a capacitor transmitter gives
 * and a capacitor booster injects per second, and how many times a module activates with one clip of its loaded charge.
 */
internal fun AttributeComputation.deriveCapacitorUse(item: ModuleOrDrone<*>) {
    // The per-second values are written only when the type has the attribute, so other items keep
    // the default of zero.
    val attributes = fit.attributes
    if (item.type.hasAttribute(attributes.energyNeutralizerAmount))
        item[Derived.energyNeutralizedPerSecond] = perSecond(item, item[attributes.energyNeutralizerAmount])
    if (item.type.hasAttribute(attributes.powerTransferAmount))
        item[Derived.energyTransferredPerSecond] = perSecond(item, item[attributes.powerTransferAmount])
    val charge = (item as? Module)?.loadedCharge ?: return
    // The small epsilon keeps a quotient such as 49.9999999 that should be 50 from losing a whole
    // activation. Example: capacity 40, charge volume 1 and charge rate 1 give 40 activations, and
    // a charge rate of 0 is treated as 1.
    val activations = floor(item[attributes.capacity] / charge.type.volume + 1e-9).toInt() / max(1, item[attributes.chargeRate].toInt())
    item[Derived.activationsPerClip] = activations.toDouble()
    if (item.isCapacitorBooster) {
        // Example: 10 activations at 12000 ms plus a 10000 ms reload make a 130000 ms clip; a
        // bonus of 100 then gives 100 * 10 * 1000 / 130000, about 7.7 GJ per second.
        val clipTime = activations * cycleTime(item) + item[attributes.reloadTime]
        item[Derived.capacitorBoostedPerSecond] = charge[attributes.capacitorBonus] * activations * 1000 / clipTime
    }
}

/**
 * Simulates the capacitor with the needs of the fit's active modules (an ancillary shield booster
 * with charges loaded needs none), its active capacitor boosters, the active neutralizers of its
 * hostile effects and the active capacitor transmitters of its friendly effects.
 */
internal fun AttributeComputation.deriveCapacitorStability() {
    // Reads the activations per clip that deriveCapacitorUse stored, so that function must have
    // run for every module first.
    val attributes = fit.attributes
    val uses = mutableListOf<CapacitorUse>()
    for (module in fit.modules.all.value) {
        if (!module.isWorking) continue
        val charge = module.loadedCharge
        // A module with a charge and a shield bonus adds no need, which matches the ancillary
        // shield booster case in the doc comment.
        if (charge == null || !module.type.hasAttribute(attributes.shieldBonus))
            uses += CapacitorUse(-module[attributes.capacitorNeed], cycleTime(module))
        if (charge != null && module.isCapacitorBooster)
            uses += CapacitorUse(charge[attributes.capacitorBonus], cycleTime(module),
                module[Derived.activationsPerClip].toInt(), module[attributes.reloadTime])
    }
    // The ship's resistance to energy warfare scales every drain that hostile fits cause.
    val drainFactor = fit.ship[fit.electronicWarfare.energyWarfareResistance.attribute]
    for (item in actingItems(fit.hostileEffectList.value))
        // Each value is that of one drone, so it is multiplied by the group size.
        uses += CapacitorUse(-item[attributes.energyNeutralizerAmount] * item.count * drainFactor, cycleTime(item))
    for (item in actingItems(fit.friendlyEffectList.value))
        uses += CapacitorUse(item[attributes.powerTransferAmount] * item.count, cycleTime(item))
    // Uses of zero amount are dropped before the simulation so they do not add events.
    fit.capacitor.stabilityValue.value =
        simulateCapacitor(fit.ship[attributes.capacitorCapacity], fit.ship[attributes.rechargeRate], uses.filter { it.amount != 0.0 })
}
