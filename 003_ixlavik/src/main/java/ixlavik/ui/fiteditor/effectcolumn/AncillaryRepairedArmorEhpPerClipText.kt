/*
 * Formats a per-clip value as bold hit points; null input yields null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.asHitPoints
import ixlavik.fitting.Module

internal val AncillaryRepairedArmorEhpPerClipText:
    (Module.ValuePerClip<Double>?) -> String? = { value ->
    value?.value?.asHitPoints(bold = true)
}
