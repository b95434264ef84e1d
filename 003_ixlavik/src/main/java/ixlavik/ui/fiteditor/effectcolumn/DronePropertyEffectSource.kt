/*
 * Turns a drone group's per-drone property into the text shown in the effect column. A
 * DronePropertyEffectSource reads one drone's value and the group size as Compose state. A
 * CumulativeEffect strategy then combines them: summed, left as is, summed for mining amounts
 * only, or as the chance of at least one jam. Because both inputs are collected as state, the text
 * follows changes to the drone's value and to the number of drones.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import eve.data.MiningInfo
import eve.data.fractionAsPercentage
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.Property
import ixlavik.utils.collectAsState
import kotlin.math.pow

/**
 * A drone group whose effects are displayed.
 */
class DroneInfo(
    override val fit: Fit,
    override val appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
    val droneGroup: DroneGroup,
) : AffectingItemInfo

/**
 * How the effect of a group of drones follows from the value of a single drone.
 */
interface CumulativeEffect<T> {

    /**
     * The text of the effect of [droneCount] drones, each with [singleDroneValue], or null when
     * they have none.
     */
    fun effectText(singleDroneValue: T, droneCount: Int, isCellDisplay: Boolean): String?
}

/**
 * The values of the drones add up, e.g. the energy they neutralize.
 */
class Additive(private val format: (value: Double, isCellDisplay: Boolean) -> String) : CumulativeEffect<Double> {
    /**
     * For example, 3 drones of 20 give 60. A group of 0 drones gives 0 rather than null.
     */
    override fun effectText(singleDroneValue: Double, droneCount: Int, isCellDisplay: Boolean) =
        format(singleDroneValue * droneCount, isCellDisplay)
}

/**
 * The value is shown as it is, whatever the number of drones.
 */
class NonCumulative<T>(private val format: (value: T, isCellDisplay: Boolean) -> String) : CumulativeEffect<T> {
    override fun effectText(singleDroneValue: T, droneCount: Int, isCellDisplay: Boolean) =
        format(singleDroneValue, isCellDisplay)
}

/**
 * The amounts the drones mine in a cycle add up, and so do the residues they leave.
 */
class MiningInfoEffect(private val format: (miningInfo: MiningInfo, isCellDisplay: Boolean) -> String?) : CumulativeEffect<MiningInfo> {
    /**
     * Only the amount per cycle is multiplied; cycle time and residue fraction stay as for one
     * drone. So 5 drones mining 10 per 60000 ms show 50 per 60000 ms.
     */
    override fun effectText(singleDroneValue: MiningInfo, droneCount: Int, isCellDisplay: Boolean) =
        format(MiningInfo(singleDroneValue.amountPerCycle * droneCount, singleDroneValue.cycleTimeMillis, singleDroneValue.residueFraction), isCellDisplay)
}

/**
 * The chance, a fraction, that at least one of the drones jams the target, each jamming
 * independently. For example two drones of 0.5 give 75%.
 */
object JamChance : CumulativeEffect<Double> {
    override fun effectText(singleDroneValue: Double, droneCount: Int, isCellDisplay: Boolean): String {
        // Worked example: 3 drones of 0.3 give 1 - 0.7^3 = 0.657, shown with 0 decimals in the
        // cell and 1 decimal elsewhere. With 0 drones the chance is 0.
        val chance = 1 - (1 - singleDroneValue).pow(droneCount)
        return fractionAsPercentage(chance, if (isCellDisplay) 0 else 1)
    }
}

/**
 * Shows a property of a drone group: [property] gives the value of a single drone, and [effect]
 * makes the text for the whole group. A drone without the property, or whose value [effect] makes
 * no text of, shows nothing.
 */
class DronePropertyEffectSource<T>(
    val property: @Composable (fit: Fit, drone: DroneGroup) -> Property<T>?,
    description: String,
    val effect: CumulativeEffect<T>,
) : DisplayedEffectSource<DroneInfo>(description) {

    @Composable
    override fun valueOrMissingText(fit: Fit, affectingItemInfo: DroneInfo, isCellDisplay: Boolean): ValueOrMissing? {
        val droneGroup = affectingItemInfo.droneGroup
        // A group whose drones lack the property returns null before any state is collected, so
        // nothing is shown for it.
        val droneProperty = property(fit, droneGroup) ?: return null
        val value by droneProperty.collectAsState()
        val droneCount by droneGroup.sizeProperty.collectAsState()
        // The text can be null when the effect has nothing to show, as MiningInfoEffect's format
        // may return.
        return effect.effectText(value, droneCount, isCellDisplay).valueOr(null)
    }
}
