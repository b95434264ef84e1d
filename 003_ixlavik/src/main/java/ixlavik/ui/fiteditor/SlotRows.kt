/*
 * Builds the grid rows of the fit editor and the pieces drawn inside them. SlotRow holds each
 * row's own state (whether it is being edited, its focus requester and its context menu) and
 * switches between the normal and the edited content. The cell helpers lay out that content, and
 * ItemSelector is the editor used inside edited rows. The carousel helpers let a row step through
 * a list of items with the Left and Right keys and an animation. Rows are placed by the rowIndex
 * each caller passes, so callers count their rows themselves.
 */
package ixlavik.ui.fiteditor

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.material.contextMenuOpenDetector
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import compose.input.ClickCount
import compose.input.onKeyShortcut
import compose.input.onMousePress
import compose.widgets.AutoSuggestTextField
import compose.widgets.GridScope
import compose.widgets.SuggestionChosenAction

import ixlavik.ui.IxlavikTheme

/**
 * A row of the fit editor showing a slot: [content] normally, and [editedRowContent] while the
 * user edits the slot (after Enter, F2 or a double click), until it calls its
 * `onEditingCompleted`. The selected row has the keyboard focus; then [keyShortcuts] and the
 * shortcuts of [contextActions] apply to it. [contextActions] also make up the row's context
 * menu. A slot that is not [isValid] shows in the error color.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun GridScope.SlotRow(
    rowIndex: Int,
    modifier: Modifier = Modifier,
    keyShortcuts: Modifier = Modifier,
    contextActions: List<SlotContextAction> = emptyList(),
    isValid: Boolean = true,
    editedRowContent: @Composable GridScope.GridRowScope.(onEditingCompleted: () -> Unit) -> Unit,
    content: @Composable GridScope.GridRowScope.() -> Unit,
) {
    // Remembered without keys, so edit mode survives recompositions but ends if the row leaves the
    // composition.
    var isEditing by remember { mutableStateOf(false) }
    // One lambda for the row's whole life, so editedRowContent always receives the same
    // onEditingCompleted.
    val onEditingCompleted = remember { { isEditing = false } }
    val focusRequester = remember { FocusRequester() }
    // Kept in a MutableState that the open detector, the dismiss handler and the menu content
    // share; closing is done by setting its status.
    val contextMenuState = remember { mutableStateOf(DropdownMenuState()) }

    // While editing, no shortcut is attached, so keys reach only the editor. Otherwise the chain
    // starts with the caller's keyShortcuts and Edit, then adds each action's shortcuts in list
    // order, named or not; for copy and paste actions the order is keyShortcuts, Edit, Copy,
    // Paste.
    val shortcutsModifier = if (isEditing) Modifier else contextActions.fold(
        keyShortcuts.onKeyShortcut(FitEditorKeyShortcuts.EditItem) { isEditing = true }
    ) { acc, contextAction ->
        acc.onKeyShortcut(contextAction.shortcuts, action = contextAction.action)
    }
    // The key handlers come before focusRequester and focusable in the chain, so they get the key
    // events of the row's own focus target. The context menu detector is switched off while
    // editing.
    row(
        rowIndex = rowIndex,
        modifier = modifier
            .fillMaxWidth()
            .contextMenuOpenDetector(contextMenuState.value, enabled = !isEditing)
            .onMousePress(clickCount = ClickCount.DOUBLE) { isEditing = true }
            .then(shortcutsModifier)
            .focusRequester(focusRequester)
            .focusable(),
    ) {
        // The selected row takes the focus, so that key presses reach it; after editing, the
        // focus comes back from the editor.
        val takesFocus = isRowSelected && !isEditing
        // Keyed on takesFocus, so focus is requested each time it turns true: when the row becomes
        // selected, and when editing ends on a selected row.
        LaunchedEffect(takesFocus) {
            if (takesFocus) focusRequester.requestFocus()
        }

        // An empty text of no width keeps a row with no content one line high.
        Text("", modifier = Modifier.width(0.dp))

        // Editing takes precedence, so an invalid slot under edit shows its editor without the
        // error color.
        if (isEditing) {
            editedRowContent(onEditingCompleted)
        } else if (isValid) {
            content()
        } else {
            CompositionLocalProvider(LocalContentColor provides IxlavikTheme.colors.base().errorContent) {
                content()
            }
        }

        // Composed on every recomposition but shown only while the state is open; dismissing it
        // sets the status back to closed.
        DropdownMenu(
            state = contextMenuState.value,
            onDismissRequest = { contextMenuState.value.status = DropdownMenuState.Status.Closed },
        ) {
            SlotRowContextMenuContent(contextActions, contextMenuState)
        }
    }
}

/**
 * The content of a row being edited: [content] in the cell spanning every column but the first.
 */
