/*
 * Filters the given fit handles by a search query and shows them as a keyboard- and mouse-driven
 * list, with a ship-type picker that starts a new fit. The filtered list goes into a FitListState,
 * which holds the selection. Each action on a fit is remembered once per callback it wraps. Keys
 * run an action on the selected fit through onSelectedFit, while a row's context menu runs it on
 * that row's own fit. A one-slot array carries the selected fit across recompositions, so a
 * FitListState rebuilt for a changed list can select it again. A trailing effect scrolls the
 * selection into view. The matching itself is done by filteredBy.
 */
package ixlavik.ui

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key

import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.input.onKeyShortcut
import compose.input.onMousePress
import compose.utils.markSelected
import compose.widgets.AutoSuggestTextField
import compose.widgets.itemsInPage
import compose.widgets.moveSelectionWithKeys

import eve.data.ShipType

import ixlavik.FittingContext
import ixlavik.storage.FitHandle

/**
 * The list of fits, each with its name and ship, under a search field that keeps only the fits
 * whose name or ship name contains the query.
 *
 * In the list, the arrow, Home, End and Page keys move the selection. A double-click or Enter opens
 * the fit, preferring the current window; with Ctrl (Cmd on macOS) it opens in a secondary window.
 * F2 renames the selected fit, Ctrl+D copies it and Delete deletes it; a row's context menu holds
 * the same actions. The "New fit" button asks for a ship type by name and reports it to [onNewFit];
 * the list takes the keys back when the ship type is chosen or the choice is cancelled.
 */
