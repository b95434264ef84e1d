/*
 * Holds the fit editor's keyboard bindings as shared constants, each a single KeyShortcut or a
 * list of alternatives, so key handling can match events against one place; some bindings are
 * built by combining others.
 */
package ixlavik.ui.fiteditor

import androidx.compose.ui.input.key.Key
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher

object FitEditorKeyShortcuts {
    val ToggleItemOnline = KeyShortcut(Key.O)
    val ToggleItemOverheated = KeyShortcut(Key.H)
    val ToggleItemPrimaryState = listOf(
        KeyShortcut(Key.T),
        KeyShortcut(Key.Spacebar)
    )
    /**
     * Combines the primary-state keys with the online key, so T, Spacebar and O all match.
     */
    val ToggleItemEnabled = ToggleItemPrimaryState + ToggleItemOnline
    val EditItem = KeyShortcut.anyOf(listOf(Key.Enter, Key.NumPadEnter, Key.F2))
    val ChooseSuggestedValueAndSelectNextRow = KeyShortcut(Key.Tab)
    /**
     * Tab is also listed in SelectNextRow, so the same key matches both bindings.
     */
    val ChooseSuggestedValue = KeyShortcut.anyEnter() +
        ChooseSuggestedValueAndSelectNextRow
    val SelectPrevRow = listOf(
        KeyShortcut(Key.DirectionUp),
        KeyShortcut(Key.Tab, KeyboardModifierMatcher.Shift)
    )
    /**
     * The explicit None matcher keeps plain Tab apart from Shift+Tab, which selects the previous
     * row.
     */
    val SelectNextRow = listOf(
        KeyShortcut(Key.DirectionDown),
        KeyShortcut(Key.Tab, KeyboardModifierMatcher.None)
    )
    val CancelEditingItem = KeyShortcut(Key.Escape)
    val ClearSlot = KeyShortcut.anyDelete()
    val AddOneItem = KeyShortcut('+')
    val RemoveOneItem = KeyShortcut('-')
    val CarouselPrev = KeyShortcut(Key.DirectionLeft)
    val CarouselNext = KeyShortcut(Key.DirectionRight)
    val SelectionPrevSection = KeyShortcut(Key.PageUp)
    val SelectionNextSection = KeyShortcut(Key.PageDown)
    val SelectionFirst = KeyShortcut(Key.MoveHome)
    val SelectionLast = KeyShortcut(Key.MoveEnd)
    /**
     * Shift with either the top-row digit or the numpad digit matches; digits 1 to 3 map to the
     * three mode setters.
     */
    val SetDefenseMode = KeyShortcut.anyOf(
        listOf(Key.One, Key.NumPad1),
        KeyboardModifierMatcher.Shift
    )
    val SetSharpshooterMode = KeyShortcut.anyOf(
        listOf(Key.Two, Key.NumPad2),
        KeyboardModifierMatcher.Shift
    )
    val SetPropulsionMode = KeyShortcut.anyOf(
        listOf(Key.Three, Key.NumPad3),
        KeyboardModifierMatcher.Shift
    )
    val CutItemToClipboard = KeyShortcut.cutToClipboard
    val CopyItemToClipboard = KeyShortcut.copyToClipboard
    val PasteItemFromClipboard = KeyShortcut.pasteFromClipboard
    /**
     * Requires Command with Enter, unlike EditItem, which lists Enter without a modifier.
     */
    val OpenRemoteEffectSource = KeyShortcut.anyEnter(KeyboardModifierMatcher.Command)
    val Mutate = KeyShortcut(Key.M, KeyboardModifierMatcher.Command)
    val RevertToBase = KeyShortcut(Key.B, KeyboardModifierMatcher.Command)
}
