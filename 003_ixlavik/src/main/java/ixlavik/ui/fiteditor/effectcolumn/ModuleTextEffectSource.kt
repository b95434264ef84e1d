/*
 * Shows fixed text in a module's effect cell once the module's observed state reaches the given
 * minimum. It gives null below that state and for any display other than the cell, and it passes
 * an empty description.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.utils.collectAsState

class ModuleTextEffectSource(
    private val cellText: String,
    private val minModuleState: Module.State = Module.State.ACTIVE
) : DisplayedEffectSource<ModuleInfo>("") {

    @Composable
    override fun valueOrMissingText(fit: Fit, affectingItemInfo: ModuleInfo, isCellDisplay: Boolean): ValueOrMissing? {
        val moduleState by affectingItemInfo.module.stateProperty.collectAsState()
        // Nothing is shown while the module is below the required state
        if (moduleState < minModuleState) return null
        return if (isCellDisplay) Value(cellText) else null
    }
}
