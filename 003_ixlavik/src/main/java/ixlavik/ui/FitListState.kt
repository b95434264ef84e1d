/*
 * Shared list state pairing the displayed handles with their scroll state, selection model and
 * current rename target.
 */
package ixlavik.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ixlavik.storage.FitHandle

internal class FitListState(val fitHandles: List<FitHandle>, val lazyListState: LazyListState, val isQueryEmpty: Boolean) {

    /**
     * Built over the same list as fitHandles, so selection indices line up with row indices.
     */
    val selectionModel = FitListSelectionModel(fitHandles)

    /**
     * Compose state, so assigning it recomposes rows that read it; null means no row is being
     * renamed.
     */
    var fitHandleBeingRenamed: FitHandle? by mutableStateOf(null)
}
