/*
 * Describes an action a slot row offers and builds the common ones, each pairing an optional menu
 * label with key shortcuts and a callback from the caller. The companion's factories wire up
 * clipboard transfer, clearing, toggles, amount changes and mutation edits. A null from a factory
 * means the action doesn't apply to that item.
 */
package ixlavik.ui.fiteditor

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import compose.input.KeyShortcut

import eve.data.EveData
import eve.data.EveItemType

import ixlavik.FittingContext

/**
 * An action on a slot row, run from its context menu or by one of its key [shortcuts]. Actions
 * without a [displayName] are left out of the context menu and run only by their shortcuts.
 */
class SlotContextAction(
    val displayName: String?,
    val shortcuts: List<KeyShortcut>,
    val action: () -> Unit,
) {

    /**
     * Covers the common single-shortcut case, where the list holds only that shortcut.
     */
    constructor(displayName: String?, shortcut: KeyShortcut, action: () -> Unit) :
        this(displayName, listOf(shortcut), action)

    companion object {

        /**
         * Puts the item's text in the clipboard and clears the slot.
         */
        fun cutToClipboard(
            clipboardManager: ClipboardManager,
            onClear: () -> Unit,
            itemToClipboardText: () -> String,
        ) = SlotContextAction("Cut", FitEditorKeyShortcuts.CutItemToClipboard) {
            // The text is built when the action runs, not when it is made, so it is the text of
            // the item in the slot at that moment.
            clipboardManager.setText(AnnotatedString(itemToClipboardText()))
            // Clears only after the copy, while the slot still holds the item whose text was
            // taken.
            onClear()
        }

        fun copyToClipboard(
            clipboardManager: ClipboardManager,
            itemToClipboardText: () -> String,
        ) = SlotContextAction("Copy", FitEditorKeyShortcuts.CopyItemToClipboard) {
            clipboardManager.setText(AnnotatedString(itemToClipboardText()))
        }

        /**
         * Reads an item from the clipboard's text with [itemFromClipboardText] and passes it to
         * [pasteItem]; text that names no item is ignored.
         */
        fun <T> pasteFromClipboard(
            clipboardManager: ClipboardManager,
            itemFromClipboardText: EveData.(String) -> T?,
            pasteItem: (T) -> Unit,
        ) = SlotContextAction("Paste", FitEditorKeyShortcuts.PasteItemFromClipboard) {
            // With no text in the clipboard, the action ends without calling pasteItem.
            val text = clipboardManager.getText()?.text ?: return@SlotContextAction
            // The parser runs with FittingContext.eveData as its receiver.
            val item = FittingContext.eveData.itemFromClipboardText(text) ?: return@SlotContextAction
            pasteItem(item)
        }

        fun clear(onClear: () -> Unit) =
            SlotContextAction("Clear", FitEditorKeyShortcuts.ClearSlot, onClear)

        fun toggleEnabledState(onToggle: () -> Unit) =
            SlotContextAction("Toggle Enabled", FitEditorKeyShortcuts.ToggleItemEnabled, onToggle)

        fun togglePrimaryState(toggle: () -> Unit) =
            SlotContextAction("Toggle Active", FitEditorKeyShortcuts.ToggleItemPrimaryState, toggle)

        fun toggleOnline(toggle: () -> Unit) =
            SlotContextAction("Toggle Online", FitEditorKeyShortcuts.ToggleItemOnline, toggle)

        fun toggleOverheated(toggle: () -> Unit) =
            SlotContextAction("Toggle Overheated", FitEditorKeyShortcuts.ToggleItemOverheated, toggle)

        // Adding and removing share one callback, which gets 1 here and -1 from removeOneItem.
        fun addOneItem(addAmount: (Int) -> Unit) =
            SlotContextAction("Add One", FitEditorKeyShortcuts.AddOneItem) { addAmount(1) }

        /**
         * Removes one item; the action shows in the context menu only if [showInContextMenu].
         */
        fun removeOneItem(addAmount: (Int) -> Unit, showInContextMenu: Boolean) = SlotContextAction(
            displayName = if (showInContextMenu) "Remove One" else null,
            shortcut = FitEditorKeyShortcuts.RemoveOneItem,
        ) {
            // The shortcut stays bound even when the menu label is null, so the key still removes
            // one.
            addAmount(-1)
        }

        /**
         * Mutates [itemType]; null when it is mutated already or no mutaplasmid can mutate it.
         */
        fun mutate(itemType: EveItemType, action: () -> Unit): SlotContextAction? {
            // An already mutated type returns null even when mutaplasmids exist, so mutate and
            // editMutation are never both non-null for one type.
            if ((itemType.mutation != null) || FittingContext.eveData.mutaplasmidsFor(itemType).isEmpty())
                return null
            return SlotContextAction("Mutate", FitEditorKeyShortcuts.Mutate, action)
        }

        /**
         * Edits the mutation of [itemType]; null when it is not mutated.
         */
        fun editMutation(itemType: EveItemType, action: () -> Unit): SlotContextAction? {
            if (itemType.mutation == null)
                return null
            // Shares the Mutate shortcut with mutate; since at most one of the two is made for a
            // type, the key is never bound twice by them.
            return SlotContextAction("Edit Mutation", FitEditorKeyShortcuts.Mutate, action)
        }

        /**
         * Replaces a mutated [itemType] with the type it was mutated from. For a type that is not
         * mutated, the action is neither shown nor bound to a key.
         */
        fun revertToBase(itemType: EveItemType, action: () -> Unit): SlotContextAction {
            if (itemType.mutation == null)
                // Unlike mutate and editMutation, this never returns null, so the result can be
                // put in a list without a null check.
                return SlotContextAction(null, emptyList(), action)
            return SlotContextAction("Revert to Base", FitEditorKeyShortcuts.RevertToBase, action)
        }
    }
}
