/*
 * Wraps a private FittingEngine and one fit made on it, so edits can be tried out and measured
 * without changing the user's fits. A scope can only be built through create, since the
 * constructor is private.
 */
package ixlavik

import eve.data.ShipType

import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine

/**
 * A fitting engine with a fit of its own, for working out what an edit would do without touching
 * the user's fits.
 */
class TempFittingScope private constructor(
    private val fittingEngine: FittingEngine,
    val tempFit: Fit,
) {

    /**
     * Runs [block] with a modification scope of this scope's engine, and returns its result.
     */
    suspend fun <T> modify(block: (FittingEngine.ModificationScope) -> T): T =
        fittingEngine.modify { block(this) }

    companion object {

        /**
         * Makes a scope on a fresh engine, whose fit is of [shipType].
         */
        suspend fun create(shipType: ShipType): TempFittingScope {
            // A new engine, separate from FittingContext.fittingEngine; the two share only the
            // game data.
            val fittingEngine = FittingEngine(FittingContext.eveData)
            val tempFit = fittingEngine.modify { newFit(shipType) }
            return TempFittingScope(fittingEngine, tempFit)
        }
    }
}
