/*
 * Drives the fit editor through an offscreen Compose scene and through its undo queue directly.
 * The tests check that module, tactical mode and rack-group edits are applied, undone and redone,
 * and that the temp fitting scope follows the edited fit. withEditor composes the editor under a
 * KeyShortcutsManager and clicks a row to select it. It then hands each test a press function that
 * sends key down, falls back to the shortcuts manager, sends key up and renders. Fits are changed
 * through FittingContext.fittingEngine.modify inside runBlocking, so each edit is complete before
 * the next assertion reads the fit's slot flows.
 */
@file:OptIn(InternalComposeUiApi::class)

package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

import compose.utils.KeyShortcutsManager
import compose.utils.ProvideKeyShortcutsManager

import eve.data.ModuleSlotType
import eve.data.TacticalModeType

import ixlavik.FittingContext
import ixlavik.TempFittingScope
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.storage.newFit

class FitEditorTest {

    /**
     * The shared game data that every test here looks module, charge and tactical mode types up
     * in.
     */
    private val eveData = FittingContext.eveData

    /**
     * Shows the editor of [fit], selects the row at [rowY] and runs [block] with a function that
     * presses a key the way a window passes it on.
     */
    private fun withEditor(fit: Fit, rowY: Float, block: (press: (Key, Boolean, Boolean) -> Unit) -> Unit) {
        // One manager is both provided to the composition and called by press, so keys the editor
        // leaves unhandled reach the shortcuts the editor registered there.
        val keyShortcutsManager = KeyShortcutsManager()
        ImageComposeScene(width = 800, height = 600) {
            ProvideKeyShortcutsManager(keyShortcutsManager) {
                FitEditor(fit, Modifier.fillMaxSize())
            }
        }.use { scene ->
            scene.render()
            // A press and release at x = 200 on the row's y coordinate is a click that selects
            // that row, so the keys that follow act on it.
            scene.sendPointerEvent(PointerEventType.Press, Offset(200f, rowY))
            scene.sendPointerEvent(PointerEventType.Release, Offset(200f, rowY))
            // The scene is rendered after the click, before any key is sent.
            scene.render()
            scene.render()
            block { key, isCtrlPressed, isShiftPressed ->
                val keyDown = KeyEvent(key, KeyEventType.KeyDown, isCtrlPressed = isCtrlPressed, isShiftPressed = isShiftPressed)
                // Keys the editor leaves unhandled go to the window's shortcuts.
                if (!scene.sendKeyEvent(keyDown)) keyShortcutsManager.onKeyEvent(keyDown)
                // The key-up goes to the scene alone, whether or not the key-down was handled; the
                // render after it draws the result before block's next assertion.
                scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyUp, isCtrlPressed = isCtrlPressed, isShiftPressed = isShiftPressed))
                scene.render()
            }
        }
    }

    @Test
    fun moduleEditsAreUndoneAndRedone() {
        val fit = newFit("Caracal") { fitModule(it, eveData.moduleTypeOrNull("Light Missile Launcher I")!!, 0) }
        // Read anew on every call, so each assertion sees whatever module is in the first high
        // slot now, or null once it is removed.
        val module = { fit.modules.allSlotFlows(ModuleSlotType.HIGH)[0].value }
        // The rows are the column headers, the high slots' title and the launcher's row.
        withEditor(fit, rowY = 50f) { press ->
            press(Key.T, false, false)
            // Pressing T moved the launcher from ACTIVE to ONLINE; Ctrl+Z then undoes that and
            // Ctrl+Shift+Z redoes it.
            assertEquals(Module.State.ONLINE, module()!!.state)
            press(Key.Z, true, false)
            assertEquals(Module.State.ACTIVE, module()!!.state)
            press(Key.Z, true, true)
            assertEquals(Module.State.ONLINE, module()!!.state)

            // The next variation keeps the state.
            press(Key.DirectionRight, false, false)
            assertEquals("Light Missile Launcher II", module()!!.type.name)
            assertEquals(Module.State.ONLINE, module()!!.state)

            press(Key.Delete, false, false)
            assertNull(module())
            press(Key.Z, true, false)
            press(Key.Z, true, false)
            assertEquals("Light Missile Launcher I", module()!!.type.name)

            // A new edit drops the undone ones, so there is nothing left to redo.
            press(Key.T, false, false)
            press(Key.Z, true, true)
            // After those undos the launcher was ONLINE, so T made it ACTIVE, and the redo press
            // changes nothing: type I, state ACTIVE.
            assertEquals("Light Missile Launcher I", module()!!.type.name)
            assertEquals(Module.State.ACTIVE, module()!!.state)
        }
    }

    @Test
    fun tacticalModeChangesByShortcut() {
        val fit = newFit("Jackdaw") {
            // The Jackdaw starts in defense mode, so both the switch and its undo can be seen.
            setTacticalMode(it, eveData.tacticalModeTypes(it.ship.type)[TacticalModeType.Kind.DEFENSE])
        }
        withEditor(fit, rowY = 50f) { press ->
            press(Key.Two, false, true)
            // Shift+2 picked sharpshooter mode, and a single Ctrl+Z returns the fit to defense.
            assertEquals(TacticalModeType.Kind.SHARPSHOOTER, fit.tacticalMode!!.type.kind)
            press(Key.Z, true, false)
            assertEquals(TacticalModeType.Kind.DEFENSE, fit.tacticalMode!!.type.kind)
        }
    }

    @Test
    fun rackSlotsAreGroupedAndUngrouped() {
        val launcher = eveData.moduleTypeOrNull("Light Missile Launcher I")!!
        // Launchers go into high slots 0 and 1 only, so slots 2 to 4 start empty.
        val fit = newFit("Caracal") { fit -> (0..1).forEach { fitModule(fit, launcher, it) } }
        // The first five high slot values; the group count below shows that the Caracal has
        // exactly five.
        val modules = { fit.modules.allSlotFlows(ModuleSlotType.HIGH).take(5).map { it.value } }
        val rack = RackSlotGroups(fit, ModuleSlotType.HIGH)
        // Null whenever the first slot group is not a MultiModuleSlot, which is how the assertions
        // tell that no group is shown.
        val groupSlots = { (rack.slotGroups(modules()).first() as? MultiModuleSlot)?.slotIndices }
        // With Dispatchers.Unconfined, any coroutine the queue launches starts at once in the
        // calling thread, which the assertions right after each call rely on.
        val undoRedoQueue = FitEditorUndoRedoQueue(CoroutineScope(Dispatchers.Unconfined))

        undoRedoQueue.performAndAppend(rack.assembleGroupAction(MultiModuleSlot(ModuleSlotType.HIGH, listOf(0, 1), modules()[0])))
        val group = rack.slotGroups(modules()).first() as MultiModuleSlot
        // The group's row stands for both slots, followed by the three empty ones.
        assertEquals(listOf(0, 1), group.slotIndices)
        assertEquals(4, rack.slotGroups(modules()).size)

        // Adding slot 3 to the group fits a copy of the group's launcher there, as the type check
        // shows; undoing it empties slot 3 again.
        undoRedoQueue.performAndAppend(rack.addSlotAction(group, 3))
        assertEquals(listOf(0, 1, 3), groupSlots())
        assertEquals(launcher, modules()[3]!!.type)
        undoRedoQueue.undo()
        assertEquals(listOf(0, 1), groupSlots())
        assertNull(modules()[3])

        // Disbanding keeps the modules but removes the group; undoing it restores the grouping of
        // slots 0 and 1.
        undoRedoQueue.performAndAppend(rack.disbandGroupAction(group))
        assertNull(groupSlots())
        undoRedoQueue.undo()
        assertEquals(listOf(0, 1), groupSlots())

        // A group shows only while its slots hold identical modules.
        runBlocking { FittingContext.fittingEngine.modify { fitModule(fit, eveData.moduleTypeOrNull("Light Missile Launcher II")!!, 1) } }
        assertNull(groupSlots())

        // "Group" joins only the modules identical in type, charge and state.
        runBlocking {
            // Slot 2 gets a plain launcher, slot 3 the same launcher with a charge and slot 4 one
            // set ONLINE. Since slot 1 now holds a II, only slot 2 matches slot 0 in type, charge
            // and state.
            FittingContext.fittingEngine.modify {
                fitModule(fit, launcher, 2)
                setCharge(fitModule(fit, launcher, 3), eveData.chargeTypeOrNull("Caldari Navy Scourge Light Missile")!!)
                setState(fitModule(fit, launcher, 4), Module.State.ONLINE)
            }
        }
        // With no group left, the first slot group is slot 0 alone. Its context menu offers
        // exactly one action, and running it groups slots 0 and 2.
        rackSlotGroupContextActions(rack.slotGroups(modules()).first(), modules(), rack, undoRedoQueue).single().action()
        assertEquals(listOf(0, 2), groupSlots())
    }

    @Test
    fun tempFitFollowsTheEditedFitsRigs() {
        val (shieldRig, armorRig) = listOf("Medium Core Defense Field Extender I", "Medium Trimark Armor Pump I")
            .map { eveData.moduleTypeOrNull(it)!! }
        val fit = newFit("Caracal") { fitModule(it, shieldRig, 0) }
        // The provider is given the edited fit and a temp fitting scope created for the same ship
        // type.
        val provider = TempFittingScopeProvider(fit, runBlocking { TempFittingScope.create(fit.ship.type) })
        val tempRigs = { provider.getTempFittingScope().tempFit.modules.allSlotFlows(ModuleSlotType.RIG).map { it.value } }

        // The composition does nothing but call markIfNeedsUpdating, so each render below is one
        // pass in which the provider can notice changes to the fit.
        ImageComposeScene(width = 10, height = 10) { provider.markIfNeedsUpdating() }.use { scene ->
            scene.render()
            // The Caracal's three rig slots, mirrored from the fit after the first render.
            assertEquals(listOf(shieldRig, null, null), tempRigs().map { it?.type })
            runBlocking {
                FittingContext.fittingEngine.modify {
                    removeModule(fit, ModuleSlotType.RIG, 0)
                    // The armor rig goes in disabled, so the check after the render covers the
                    // enabled flag as well as the type.
                    setEnabled(fitModule(fit, armorRig, 2), false)
                }
            }
            // The temp fit is brought up to date once the editor has seen the change.
            scene.render()
            assertEquals(listOf(null, null, armorRig), tempRigs().map { it?.type })
            assertFalse(tempRigs()[2]!!.enabled.value)
        }
    }
}
