/*
 * Action that opens a fit through the opener, preferring the current window over a secondary one.
 */
package ixlavik.ui

import ixlavik.storage.FitHandle

internal class FitOpenPreferCurrentWindow(
    private val fitOpener: FitOpener
) : (FitHandle) -> Unit {

    override fun invoke(fitHandle: FitHandle) {
        fitOpener.openFitPreferCurrentWindow(fitHandle)
    }
}