@Composable
fun FitList(
    fitHandles: List<FitHandle>,
    fitOpener: FitOpener,
    fitCopier: FitCopier,
    onRenameFit: (FitHandle, String) -> Unit,
    onDeleteFits: (Collection<FitHandle>) -> Unit,
    onNewFit: (ShipType) -> Unit,
    modifier: Modifier = Modifier,
) {
    var query by remember { mutableStateOf("") }
    var isChoosingShip by remember { mutableStateOf(false) }
    // Refiltered on every recomposition; a ship id with no known ship type gives a null name, so
    // only the fit's own name can match it.
    val shownFitHandles = fitHandles.filteredBy(query) { shipTypeId ->
        FittingContext.eveData.shipTypeOrNull(shipTypeId)?.name
    }
    val lazyListState = rememberLazyListState()
    // A plain array rather than Compose state, so writing to it during composition triggers no
    // further recomposition; it only hands the last selection to the next FitListState.
    val lastSelectedFitHandle = remember { arrayOfNulls<FitHandle>(1) }
    // remember compares keys by equality, so a recomposition whose filter yields an equal list
    // keeps the same state and selection, while any change in the shown fits, or in whether the
    // query is blank, builds a fresh state.
    val state = remember(shownFitHandles, query.isBlank()) {
        FitListState(shownFitHandles, lazyListState, isQueryEmpty = query.isBlank()).also { newState ->
            // The fit selected before the list changed stays selected, if it is still shown.
            val selectedIndex = shownFitHandles.indexOf(lastSelectedFitHandle[0])
            // indexOf gives -1 both when nothing was selected (null) and when the selected fit is
            // now filtered out, and either way the new state starts with no selection.
            if (selectedIndex != -1) newState.selectionModel.selectIndex(selectedIndex)
        }
    }
    // Refreshed on every recomposition, after the state is chosen, so the slot holds the current
    // selection before a later change of list replaces the state.
    lastSelectedFitHandle[0] = state.selectionModel.selectedFitHandle()
    val focusRequester = remember { FocusRequester() }
    // Each action object is rebuilt only when the callback it wraps changes, so the key handlers
    // and menus get the same instances between recompositions.
    val fitCopyAction = remember(fitCopier) { FitCopyAction(fitCopier) }
    val fitDeleteAction = remember(onDeleteFits) { FitDeleteAction(onDeleteFits) }
    // Keyed on state, so renaming always writes into the FitListState that is currently shown.
    val fitSelectForRename = remember(state) { FitSelectForRename(state) }
    val fitOpenPreferCurrentWindow = remember(fitOpener) { FitOpenPreferCurrentWindow(fitOpener) }
    val fitOpenSecondaryWindow = remember(fitOpener) { FitOpenSecondaryWindow(fitOpener) }
    // shownFitHandles is not a key, but whenever it changes so does state, which is a key;
    // focusRequester is remembered once and stays stable.
    val itemContent = remember(state, onRenameFit, fitOpener) {
        FitListItemContent(shownFitHandles, state, onRenameFit, focusRequester, fitOpener)
    }

    /**
     * Runs the action on the selected fit, if any.
     */
    fun onSelectedFit(action: (FitHandle) -> Unit) {
        // With no selection nothing runs, so the shortcuts do nothing on an empty or unselected
        // list.
        state.selectionModel.selectedFitHandle()?.let(action)
    }

    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f).padding(IxlavikTheme.spacing.xsmall),
                placeholder = { Text("Search fits") },
                leadingIcon = { Icons.Search() },
                singleLine = true,
            )
            TextButton(
                onClick = { isChoosingShip = true },
                modifier = Modifier.focusProperties(FitListButtonFocusProperties),
            ) {
                Text("New fit")
            }
        }
        if (isChoosingShip) {
            // Both outcomes close the picker and give focus back to the list; on a choice, the
            // focus is requested before onNewFit is called.
            AutoSuggestTextField(
                autoSuggest = FittingContext.autoSuggest.shipTypes,
                onSuggestionChosen = { shipType, _ ->
                    isChoosingShip = false
                    focusRequester.requestFocus()
                    onNewFit(shipType)
                },
                onEditingCancelled = {
                    isChoosingShip = false
                    focusRequester.requestFocus()
                },
                modifier = Modifier.fillMaxWidth().padding(IxlavikTheme.spacing.xsmall),
                hint = "Ship type",
                suggestionText = { it.name },
            )
        }
        // isQueryEmpty uses isBlank, matching filteredBy's trim: a query of only spaces shows
        // every fit, so the "no match" text only appears for a real query.
        if (shownFitHandles.isEmpty()) {
            Text(
                text = if (state.isQueryEmpty) "No fits yet" else "No fit matches \"$query\"",
                modifier = Modifier.padding(IxlavikTheme.spacing.small),
            )
        }
        // focusRequester and focusable let the list take focus, so the shortcuts below receive
        // keys; itemsInPage is a lambda, so each Page key press reads the current layout.
        LazyColumn(
            state = lazyListState,
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(focusRequester)
                .focusable()
                .moveSelectionWithKeys(state.selectionModel, itemsInPage = { lazyListState.itemsInPage() })
                .onKeyShortcut(KeyShortcut.anyEnter()) { onSelectedFit(fitOpenPreferCurrentWindow) }
                .onKeyShortcut(KeyShortcut.anyEnter(KeyboardModifierMatcher.Command)) { onSelectedFit(fitOpenSecondaryWindow) }
                .onKeyShortcut(Key.F2) { onSelectedFit(fitSelectForRename) }
                .onKeyShortcut(KeyShortcut(Key.D, KeyboardModifierMatcher.Command)) { onSelectedFit(fitCopyAction) }
                .onKeyShortcut(KeyShortcut.anyDelete()) { onSelectedFit(fitDeleteAction) },
        ) {
            // Each row captures its own fitHandle, so context-menu actions act on the clicked row
            // even when another row is selected.
            items(shownFitHandles.size) { index ->
                val fitHandle = shownFitHandles[index]
                val isSelected = state.selectionModel.isIndexSelected(index)
                ContextMenuArea(
                    items = {
                        listOf(
                            ContextMenuItem("Open") { fitOpenPreferCurrentWindow(fitHandle) },
                            ContextMenuItem("Open in new window") { fitOpenSecondaryWindow(fitHandle) },
                            ContextMenuItem("Rename") { fitSelectForRename(fitHandle) },
                            ContextMenuItem("Copy") { fitCopyAction(fitHandle) },
                            ContextMenuItem("Delete") { fitDeleteAction(fitHandle) },
                        )
                    }
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .markSelected { isSelected }
                            .background(if (isSelected) MaterialTheme.colors.primary.copy(alpha = 0.2f) else MaterialTheme.colors.surface)
                            .onMousePress {
                                // A press both selects the row and focuses the list, so the
                                // following key presses act on that row.
                                state.selectionModel.selectIndex(index)
                                focusRequester.requestFocus()
                            }
                    ) {
                        // Passes the row's LazyItemScope along with the index to the remembered
                        // content.
                        itemContent(this@items, index)
                    }
                }
            }
        }
    }

    // Keeps the selected fit in view as the selection moves.
    val selectedIndex = state.selectionModel.selectedIndex
    // Keyed on state and selectedIndex, so it reruns when the selection moves or a new state
    // replaces the old one.
    LaunchedEffect(state, selectedIndex) {
        if (selectedIndex != null) {
            val visibleIndices = lazyListState.layoutInfo.visibleItemsInfo.map { it.index }
            // The last visible item is treated as out of view, so moving onto it scrolls too;
            // scrollToItem puts the selection at the top. For example, with rows 3 to 9 visible,
            // selecting 5 keeps the view, while selecting 9 or 2 scrolls so that row comes first.
            if (selectedIndex !in visibleIndices.dropLast(1)) lazyListState.scrollToItem(selectedIndex)
        }
    }
}

/**
 * The fits whose name or ship name contains [query], ignoring case; all fits for a blank query.
 */
internal fun List<FitHandle>.filteredBy(query: String, shipName: (shipTypeId: Int) -> String?): List<FitHandle> {
    // Trimmed so surrounding spaces don't block matches: "  rifter " searches for "rifter".
    val text = query.trim()
    if (text.isEmpty()) return toList()
    // filter keeps the original order, and a null ship name compares unequal to true, so only the
    // fit name can match it.
    return filter { fitHandle ->
        fitHandle.name.contains(text, ignoreCase = true) ||
            (shipName(fitHandle.shipTypeId)?.contains(text, ignoreCase = true) == true)
    }
}
