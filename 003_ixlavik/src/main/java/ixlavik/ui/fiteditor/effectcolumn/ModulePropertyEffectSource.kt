/*
 * Shows a module's property value in an effect column. It gives null when the module's observed
 * state is below the minimum or the property lambda returns null, and otherwise formats the value,
 * first combining it across modules when a count is given. Both the state and the value are
 * collected as Compose state, so the display recomposes when either changes.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property
import ixlavik.utils.collectAsState


class ModulePropertyEffectSource<T>(
    val property: @Composable Fit.(Module) -> Property<T>?,
    private val minModuleState: Module.State = Module.State.ACTIVE,
    description: String,
    private val multiModuleValue: ((T, Int) -> T)? = null,
    private val formatValue: (T, isCellDisplay: Boolean) -> String?
) : DisplayedEffectSource<ModuleInfo>(description) {

    /**
     * Wraps a formatter that ignores isCellDisplay into the two-argument form, so cells and other
     * displays get the same text.
     */
    constructor(
        property: @Composable Fit.(Module) -> Property<T>?,
        minModuleState: Module.State = Module.State.ACTIVE,
        description: String,
        multiModuleValue: ((T, Int) -> T)? = null,
        formatValue: (T) -> String?
    ) : this(property, minModuleState, description, multiModuleValue, { value, _ -> formatValue(value) })

    @Composable
    override fun valueOrMissingText(fit: Fit, affectingItemInfo: ModuleInfo, isCellDisplay: Boolean): ValueOrMissing? {
        val module = affectingItemInfo.module
        val moduleCount = affectingItemInfo.moduleCount
        val moduleState by module.stateProperty.collectAsState()
        // Nothing is shown while the module is below the required state
        if (moduleState < minModuleState) return null
        val property = property(fit, module) ?: return null
        val value by property.collectAsState()
        // A non-null moduleCount requires multiModuleValue to be set; for example, with a count of
        // 3, the formatted value is multiModuleValue(value, 3) rather than the single module's
        // value.
        val multiValue = if (moduleCount != null) multiModuleValue!!(value, moduleCount) else value
        return formatValue(multiValue, isCellDisplay).valueOr(null)
    }
}
