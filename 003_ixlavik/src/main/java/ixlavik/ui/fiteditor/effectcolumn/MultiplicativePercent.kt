/*
 * Computes the combined percent change when each of several drones multiplies an attribute by the
 * same percent. The result is formatted with no decimals in cells and one decimal elsewhere.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.Attribute
import eve.data.Attributes
import eve.data.fractionAsPercentage
import ixlavik.FittingContext
import ixlavik.fitting.stackingPenaltyFactor
import kotlin.math.pow

class MultiplicativePercent(val modifiedAttribute: (Attributes) -> Attribute<*>) : CumulativeEffect<Double> {

    override fun effectText(singleDroneValue: Double, droneCount: Int, isCellDisplay: Boolean): String {
        val attribute = modifiedAttribute(FittingContext.eveData.attributes)
        val cumulativeEffect: Double
        if (attribute.isStackingPenalized) {
            var stackingPenalizedEffect = 1.0
            for (n in 0..<droneCount)
                // The n-th drone's percent is scaled by stackingPenaltyFactor(n) before its factor
                // is multiplied in; with zero drones the product stays 1.0.
                stackingPenalizedEffect *= 1 + singleDroneValue * stackingPenaltyFactor(n) / 100
            cumulativeEffect = stackingPenalizedEffect
        } else
            cumulativeEffect = (1 + singleDroneValue / 100).pow(droneCount)
        return fractionAsPercentage(cumulativeEffect - 1, if (isCellDisplay) 0 else 1, true)
    }
}