@Composable
fun GridScope.GridRowScope.EditedRowContent(content: @Composable GridScope.GridCellScope.() -> Unit) {
    // Column 0 is left blank, and the span of FitEditorColumnCount - 1 columns reaches the last
    // one: with 6 columns, that is columns 1 to 5.
    emptyCell(0)
    cell(1, colSpan = FitEditorColumnCount - 1, content = content)
}

/**
 * The content of a row with no item: [text] in the cell spanning every column but the first.
 */
@Composable
fun GridScope.GridRowScope.EmptyRowContent(text: String) {
    emptyCell(0)
    cell(1, colSpan = FitEditorColumnCount - 1) {
        Text(
            text = text,
            modifier = Modifier.align(Alignment.CenterStart),
            color = IxlavikTheme.colors.base().secondaryContent,
            maxLines = 1,
        )
    }
}

/**
 * The content of an empty slot's row, showing [text].
 */
@Composable
fun GridScope.GridRowScope.EmptySlotRow(text: String) = EmptyRowContent(text)

/**
 * The row with the title of a section of the fit editor; sections after the first are set apart
 * from the one above.
 */
@Composable
fun GridScope.SectionTitleRow(rowIndex: Int, isFirst: Boolean, sectionName: AnnotatedString) {
    // The gap between sections comes from this top padding, xsmall for the first section and
    // medium for each later one.
    row(
        rowIndex = rowIndex,
        modifier = Modifier.padding(top = if (isFirst) IxlavikTheme.spacing.xsmall else IxlavikTheme.spacing.medium),
    ) {
        // Spans every column, the first included, unlike the content of slot rows.
        cell(0, colSpan = FitEditorColumnCount) {
            Text(
                text = sectionName,
                modifier = Modifier.align(Alignment.BottomStart),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/**
 * A field to choose an item by typing its name: it lists the items [autoSuggest] gives for the
 * typed text, each shown by [suggestedItemContent] (by default, [itemText] of the item), and
 * passes the chosen one to [onItemSelected]; when it is chosen with Tab, the next row is selected
 * then. Escape calls [onEditingCancelled].
 */
@Composable
fun <T> GridScope.GridCellScope.ItemSelector(
    onItemSelected: (T) -> Unit,
    onEditingCancelled: () -> Unit,
    autoSuggest: suspend (String) -> List<T>?,
    suggestedItemContent: @Composable RowScope.(T, String) -> Unit = FitEditorComposableSingletons.SuggestedItemText,
    itemText: (T) -> String = { it.toString() },
    hint: String,
) {
    // Read here, during composition, because onSuggestionChosen runs later as a callback, where
    // CompositionLocals can't be read.
    val selectNextRow = LocalSelectNextRow.current
    // Every chosen item goes to onItemSelected. Selection moves to the next row only when the key
    // that made the choice was the ChooseSuggestedValueAndSelectNextRow shortcut, not for a choice
    // made any other way.
    AutoSuggestTextField(
        autoSuggest = autoSuggest,
        onSuggestionChosen = { item, action ->
            onItemSelected(item)
            val shortcut = (action as? SuggestionChosenAction.KeyPressed)?.shortcut
            if (shortcut == FitEditorKeyShortcuts.ChooseSuggestedValueAndSelectNextRow) selectNextRow()
        },
        onEditingCancelled = onEditingCancelled,
        modifier = Modifier.align(Alignment.CenterStart).fillMaxWidth(),
        hint = hint,
        suggestionText = itemText,
        suggestedItemContent = suggestedItemContent,
        chooseSuggestionKeys = FitEditorKeyShortcuts.ChooseSuggestedValue,
        cancelEditingKey = FitEditorKeyShortcuts.CancelEditingItem,
    )
}

/**
 * Shows [item], the item of a slot, by its [labelProducer] text. When the item changes,
 * the new text slides in from the side the new item lies on in [carousel].
 */
@Composable
fun <T> CarouselSlotContent(
    carousel: Carousel<T>?,
    item: T,
    modifier: Modifier = Modifier,
    labelProducer: (T) -> String,
) {
    // The direction compares the indexes of the new and the old item in carousel. With items [A,
    // B, C], going from A (0) to C (2) gives 1, so the new text slides in from the right. A null
    // carousel makes both indexes -1 and so gives a plain fade, as does a change between two items
    // the carousel lacks.
    AnimatedContent(
        targetState = item,
        modifier = modifier,
        transitionSpec = {
            val items = carousel?.items.orEmpty()
            val direction = items.indexOf(targetState).compareTo(items.indexOf(initialState))
            when {
                // The lambda gets the content's full width, so the text travels a quarter of it
                // while the outgoing text moves the opposite way.
                direction > 0 -> slideInHorizontally { it / 4 } + fadeIn() togetherWith
                    slideOutHorizontally { -it / 4 } + fadeOut()
                direction < 0 -> slideInHorizontally { -it / 4 } + fadeIn() togetherWith
                    slideOutHorizontally { it / 4 } + fadeOut()
                else -> fadeIn() togetherWith fadeOut()
            }
        },
        label = "CarouselSlotContent",
    ) { value ->
        Text(labelProducer(value), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Makes the Left and Right keys replace [itemType] with the item before or after it in [carousel],
 * passing that item to [onItemSelected]. Nothing happens at either end of the carousel.
 */
fun <T> Modifier.carouselShortcuts(carousel: Carousel<T>, itemType: T, onItemSelected: (T) -> Unit): Modifier {
    // The callback runs only when the neighbour differs from the current item, so a step that
    // lands on the same item makes no edit.
    fun select(item: T) {
        if (item != itemType) onItemSelected(item)
    }
    return this
        .onKeyShortcut(FitEditorKeyShortcuts.CarouselPrev) {
            // The membership check keeps prev and next from being asked about an item the carousel
            // lacks; in that case the key does nothing.
            if (itemType in carousel) select(carousel.prev(itemType))
        }
        .onKeyShortcut(FitEditorKeyShortcuts.CarouselNext) {
            if (itemType in carousel) select(carousel.next(itemType))
        }
}

/**
 * Shows the text of [value] at the end of the cell, with its tooltip if it has one; nothing when
 * [value] is null.
 */
@Composable
fun GridScope.GridCellScope.NumericCellContentWithTooltip(value: TextAndTooltip?) {
    if (value == null) return
    val modifier = Modifier.align(Alignment.CenterEnd)
    val tooltip = value.tooltip
    // Without a tooltip the text takes the end alignment itself; with one, the alignment moves to
    // the tooltip wrapper, so the wrapper and its text sit at the cell's end.
    if (tooltip == null) {
        Text(value.text, modifier = modifier, maxLines = 1)
    } else {
        IxlavikTheme.Tooltip(tooltipContent = tooltip, modifier = modifier) {
            Text(value.text, maxLines = 1)
        }
    }
}
