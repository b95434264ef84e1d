/*
 * Formats a per-clip value as bold hit points, or null when absent.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.asHitPoints
import ixlavik.fitting.Module

internal val AncillaryBoostedShieldEhpPerClipText:
    (Module.ValuePerClip<Double>?) -> String? = { value ->
    value?.value?.asHitPoints(bold = true)
}
