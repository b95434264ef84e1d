/*
 * Pointer-press handler bound to one fit handle that opens it in a secondary window.
 */
package ixlavik.ui

import androidx.compose.ui.input.pointer.PointerEvent

import ixlavik.storage.FitHandle

internal class FitPressSecondaryWindow(
    private val fitOpener: FitOpener,
    private val fitHandle: FitHandle
) : (PointerEvent) -> Unit {

    /**
     * The pointer event is not read; the captured handle decides what opens.
     */
    override fun invoke(unused: PointerEvent) {
        fitOpener.openFitInSecondaryWindow(fitHandle)
    }
}
