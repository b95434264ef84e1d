/*
 * A callback object for the end of a rename: it clears the fit being renamed in the shared list
 * state, then returns keyboard focus to the list.
 */
package ixlavik.ui

import androidx.compose.ui.focus.FocusRequester

/**
 * Ends the renaming of a fit in the fit list, and gives the keyboard focus back to the list.
 */
internal class FitEditingFinished(
    private val state: FitListState,
    private val focusRequester: FocusRequester,
) : () -> Unit {

    override fun invoke() {
        state.fitHandleBeingRenamed = null
        focusRequester.requestFocus()
    }
}
