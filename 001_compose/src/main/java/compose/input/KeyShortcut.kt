/*
 * Describes keyboard shortcuts and attaches them to Compose elements. KeyboardModifierMatcher
 * compares the held Shift, Ctrl, Alt and Meta keys against an exact set, for both key events and
 * pointer events. KeyShortcut pairs that set with a key, or else matches a typed character. The
 * onKeyShortcut modifiers run an action when any shortcut in a list matches. The platform is read
 * once, so Command means Meta on macOS and Ctrl everywhere else for the life of the process.
 */
package compose.input

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed

/**
 * A missing os.name property is treated as not macOS.
 */
private val isMacOs = System.getProperty("os.name").orEmpty().startsWith("Mac")

/**
 * The exact set of modifier keys that must be held: any other held modifier makes the match fail,
 * so Shift+Ctrl does not match [Shift].
 */
enum class KeyboardModifierMatcher(
    private val shift: Boolean = false,
    private val ctrl: Boolean = false,
    private val alt: Boolean = false,
    private val meta: Boolean = false,
) {
    // All four flags are false, so this matches only when no modifier key at all is held.
    None,
    Shift(shift = true),

    /**
     * The platform's command key: Meta on macOS, Ctrl elsewhere.
     */
    Command(ctrl = !isMacOs, meta = isMacOs),

    /**
     * Shift with the platform's command key.
     */
    CommandShift(shift = true, ctrl = !isMacOs, meta = isMacOs);

    /**
     * The held modifiers as the user reads them before a key's name, for example "Ctrl+".
     */
    val displayPrefix: String
        get() = (if (ctrl) "Ctrl+" else "") + (if (alt) "Alt+" else "") + (if (shift) "Shift+" else "") +
            (if (meta) "Meta+" else "")

    // Each flag must equal its held state in both directions. Off macOS, Command has ctrl = true,
    // so Ctrl+C matches while plain C and Ctrl+Shift+C do not.
    fun matches(shift: Boolean, ctrl: Boolean, alt: Boolean, meta: Boolean) =
        shift == this.shift && ctrl == this.ctrl && alt == this.alt && meta == this.meta

    fun matches(event: KeyEvent) =
        matches(event.isShiftPressed, event.isCtrlPressed, event.isAltPressed, event.isMetaPressed)

    // Lets pointer handlers such as onMousePress apply the same exact-set rule as key shortcuts.
    fun matches(modifiers: PointerKeyboardModifiers) =
        matches(modifiers.isShiftPressed, modifiers.isCtrlPressed, modifiers.isAltPressed, modifiers.isMetaPressed)
}

/**
 * A key pressed with an exact set of modifiers, or a typed character whatever the modifiers that
 * produced it (so '+' matches with or without Shift).
 */
class KeyShortcut private constructor(
    private val key: Key?,
    private val char: Char?,
    private val keyModifier: KeyboardModifierMatcher,
) {
    /**
     * A key shortcut: its char is null, which sends matches and toString down the key branch.
     */
    constructor(key: Key, keyModifier: KeyboardModifierMatcher = KeyboardModifierMatcher.None) :
        this(key, null, keyModifier)

    /**
     * matches compares only the event's UTF-16 code point with the character. The None passed here
     * is never consulted, and toString shows the bare character.
     */
    constructor(char: Char) : this(null, char, KeyboardModifierMatcher.None)

    /**
     * Only key-down events match.
     */
    fun matches(event: KeyEvent): Boolean = (event.type == KeyEventType.KeyDown) &&
        if (char != null) event.utf16CodePoint == char.code else (event.key == key) && keyModifier.matches(event)

    /**
     * The shortcut as the user reads it, for example "Ctrl+X", "Shift+Delete" or "+".
     */
    override fun toString(): String =
        char?.toString() ?: (keyModifier.displayPrefix + java.awt.event.KeyEvent.getKeyText(key!!.nativeKeyCode))

    companion object {
        // Builds one shortcut per key, all with the same modifier set; callers test the list with
        // any, as onKeyShortcut does. An empty key list gives an empty list, which matches
        // nothing.
        fun anyOf(keys: List<Key>, keyModifier: KeyboardModifierMatcher = KeyboardModifierMatcher.None) =
            keys.map { KeyShortcut(it, keyModifier) }

        fun anyEnter(keyModifier: KeyboardModifierMatcher = KeyboardModifierMatcher.None) =
            anyOf(listOf(Key.Enter, Key.NumPadEnter), keyModifier)

        // Groups Delete with Backspace, so either key triggers the same action.
        fun anyDelete(keyModifier: KeyboardModifierMatcher = KeyboardModifierMatcher.None) =
            anyOf(listOf(Key.Delete, Key.Backspace), keyModifier)

        // toString shows this as "Ctrl+X" off macOS and "Meta+X" on it, following Command's flags
        // through displayPrefix. The key part is AWT's text for the native key code.
        val cutToClipboard = KeyShortcut(Key.X, KeyboardModifierMatcher.Command)
        val copyToClipboard = KeyShortcut(Key.C, KeyboardModifierMatcher.Command)
        val pasteFromClipboard = KeyShortcut(Key.V, KeyboardModifierMatcher.Command)
    }
}

/**
 * Runs [action] when [key] is pressed with no modifiers. With [onPreview] the event is seen before
 * the focused element's children get it.
 */
fun Modifier.onKeyShortcut(key: Key, onPreview: Boolean = false, action: () -> Unit) =
    onKeyShortcut(listOf(KeyShortcut(key)), onPreview, action)

/**
 * Wraps a single shortcut and keeps its modifier set, unlike the Key overload, which always uses
 * None.
 */
fun Modifier.onKeyShortcut(keyShortcut: KeyShortcut, onPreview: Boolean = false, action: () -> Unit) =
    onKeyShortcut(listOf(keyShortcut), onPreview, action)

/**
 * Runs [action] when any of [keyShortcuts] matches a key event of the focused element or one of its
 * children; a matched event is consumed.
 */
fun Modifier.onKeyShortcut(
    keyShortcuts: List<KeyShortcut>,
    onPreview: Boolean = false,
    action: () -> Unit
): Modifier {
    // Returning true on a match consumes the event, so Compose stops dispatching it. any stops at
    // the first match, so the action runs once per event even when several shortcuts match. With
    // no match it returns false and the event travels on.
    val onEvent: (KeyEvent) -> Boolean = { event ->
        keyShortcuts.any { it.matches(event) }.also { matched -> if (matched) action() }
    }
    // The preview handler sees the event on its way down, before children such as a text field act
    // on it. The plain handler sees it only after the children have left it unconsumed.
    return if (onPreview) onPreviewKeyEvent(onEvent) else onKeyEvent(onEvent)
}
