/*
 * Checks, in an offscreen scene, that SimpleGrid selects the pressed row unless a cell's
 * onMousePress consumes the press. It also checks that a Command double press on a cell is
 * recognised.
 */
package compose.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.unit.dp
import androidx.compose.ui.use
import compose.input.ClickCount
import compose.input.KeyboardModifierMatcher
import compose.input.onMousePress
import kotlin.test.Test
import kotlin.test.assertEquals

class SimpleGridTest {

    @Test
    fun `a press selects its row unless a cell consumes it, and a double press with Command is told apart`() {
        val model = singleItemSelectionModel()
        var toggles = 0
        var commandDoublePresses = 0
        ImageComposeScene(width = 200, height = 100) {
            SimpleGrid(columnWidths = listOf(100.dp, 100.dp), rowSelectionModel = model) {
                for (rowIndex in 0..2) {
                    row(rowIndex) {
                        cell(0) { Box(Modifier.height(20.dp)) }
                        cell(1) {
                            // The first handler consumes a plain single press; the second waits
                            // for a second quick press with Command held and consumes nothing.
                            Box(Modifier.fillMaxSize()
                                .onMousePress(consumeEvent = true) { toggles++ }
                                .onMousePress(clickCount = ClickCount.DOUBLE, keyboardModifier = KeyboardModifierMatcher.Command) { commandDoublePresses++ })
                        }
                    }
                }
            }
        }.use { scene ->
            var time = 0L
            fun click(x: Float, y: Float, ctrl: Boolean = false) {
                val modifiers = PointerKeyboardModifiers(isCtrlPressed = ctrl)
                // Each click starts 100 ms after the previous one, with the release 10 ms after
                // the press. Consecutive clicks on the same cell are therefore quick whenever the
                // double-tap timeout is at least 100 ms.
                time += 100
                scene.sendPointerEvent(PointerEventType.Press, Offset(x, y), timeMillis = time, keyboardModifiers = modifiers)
                scene.sendPointerEvent(PointerEventType.Release, Offset(x, y), timeMillis = time + 10, keyboardModifiers = modifiers)
                scene.render()
            }
            scene.render()
            // This press is in the first column, which has no press handler, so it reaches the
            // grid and selects row 2.
            click(10f, 50f)
            assertEquals(2, model.selectedIndex)
            // This press lands on the consuming handler of row 0's second cell: toggles becomes 1
            // and the grid keeps row 2.
            click(150f, 10f)
            assertEquals(2, model.selectedIndex)
            assertEquals(1, toggles)

            // ctrl = true stands for Command only off macOS, where Command maps to Ctrl. This
            // first Ctrl press starts a run of one on row 1's cell, so the double handler stays
            // silent.
            click(150f, 30f, ctrl = true)
            assertEquals(0, commandDoublePresses)
            // The second press, 100 ms later on the same cell, brings the count to 2 with Command
            // held, so the handler fires once; the selection is expected to stay at row 2.
            click(150f, 30f, ctrl = true)
            assertEquals(1, commandDoublePresses)
            assertEquals(2, model.selectedIndex)
        }
    }
}
