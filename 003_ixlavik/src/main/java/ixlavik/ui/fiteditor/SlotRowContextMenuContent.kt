/*
 * Emits one menu item per context action, in list order, inside a dropdown column; every item
 * closes the shared menu state when used.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.DropdownMenuState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ixlavik.ui.widgets.MenuItem

// Items of a slot row's context menu; actions without a display name are not shown.
@Composable
internal fun ColumnScope.SlotRowContextMenuContent(
    contextActions: List<SlotContextAction>,
    contextMenuState: MutableState<DropdownMenuState>
) {
    for (contextAction in contextActions) {
        MenuItem(
            name = contextAction.displayName ?: continue,
            shortcut = contextAction.shortcuts.firstOrNull(),
            onCloseMenu = { contextMenuState.value.status = DropdownMenuState.Status.Closed },
            action = contextAction.action,
        )
    }
}
