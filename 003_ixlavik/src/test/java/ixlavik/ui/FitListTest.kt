/*
 * Drives FitList in an offscreen ImageComposeScene with two TestFitHandles and with objects that
 * record each open, copy, rename and delete call as text, so the test can check which key or click
 * reached which callback. The callbacks only record and never change the list. After the delete,
 * both rows therefore remain, and the first row is still Brawler.
 */
@file:OptIn(InternalComposeUiApi::class)

package ixlavik.ui

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.use
import kotlin.test.Test
import kotlin.test.assertEquals

import ixlavik.storage.FitHandle
import ixlavik.storage.TestFitHandle

class FitListTest {

    @Test
    fun keysAndDoubleClicksActOnTheSelectedFit() {
        val fits = listOf(TestFitHandle("Brawler"), TestFitHandle("Kiter"))
        val actions = mutableListOf<String>()
        val fitOpener = object : FitOpener {
            override val canOpenFitsInCurrentWindow = true
            override fun openFitInCurrentWindow(newFitHandle: FitHandle) { actions += "open ${newFitHandle.name}" }
            override fun openFitInSecondaryWindow(newFitHandle: FitHandle) { actions += "window ${newFitHandle.name}" }
        }
        val fitCopier = object : FitCopier {
            override fun copy(fitHandle: FitHandle) { actions += "copy ${fitHandle.name}" }
        }
        ImageComposeScene(width = 300, height = 300) {
            FitList(
                fitHandles = fits,
                fitOpener = fitOpener,
                fitCopier = fitCopier,
                onRenameFit = { fitHandle, name -> actions += "rename ${fitHandle.name} to $name" },
                onDeleteFits = { fitHandles -> actions += "delete ${fitHandles.joinToString { it.name }}" },
                onNewFit = { },
            )
        }.use { scene ->
            var time = 0L
            // Presses within one call are 50 ms apart, so two of them count as a double click; the
            // 1000 ms added afterwards keeps the next call from joining it.
            fun click(y: Float, clickCount: Int = 1, keyboardModifiers: PointerKeyboardModifiers = PointerKeyboardModifiers()) {
                repeat(clickCount) {
                    time += 50
                    scene.sendPointerEvent(PointerEventType.Press, Offset(40f, y), timeMillis = time, keyboardModifiers = keyboardModifiers)
                    scene.sendPointerEvent(PointerEventType.Release, Offset(40f, y), timeMillis = time + 10, keyboardModifiers = keyboardModifiers)
                }
                time += 1000
                scene.render()
            }
            // The two renders after each key let the list's response, such as moving the selection
            // or opening a field, settle before the next key.
            fun press(key: Key, isCtrlPressed: Boolean = false) {
                scene.sendKeyEvent(KeyEvent(key = key, type = KeyEventType.KeyDown, isCtrlPressed = isCtrlPressed))
                scene.sendKeyEvent(KeyEvent(key = key, type = KeyEventType.KeyUp, isCtrlPressed = isCtrlPressed))
                scene.render()
                scene.render()
            }
            scene.render()
            val firstRowY = 76f
            click(firstRowY)
            // Enter on the clicked row opens Brawler; Down then moves the selection to Kiter,
            // which Ctrl+D copies and Delete deletes.
            press(Key.Enter)
            press(Key.DirectionDown)
            press(Key.D, isCtrlPressed = true)
            press(Key.Delete)
            // F2 opens the rename field, and Enter commits it unchanged, which gives "rename Kiter
            // to Kiter".
            press(Key.F2)
            press(Key.Enter)
            click(firstRowY, clickCount = 2)
            // A plain double click opens the row in the current window, and a Ctrl double click
            // opens it in a secondary window.
            click(firstRowY, clickCount = 2, keyboardModifiers = PointerKeyboardModifiers(isCtrlPressed = true))
            // Cancelling the new fit's ship type gives the keys back to the list.
            scene.sendPointerEvent(PointerEventType.Press, Offset(260f, 32f))
            scene.sendPointerEvent(PointerEventType.Release, Offset(260f, 32f))
            scene.render()
            press(Key.Escape)
            // With the keys back in the list, Enter opens the selected first row once more, which
            // is the last entry expected.
            press(Key.Enter)
            assertEquals(
                listOf("open Brawler", "copy Kiter", "delete Kiter", "rename Kiter to Kiter", "open Brawler", "window Brawler", "open Brawler"),
                actions
            )
        }
    }
}
