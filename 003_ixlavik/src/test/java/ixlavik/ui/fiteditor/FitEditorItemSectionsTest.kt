/*
 * Tests the fit editor's item sections by composing FitEditor offscreen with an in-memory
 * clipboard and a KeyShortcutsManager, then steering it with keys and pasted text as a user would.
 * Fits come from the shared newFit helper, so each test works on FittingContext's engine and a
 * newly loaded repository. withEditor selects a section with PageDown and then runs the test body,
 * which asserts on the engine's Fit after each key. The tests cover drone limits, the implant and
 * booster carousels, cargo amounts, undo of drone mutations and hostile fit effects, and they
 * check each edit together with its undo.
 */
@file:OptIn(InternalComposeUiApi::class)

package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.use
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import compose.utils.KeyShortcutsManager
import compose.utils.ProvideKeyShortcutsManager

import ixlavik.FittingContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.storage.FitRepository
import ixlavik.storage.newFit
import ixlavik.storage.tempFile

class FitEditorItemSectionsTest {

    /**
     * The same shared data that the editor and newFit use, so item types match those in the fits.
     */
    private val eveData = FittingContext.eveData

    private fun drone(name: String) = eveData.droneTypeOrNull(name)!!

    /**
     * Replaces the system clipboard in the composition: copies write this string and pastes read
     * it, so a test sets it before pressing Ctrl+V.
     */
    private var clipboardText = ""

    private val clipboardManager = object : ClipboardManager {
        override fun getText() = AnnotatedString(clipboardText)
        override fun setText(annotatedString: AnnotatedString) {
            clipboardText = annotatedString.text
        }
    }

    /**
     * Shows the editor of [fit], selects the first row of the section [section] sections after the
     * high slots' and runs [block] on the scene with a function that presses a key (with Ctrl when
     * asked) or types a character.
     */
    private fun withEditor(fit: Fit, section: Int, block: ImageComposeScene.(press: (Key, Boolean, Char) -> Unit) -> Unit) {
        // Shortcuts provided to FitEditor's composition land here; press forwards unhandled keys
        // to it, as the window would.
        val keyShortcutsManager = KeyShortcutsManager()
        ImageComposeScene(width = 800, height = 600) {
            CompositionLocalProvider(LocalClipboardManager provides clipboardManager) {
                ProvideKeyShortcutsManager(keyShortcutsManager) {
                    FitEditor(fit, Modifier.fillMaxSize())
                }
            }
        }.use { scene ->
            scene.render()
            // The click gives the editor focus and selects the first row of the high slots, which
            // is where the PageDown presses start.
            scene.sendPointerEvent(PointerEventType.Press, Offset(200f, 50f))
            scene.sendPointerEvent(PointerEventType.Release, Offset(200f, 50f))
            scene.render()
            val press: (Key, Boolean, Char) -> Unit = { key, isCtrlPressed, char ->
                for (type in listOf(KeyEventType.KeyDown, KeyEventType.KeyUp)) {
                    val event = KeyEvent(key, type, codePoint = char.code, isCtrlPressed = isCtrlPressed)
                    // Keys the editor leaves unhandled go to the window's shortcuts.
                    if (!scene.sendKeyEvent(event)) keyShortcutsManager.onKeyEvent(event)
                }
                scene.render()
            }
            scene.render()
            // Each PageDown moves the selection to the first row of the next section.
            repeat(section) { press(Key.PageDown, false, '\u0000') }
            scene.block(press)
        }
    }

