/*
 * Formats a per-clip value as its activation count, or null when absent.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Module

internal val AncillaryArmorRepairerActivationsPerClipText:
    (Module.ValuePerClip<Double>?) -> String? = { value ->
    value?.activationCount?.toString()
}
