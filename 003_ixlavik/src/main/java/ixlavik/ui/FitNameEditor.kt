/*
 * Renders the rename field for a fit: it opens with the whole name selected and takes the focus
 * once composed. Both shortcuts are registered for the preview phase, so Enter and Escape are
 * handled before the text field itself sees them. Enter trims the text and reports it only if
 * anything is left; both keys then finish editing in a coroutine launched from the handler.
 */
package ixlavik.ui

import androidx.compose.material.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.launch

import compose.input.KeyShortcut
import compose.input.onKeyShortcut

import ixlavik.utils.withAllTextSelected

/**
 * A text field for the new name of a fit. It starts with [fitName], all selected, and takes the
 * focus. Enter reports the new name, when it is not blank, to [onNewFitName]; Enter and Escape
 * then report to [onEditingFinished] that the editing has finished.
 */
@Composable
fun FitNameEditor(
    fitName: String,
    modifier: Modifier = Modifier,
    onNewFitName: (String) -> Unit,
    onEditingFinished: () -> Unit,
) {
    // Keyed on fitName, so a different name resets the text and selects it all again.
    var value by remember(fitName) { mutableStateOf(TextFieldValue(fitName).withAllTextSelected()) }
    val focusRequester = remember { FocusRequester() }
    val coroutineScope = rememberCoroutineScope()
    OutlinedTextField(
        value = value,
        onValueChange = { value = it },
        singleLine = true,
        modifier = modifier
            .focusRequester(focusRequester)
            .onKeyShortcut(KeyShortcut.anyEnter(), onPreview = true) {
                val newName = value.text.trim()
                // A blank entry still ends the editing below, leaving the fit's old name in place.
                if (newName.isNotEmpty()) onNewFitName(newName)
                coroutineScope.launch { finishFitNameEditing(onEditingFinished) }
            }
            .onKeyShortcut(Key.Escape, onPreview = true) {
                coroutineScope.launch { finishFitNameEditing(onEditingFinished) }
            }
    )
    // The effect runs after the first composition, once the focusRequester modifier is attached,
    // and never again, since its key is remembered.
    LaunchedEffect(focusRequester) {
        focusRequester.requestFocus()
    }
}
