/*
 * Unit tests of KeyShortcut matching and of KeyShortcutsManager, built from synthetic key events.
 */
@file:OptIn(InternalComposeUiApi::class)

package compose.input

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import compose.utils.KeyShortcutsManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class KeyShortcutTest {

    /**
     * Builds a key-down event in which only Shift and Ctrl can be set; char supplies the typed
     * code point that character shortcuts compare.
     */
    private fun press(key: Key, shift: Boolean = false, ctrl: Boolean = false, char: Char? = null) =
        KeyEvent(key = key, type = KeyEventType.KeyDown, codePoint = char?.code ?: 0, isShiftPressed = shift, isCtrlPressed = ctrl)

    @Test
    fun `shortcuts match their key with exactly their modifiers`() {
        val tab = KeyShortcut(Key.Tab)
        assertTrue(tab.matches(press(Key.Tab)))
        assertFalse(tab.matches(press(Key.Tab, shift = true)))
        // A key-up of the right key with no modifiers still fails, because only key-down events
        // match.
        assertFalse(tab.matches(KeyEvent(key = Key.Tab, type = KeyEventType.KeyUp)))
        assertTrue(KeyShortcut(Key.Tab, KeyboardModifierMatcher.Shift).matches(press(Key.Tab, shift = true)))
        assertFalse(KeyShortcut(Key.Tab, KeyboardModifierMatcher.Shift).matches(press(Key.Tab, shift = true, ctrl = true)))
        // Command is Ctrl on the Linux test machines
        assertTrue(KeyShortcut.copyToClipboard.matches(press(Key.C, ctrl = true)))
        assertFalse(KeyShortcut.copyToClipboard.matches(press(Key.C)))
    }

    @Test
    fun `anyOf, anyEnter and anyDelete match each of their keys, and a character matches however typed`() {
        val modes = KeyShortcut.anyOf(listOf(Key.One, Key.NumPad1), KeyboardModifierMatcher.Shift)
        assertTrue(modes.any { it.matches(press(Key.NumPad1, shift = true)) })
        // Key.One is in the list, but Shift is required and not held.
        assertFalse(modes.any { it.matches(press(Key.One)) })
        assertTrue(KeyShortcut.anyEnter().any { it.matches(press(Key.NumPadEnter)) })
        assertTrue(KeyShortcut.anyEnter(KeyboardModifierMatcher.Command).any { it.matches(press(Key.Enter, ctrl = true)) })
        assertTrue(listOf(Key.Delete, Key.Backspace).all { key -> KeyShortcut.anyDelete().any { it.matches(press(key)) } })

        val plus = KeyShortcut('+')
        // Shift+= producing '+' matches, because a character shortcut looks at neither the key nor
        // the modifiers.
        assertTrue(plus.matches(press(Key.Equals, shift = true, char = '+')))
        assertTrue(plus.matches(press(Key.NumPadAdd, char = '+')))
        // The same key producing '=' does not match, since only the typed character is compared.
        assertFalse(plus.matches(press(Key.Equals, char = '=')))
    }

    @Test
    fun `the manager runs the latest registered matching shortcut until it is unregistered`() {
        val calls = mutableListOf<String>()
        val outer = { calls.add("outer"); Unit }
        val inner = { calls.add("inner"); Unit }
        val escape = KeyShortcut(Key.Escape)
        val manager = KeyShortcutsManager()
        manager.register(escape, outer)
        manager.register(escape, inner)
        // onKeyEvent reports true when a handler ran. The expected call list shows that only the
        // latest registration, inner, runs.
        assertTrue(manager.onKeyEvent(press(Key.Escape)))
        manager.unregister(escape, inner)
        // Once inner is removed, the same key reaches outer.
        assertTrue(manager.onKeyEvent(press(Key.Escape)))
        // Enter has no registration, so it is reported as unhandled and nothing is recorded.
        assertFalse(manager.onKeyEvent(press(Key.Enter)))
        assertEquals(listOf("inner", "outer"), calls)
    }
}
