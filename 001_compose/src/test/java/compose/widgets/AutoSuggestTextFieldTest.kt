/*
 * Drives AutoSuggestTextField in an offscreen ImageComposeScene with synthetic key events. It
 * checks the initial query, arrow-key movement clamped at the ends, choosing with a custom key,
 * and cancelling.
 */
@file:OptIn(InternalComposeUiApi::class)

package compose.widgets

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.use
import compose.input.KeyShortcut
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class AutoSuggestTextFieldTest {

    @Test
    fun `arrow keys move through the suggestions, a choose key picks one and escape cancels`() {
        val tab = KeyShortcut(Key.Tab)
        val queries = mutableListOf<String>()
        var chosen: Pair<String, SuggestionChosenAction>? = null
        var cancelled = false
        ImageComposeScene(width = 300, height = 300) {
            AutoSuggestTextField(
                autoSuggest = { query: String -> queries.add(query); listOf("Alpha", "Beta", "Gamma") },
                onSuggestionChosen = { item, action -> chosen = item to action },
                onEditingCancelled = { cancelled = true },
                chooseSuggestionKeys = listOf(tab),
            )
        }.use { scene ->
            fun press(key: Key) {
                // Both down and up are sent, as from a real keyboard, but only the KeyDown acts,
                // so each call moves or chooses once.
                scene.sendKeyEvent(KeyEvent(key = key, type = KeyEventType.KeyDown))
                scene.sendKeyEvent(KeyEvent(key = key, type = KeyEventType.KeyUp))
                scene.render()
            }
            // Two renders happen before any key; by then autoSuggest has been asked once, for the
            // empty text the field starts with.
            scene.render()
            scene.render()
            assertEquals(listOf(""), queries)
            // Trace from Alpha selected: Up stays at Alpha, Down and Down reach Gamma, the third
            // Down is clamped there, and Up returns to Beta.
            press(Key.DirectionUp)
            press(Key.DirectionDown)
            press(Key.DirectionDown)
            press(Key.DirectionDown)
            press(Key.DirectionUp)
            assertFalse(cancelled)
            press(Key.Tab)
            assertEquals("Beta", chosen?.first)
            // The choose action carries the exact KeyShortcut instance passed in
            // chooseSuggestionKeys.
            assertSame(tab, (chosen?.second as SuggestionChosenAction.KeyPressed).shortcut)
            press(Key.Escape)
            assertTrue(cancelled)
        }
    }
}
