/*
 * A text field with a suggestion popup. Each text change reruns the suspend autoSuggest inside a
 * LaunchedEffect, and the resulting list keys a fresh single-item selection model. Preview key
 * handlers on the field move the selection and choose from it before the text field itself sees
 * those keys. A popup below the field draws the items, highlighting the selected row and making
 * every row clickable.
 */
package compose.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.input.onMousePress

/**
 * Shows the text of a suggested item on one line.
 */
@Composable
fun RowScope.defaultTextItemContent(text: String) {
    // Keeps each suggestion on one line, cut with an ellipsis when space runs out.
    Text(text = text, modifier = Modifier.padding(horizontal = 4.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * A text field that, as the user types, asks [autoSuggest] for the items matching the text and lists
 * them under the field. The first suggestion starts selected; the Up and Down keys move the
 * selection, and one of [chooseSuggestionKeys] or a click chooses the selected suggestion and
 * reports it to [onSuggestionChosen]. [cancelEditingKey], Escape by default, calls
 * [onEditingCancelled]. A null list from [autoSuggest] shows no suggestions. The field takes the
 * focus when it appears.
 */
@Composable
fun <T> AutoSuggestTextField(
    autoSuggest: suspend (String) -> List<T>?,
    onSuggestionChosen: (T, SuggestionChosenAction) -> Unit,
    onEditingCancelled: () -> Unit,
    modifier: Modifier = Modifier,
    hint: String = "",
    suggestionText: (T) -> String = { it.toString() },
    suggestedItemContent: @Composable RowScope.(T, String) -> Unit = AutoSuggestTextFieldSuggestionItem,
    chooseSuggestionKeys: List<KeyShortcut> = KeyShortcut.anyEnter() + KeyShortcut(Key.Tab),
    cancelEditingKey: KeyShortcut = KeyShortcut(Key.Escape),
) {
    var text by remember { mutableStateOf("") }
    var suggestions by remember { mutableStateOf<List<T>?>(null) }
    // Keyed on the text, so each edit cancels the query still running for the previous text; a
    // cancelled query never writes its result.
    LaunchedEffect(autoSuggest, text) {
        suggestions = autoSuggest(text)
    }
    // Before the first result arrives, and whenever autoSuggest returns null, the list is empty
    // and no popup is shown.
    val items = suggestions.orEmpty()
    // remember compares keys with equals, so a new but equal list keeps the current selection,
    // while a different list starts again at its first item. An empty list gives a maximum index
    // of -1, so nothing can be selected.
    val selectionModel = remember(items) {
        singleItemSelectionModel(initialSelectedIndex = if (items.isEmpty()) null else 0, maxSelectableIndex = items.size - 1)
    }
    val focusRequester = remember { FocusRequester() }
    // The key never changes, so the field asks for focus once, when it first appears.
    LaunchedEffect(focusRequester) {
        focusRequester.requestFocus()
    }

    // Folding adds one handler per choose key, so the chosen action reports the very shortcut that
    // was pressed. A matching key is consumed even when nothing is selected, so those keys never
    // reach the text field.
    val fieldModifier = chooseSuggestionKeys.fold(modifier) { acc, keyShortcut ->
        acc.onKeyShortcut(keyShortcut, onPreview = true) {
            // The model is bounded by items.size - 1, so the selected index falls inside items.
            selectionModel.selectedIndex?.let { onSuggestionChosen(items[it], SuggestionChosenAction.KeyPressed(keyShortcut)) }
        }
    }
        .onKeyShortcut(Key.DirectionUp, onPreview = true) { selectionModel.selectPrevious() }
        .onKeyShortcut(Key.DirectionDown, onPreview = true) { selectionModel.selectNext() }
        .onKeyShortcut(cancelEditingKey, onPreview = true, action = onEditingCancelled)
        .focusRequester(focusRequester)

    // This Box is the popup's anchor, so BelowAnchor places the list right under the field.
    Box {
        BasicTextField(
            value = text,
            onValueChange = { text = it },
            modifier = fieldModifier,
            singleLine = true,
            textStyle = LocalTextStyle.current.copy(color = LocalContentColor.current),
            cursorBrush = SolidColor(LocalContentColor.current),
            decorationBox = { innerTextField ->
                Box {
                    // The hint is drawn under the inner field in the same Box and disappears with
                    // the first typed character.
                    if (text.isEmpty()) {
                        Text(hint, color = LocalContentColor.current.copy(alpha = 0.5f), maxLines = 1)
                    }
                    innerTextField()
                }
            }
        )
        if (items.isNotEmpty()) {
            Popup(popupPositionProvider = BelowAnchor) {
                Surface(elevation = 4.dp) {
                    // The rows are as wide as the widest one, so that the selected one is marked
                    // across the whole list.
                    Column(Modifier.width(IntrinsicSize.Max)) {
                        items.forEachIndexed { index, item ->
                            val isSelected = selectionModel.isIndexSelected(index)
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .background(if (isSelected) MaterialTheme.colors.secondary else Color.Unspecified)
                                    .onMousePress(consumeEvent = true) {
                                        // The press is consumed, so enclosing elements ignore it.
                                        onSuggestionChosen(item, SuggestionChosenAction.Click)
                                    }
                            ) {
                                // The row content gets the item together with its text from
                                // suggestionText.
                                suggestedItemContent(item, suggestionText(item))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Places the popup's top-left corner at the anchor's bottom-left corner.
 */
private object BelowAnchor : PopupPositionProvider {
    /**
     * Only the anchor's left and bottom edges are used; the window and popup sizes do not change
     * the position.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ) = IntOffset(anchorBounds.left, anchorBounds.bottom)
}
