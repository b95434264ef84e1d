/*
 * Formats a per-clip value as hit points without bold, or null when absent.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.asHitPoints
import ixlavik.fitting.Module

internal val AncillaryBoostedShieldHpPerClipText: (Module.ValuePerClip<Double>?) -> String? = { value ->
    value?.value?.asHitPoints()
}
