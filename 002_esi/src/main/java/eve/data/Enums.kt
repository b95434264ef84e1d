/*
 * Enumerations for damage types, sensor types and module racks, and MiningInfo, which turns an
 * amount per cycle into an hourly rate and splits off the wasted residue as its own MiningInfo.
 * That residue MiningInfo has a residue fraction of zero, so its own residue is always null.
 */
package eve.data

enum class DamageType(val displayName: String) {
    EM("EM"),
    THERMAL("Thermal"),
    KINETIC("Kinetic"),
    EXPLOSIVE("Explosive"),
}

enum class SensorType {
    RADAR,
    MAGNETOMETRIC,
    GRAVIMETRIC,
    LADAR,
}

/**
 * The rack a module is fitted in, with the largest number of slots any ship has in it.
 */
enum class ModuleSlotType(val maxSlotCount: Int) {
    HIGH(8),
    MEDIUM(8),
    LOW(8),
    RIG(3),
}

/**
 * What a mining module or drone extracts per cycle, and the part of that, [residueFraction], that
 * it wastes as residue on average.
 */
class MiningInfo(val amountPerCycle: Double, val cycleTimeMillis: Double, val residueFraction: Double = 0.0) {

    /**
     * Cycles per hour times the amount per cycle. For example, 10 m³ per 3,200 ms cycle gives 10 ×
     * 3,600,000 / 3,200 = 11,250 m³/h.
     */
    val amountPerHour: Double
        get() = amountPerCycle * 3_600_000 / cycleTimeMillis

    /**
     * The ore wasted as residue, or null when none is.
     */
    val residue: MiningInfo?
        get() = if (residueFraction > 0) MiningInfo(amountPerCycle * residueFraction, cycleTimeMillis) else null

    /**
     * The yield per hour, e.g. "11,250 m³/h", short enough for a table cell.
     */
    override fun toString() = "${amountPerHour.toDecimalText(0)} m³/h"
}
