/*
 * Renders one row of the fit list for a lazy list, chosen by index into the given handles. Each
 * row either shows an inline name editor or a normal fit item with double-click open handlers. It
 * switches between them based on the shared FitListState's rename target.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import compose.input.ClickCount
import compose.input.KeyboardModifierMatcher
import compose.input.highlightOnHover
import compose.input.onMousePress

import ixlavik.storage.FitHandle

internal class FitListItemContent(
    private val fitHandles: List<FitHandle>,
    private val state: FitListState,
    private val onRenameFit: (FitHandle, String) -> Unit,
    private val focusRequester: FocusRequester,
    private val fitOpener: FitOpener,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list, so the list it was built over must hold the same
        // number of handles as fitHandles, or this lookup throws.
        val fitHandle = fitHandles[index]
        // When rendering a row, if that row represents the fit we're renaming...
        if (fitHandle == state.fitHandleBeingRenamed) {
            // ...then we render an editable name field.
            FitNameEditor(
                fitName = fitHandle.name,
                modifier = Modifier.fillMaxWidth(),
                onNewFitName = remember(onRenameFit, fitHandle) { FitRenameCallback(onRenameFit, fitHandle) },
                onEditingFinished = FitEditingFinished(state, focusRequester),
            )
        } else {
            // Otherwise, we're rendering just a normal fit row rather than a name editor.
            FitListItem(
                fitName = fitHandle.name,
                shipTypeId = fitHandle.shipTypeId,
                modifier = Modifier.fillMaxWidth()
                    .onMousePress(clickCount = ClickCount.DOUBLE, consumeEvent = true, onPress = FitPressPreferCurrentWindow(fitOpener, fitHandle))
                    .onMousePress(keyboardModifier = KeyboardModifierMatcher.Command, clickCount = ClickCount.DOUBLE, onPress = FitPressSecondaryWindow(fitOpener, fitHandle))
                    .highlightOnHover()
            )
        }
    }
}
