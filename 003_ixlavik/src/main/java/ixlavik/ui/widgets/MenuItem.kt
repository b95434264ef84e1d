/*
 * Draws one drop-down menu entry with its name and, when there is one, its key shortcut at the far
 * end.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import compose.input.KeyShortcut

/**
 * An item of a drop-down menu, showing [name] and the key [shortcut] that runs the same action.
 * Clicking it closes the menu and runs [action].
 */
@Composable
fun MenuItem(
    name: String,
    shortcut: KeyShortcut?,
    onCloseMenu: () -> Unit,
    action: () -> Unit,
) {
    // On a click the menu closes first, and the action runs after that.
    DropdownMenuItem(
        onClick = {
            onCloseMenu()
            action()
        }
    ) {
        Text(name)
        if (shortcut != null) {
            // The weighted spacer takes the row's leftover width, which pushes the shortcut text
            // to the end of the item.
            Spacer(Modifier.weight(1f).width(24.dp))
            Text(shortcut.toString())
        }
    }
}
