package ixlavik.ui.fiteditor.effectcolumn

import eve.data.asCapacitorEnergyPerSecond

/** Formats the capacitor energy boosted per second. */
internal object CapBoostedPerSecondFormatter {

    /**
     * A null value gives null rather than formatted text.
     */
    operator fun invoke(value: Double?): String? = value?.asCapacitorEnergyPerSecond(rate = true)
}