    /**
     * Sets the text of the text field shown, as an input method does, and draws the result.
     */
    private fun ImageComposeScene.type(text: String) {
        fun SemanticsNode.withDescendants(): List<SemanticsNode> = listOf(this) + children.flatMap { it.withDescendants() }
        // Walks every unmerged semantics node; single fails unless exactly one text field is
        // showing.
        semanticsOwners.flatMap { it.unmergedRootSemanticsNode.withDescendants() }
            .single { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        // The two renders let the text change, and whatever it triggers, show before the next key.
        render()
        render()
    }

    @Test
    fun droneGroupsAreSizedToTheLimitsAndActivatedOnlyWithinThem() {
        // Five Hammerheads start active, so part of the bandwidth is already in use when the
        // Berserkers are activated.
        val fit = newFit("Vexor") { setActive(it.addDroneGroup(drone("Hammerhead II"), 5), true) }
        withEditor(fit, section = 4) { press ->
            // The empty row: of 10 pasted Berserkers, 3 take the whole bandwidth.
            press(Key.DirectionDown, false, '\u0000')
            clipboardText = "10x Berserker SW-900"
            press(Key.V, true, 'v')
            // Read through a lambda so that each assert sees the group at index 1 as it is at that
            // moment; index 0 holds the Hammerheads.
            val berserkers = { fit.drones.fitted[1] }
            assertEquals(3, berserkers().size)

            // Activating them would exceed the bandwidth; once the Hammerheads are inactive, they fit.
            press(Key.T, false, 't')
            // T toggles the selected group; here the activation is refused and the group stays
            // inactive.
            assertFalse(berserkers().isActive)
            // Up selects the Hammerheads and T deactivates them; Down and T then activate the
            // Berserkers, now that bandwidth is free.
            press(Key.DirectionUp, false, '\u0000')
            press(Key.T, false, 't')
            press(Key.DirectionDown, false, '\u0000')
            press(Key.T, false, 't')
            assertTrue(berserkers().isActive)

            // A group keeps at least one drone.
            repeat(3) { press(Key.Minus, false, '-') }
            // Three presses from 3 would reach 0, but the size stops at 1.
            assertEquals(1, berserkers().size)
        }
    }

    @Test
    fun emptyDroneRowOffersOnlyDronesThatStillFitWhileHostileDronesGetAll() {
        // 110 of the Vexor's 125 m3 of drone bay are taken: a 25 m3 Berserker no longer fits.
        val fit = newFit("Vexor") { it.addDroneGroup(drone("Hammerhead II"), 11) }
        withEditor(fit, section = 4) { press ->
            fun choose(name: String) {
                // Enter opens the chooser, the name is typed into its text field, and Enter picks
                // the result.
                press(Key.Enter, false, '\u0000')
                type(name)
                press(Key.Enter, false, '\u0000')
            }
            press(Key.DirectionDown, false, '\u0000')
            choose("Berserker")
            // The Berserker is not offered, so Enter adds nothing, and Escape closes the chooser,
            // leaving only the Hammerheads.
            press(Key.Escape, false, '\u0000')
            assertEquals(1, fit.drones.fitted.size)
            // Of the 5 Hobgoblins the bandwidth and active count allow, 3 fit in the room left.
            choose("Hobgoblin II")
            assertEquals(3, fit.drones.fitted[1].size)

            // The hostile drones' row follows the hostile fits' empty row.
            repeat(5) { press(Key.PageDown, false, '\u0000') }
            press(Key.DirectionDown, false, '\u0000')
            choose("Berserker")
            // Hostile drones go into the fit's auxiliaryFit, and with no room check there the
            // Berserker is added.
            assertEquals(drone("Berserker SW-900"), fit.auxiliaryFit.value!!.drones.fitted.single().type)
        }
    }

    @Test
    fun implantAndBoosterReplacementsKeepOrResetTheEnabledState() {
        val fit = newFit("Caracal") {
            setEnabled(fitImplant(it, eveData.implantTypeOrNull("Ocular Filter - Basic")!!), false)
            setEnabled(fitBooster(it, eveData.boosterTypeOrNull("Standard Blue Pill Booster")!!), false)
        }
        withEditor(fit, section = 4) { press ->
            /**
             * The carousel keeps the item disabled, a paste of an item of another slot does
             * nothing, and a paste of one of the same slot fits it enabled.
             */
            fun check(item: () -> Pair<String, Boolean>, otherSlotItem: String, sameSlotItem: String) {
                // Right moves the selected item to its next variation.
                press(Key.DirectionRight, false, '\u0000')
                val (nextVariation, enabled) = item()
                assertFalse(enabled)
                clipboardText = otherSlotItem
                press(Key.V, true, 'v')
                // The paste from the other slot leaves the same item in place and keeps it
                // disabled.
                assertEquals(nextVariation to false, item())
                clipboardText = sameSlotItem
                press(Key.V, true, 'v')
                assertEquals(sameSlotItem to true, item())
            }
            // Each is the only one fitted: a paste into another slot would add one.
            check({ fit.implants.fitted.value.single().let { it.type.name to it.enabled.value } },
                "High-grade Slave Beta", "Ocular Filter - Elite")
            press(Key.PageDown, false, '\u0000')
            check({ fit.boosters.fitted.value.single().let { it.type.name to it.enabled.value } },
                "Standard Exile Booster", "Strong Blue Pill Booster")
        }
    }

    @Test
    fun cargoAmountsChangeAndAreUndone() {
        val fit = newFit("Caracal")
        withEditor(fit, section = 6) { press ->
            clipboardText = "3x Cap Booster 25"
            // Pasting into the selected cargo row adds 3 Cap Boosters.
            press(Key.V, true, 'v')
            val amount = { fit.cargohold.contents.single().amount }
            assertEquals(3, amount())
            press(Key.Plus, false, '+')
            // At 0.75 m3 each, 4 boosters use 3.0 of the cargo capacity.
            assertEquals(4 * 0.75, fit.cargohold.capacity.used.value)
            // Four presses from 4 would reach 0, but the amount stops at 1 after the third.
            repeat(4) { press(Key.Minus, false, '-') }
            assertEquals(1, amount())
            press(Key.Z, true, 'z')
            // Undo goes back one step, from 1 to 2, so the fourth press, which changed nothing,
            // added no undo step.
            assertEquals(2, amount())
        }
    }

    @Test
    fun droneMutationIsUndoneAsOneEdit() = runBlocking {
        val warrior = drone("Warrior II")
        val fit = newFit("Vexor") { it.addDroneGroup(warrior, 2) }
        // Only replaceDroneAction matters here: it replaces group 0 with two drones of the given
        // type.
        val actions = DroneSlotActions(
            fit = { _, _, _ -> },
            replaceDroneAction = { replaceDroneGroupAction(fit, 0, it, 2, true) },
            clear = {},
            toggleActive = {},
            addAmount = {},
        )
        // What the mutation dialog does: choose a mutaplasmid, then set a value.
        val mutaplasmid = eveData.mutaplasmidOrNull("Unstable Light Drone Mutaplasmid")!!
        val mutated = warrior.mutated(eveData, mutaplasmid, eveData.defaultMutatedName(warrior, mutaplasmid), emptyMap())
        // This replaces the plain Warriors with the mutated type; it is the dialog's first edit,
        // so there is no previous action.
        val replacement = replaceDroneMutation(mutated, actions, previousAction = null)
        val damageMultiplier = eveData.attributes["damageMultiplier"]!!
        // Sets damageMultiplier to 2.0 on the type now fitted in group 0.
        saveDroneMutation(fit, fit.drones.fitted[0].type, arrayOf(damageMultiplier to 2.0))
        val values = fit.drones.fitted[0].type.mutation!!.mutatedAttributesAndValues().toTypedArray()
        // Joins the replacement and the saved values, so revert and perform undo and redo both as
        // one edit.
        val undoAction = DroneMutationUndoAction(values, fit, replacement, 0, previousMutatedAttributeValues = null)

        undoAction.revert()
        // Revert restores the plain Warriors and the group's size of 2.
        assertEquals(warrior, fit.drones.fitted.single().type)
        assertEquals(2, fit.drones.fitted.single().size)
        undoAction.perform()
        assertEquals(2.0, fit.drones.fitted.single().type.attributeValue(damageMultiplier))
    }

    @Test
    fun hostileFitWebLowersTheSpeedUntilDisabled() {
        val file = tempFile()
        // The shared engine gets a repository on this file, so both fits and their effects are
        // saved to it.
        val (target, hostile) = runBlocking {
            FittingContext.fitRepository = FitRepository.load(file, FittingContext.fittingEngine)
            val fits = listOf("Caracal", "Vexor").map { shipName ->
                with(FittingContext.fitRepository) { engineFitOf(newFit(eveData.shipTypeOrNull(shipName)!!, null, null)) }
            }
            // modifyAndSave fits the web on the Vexor and writes that change to the repository.
            FittingContext.modifyAndSave(fits[1]) { fitModule(fits[1], eveData.moduleTypeOrNull("Stasis Webifier II")!!, 0) }
            fits
        }
        val speed = { target.propulsion.baseMaxVelocity.value }
        val velocity = speed()
        runBlocking {
            // Adds the Vexor as the Caracal's first hostile effect, enabled; the Caracal had no
            // hostile effect before.
            RemoteEffectReplacement(target, HostileEffectFitActions, 0, null, RemoteEffectInfo(hostile, enabled = true)).perform()
        }
        // With the web applied, the Caracal keeps 40% of its base max velocity.
        assertEquals(velocity * 0.4, speed(), 1e-9)
        // The effect is saved with the fit.
        val loaded = runBlocking { FitRepository.load(file, FittingEngine(eveData)) }
        assertEquals(velocity * 0.4, loaded.engineFitOf(loaded.fitHandles.first()).propulsion.baseMaxVelocity.value, 1e-9)

        // The hostile fit's row is the first of the hostile effects section.
        withEditor(target, section = 8) { press ->
            press(Key.T, false, 't')
            assertEquals(velocity, speed(), 1e-9)
            press(Key.Z, true, 'z')
            assertEquals(velocity * 0.4, speed(), 1e-9)
        }
    }
}
