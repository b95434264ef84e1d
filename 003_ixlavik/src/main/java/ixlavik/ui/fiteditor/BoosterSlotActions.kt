/*
 * Holds the callbacks for one booster slot; the two fit helpers call fit with the preserve-enabled
 * flag set to true or false.
 */
package ixlavik.ui.fiteditor

import eve.data.BoosterType

internal class BoosterSlotActions(
    val fit: (BoosterType, preserveEnabledState: Boolean) -> Unit,
    val clear: () -> Unit,
    val toggleEnabled: () -> Unit,
) {
    fun fitPreservingEnabledState(boosterType: BoosterType) = fit(boosterType, true)
    fun fitWithDefaultEnabledState(boosterType: BoosterType) = fit(boosterType, false)
}
