/*
 * Looks up one damage type's resonance in whichever defense of a fit the stored selector picks.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.DamageType
import ixlavik.fitting.Fit

class ResistanceEffectLambda(
    private val defense: (Fit) -> Fit.Defense,
    private val damageType: DamageType,
) {
    /**
     * The selector runs on every call, so each invocation reads that fit's defense afresh.
     */
    @Composable
    operator fun invoke(fit: Fit) = defense(fit).resonances[damageType]
}
