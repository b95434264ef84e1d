/*
 * Action that opens the given fit through the opener in a secondary window.
 */
package ixlavik.ui

import ixlavik.storage.FitHandle

internal class FitOpenSecondaryWindow(
    private val fitOpener: FitOpener
) : (FitHandle) -> Unit {

    override fun invoke(fitHandle: FitHandle) {
        fitOpener.openFitInSecondaryWindow(fitHandle)
    }
}
