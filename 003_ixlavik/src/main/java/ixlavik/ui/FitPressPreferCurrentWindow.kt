/*
 * Pointer-press handler bound to one fit handle that opens it, preferring the current window.
 */
package ixlavik.ui

import androidx.compose.ui.input.pointer.PointerEvent

import ixlavik.storage.FitHandle

internal class FitPressPreferCurrentWindow(
    private val fitOpener: FitOpener,
    private val fitHandle: FitHandle
) : (PointerEvent) -> Unit {
    /**
     * The event itself is ignored; only the stored handle matters.
     */
    override fun invoke(unused: PointerEvent) {
        fitOpener.openFitPreferCurrentWindow(fitHandle)
    }
}
