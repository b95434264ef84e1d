/*
 * Formats a per-clip value's clip time in milliseconds with asTimeSec; null stays null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.asTimeSec
import ixlavik.fitting.Module

internal val AncillaryArmorRepairerTimePerClipText:
    (Module.ValuePerClip<Double>?) -> String? = { value ->
    value?.clipTimeMillis?.asTimeSec()
}
