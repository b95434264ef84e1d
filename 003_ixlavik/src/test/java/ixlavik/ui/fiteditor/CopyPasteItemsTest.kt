/*
 * Tests the clipboard text of drones, cargo and modules. It checks how amounts and names are
 * parsed, and it round-trips mutated modules and drones through their text. Items are fitted in a
 * FittingEngine, copied with clipboardText and pasted back with the EveData parsers, which must
 * rebuild the same mutated type and values.
 */
package ixlavik.ui.fiteditor

import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleSlotType
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

import ixlavik.fitting.FittingEngine

class CopyPasteItemsTest {

    private val eveData = EveData.load()

    @Test
    fun amountsAndNamesAreParsed() {
        val hobgoblin = eveData.droneTypeOrNull("Hobgoblin I")!!
        // An "Nx " prefix gives the amount; without one the amount is null, and a trailing newline
        // is ignored.
        assertEquals(hobgoblin to 5, eveData.droneGroupFromClipboardText("5x Hobgoblin I"))
        assertEquals(hobgoblin to null, eveData.droneGroupFromClipboardText("Hobgoblin I\n"))
        // A non-numeric amount or an unknown name yields null rather than a partial match.
        assertNull(eveData.droneGroupFromClipboardText("fivex Hobgoblin I"))
        assertNull(eveData.droneGroupFromClipboardText("5x Hobgoblin IX"))
        val (cargoType, cargoAmount) = eveData.cargoItemFromClipboardText("2x Cap Booster 25")!!
        // Cargo parsing returns an EveItemType, so the expected charge type is widened to that
        // type for the comparison.
        assertEquals<EveItemType?>(eveData.chargeTypeOrNull("Cap Booster 25"), cargoType)
        assertEquals(2, cargoAmount)
        // A module pastes from a text with an amount, which is dropped.
        assertEquals(eveData.moduleTypeOrNull("Stasis Webifier II"), eveData.moduleFromClipboardText("3x Stasis Webifier II"))
    }

    @Test
    fun mutatedModuleAndRackGroupsRoundTrip() = runBlocking {
        val web = eveData.moduleTypeOrNull("Stasis Webifier II")!!
        val mutaplasmid = eveData.mutaplasmidOrNull("Unstable Stasis Webifier Mutaplasmid")!!
        val speedFactor = eveData.attributes["speedFactor"]!!
        // Builds a new module type from the base type, the mutaplasmid, its default name and the
        // value of speedFactor.
        val mutatedWeb = web.mutated(eveData, mutaplasmid, eveData.defaultMutatedName(web, mutaplasmid), mapOf(speedFactor to -62.5))
        val fittingEngine = FittingEngine(eveData)
        val (mutated, plain) = fittingEngine.modify {
            val fit = newFit(eveData.shipTypeOrNull("Caracal")!!)
            fitModule(fit, mutatedWeb, 0) to fitModule(fit, web, 1)
        }

        val text = SingleModuleSlot(ModuleSlotType.MEDIUM, 0, mutated).clipboardText()
        val pasted = eveData.moduleFromClipboardText(text)!!
        assertEquals(web, pasted.mutation!!.baseType)
        assertEquals(-62.5, pasted.attributeValue(speedFactor))
        // A group of three slots holding the same module is written once, with its slot count as
        // the amount.
        assertEquals("3x Stasis Webifier II", MultiModuleSlot(ModuleSlotType.MEDIUM, listOf(1, 2, 3), plain).clipboardText())
    }

    @Test
    fun mutatedDroneValuesRoundTripAsShown() = runBlocking {
        val hobgoblin = eveData.droneTypeOrNull("Hobgoblin II")!!
        val mutaplasmid = eveData.mutaplasmidOrNull("Unstable Light Drone Mutaplasmid")!!
        val damageMultiplier = eveData.attributes["damageMultiplier"]!!
        // The largest damage multiplier, 1.92 × 1.15, is 2.2079999999999997 as a double.
        val values = mapOf(damageMultiplier to mutaplasmid.valueRange(damageMultiplier, hobgoblin).endInclusive)
        val mutated = hobgoblin.mutated(eveData, mutaplasmid, eveData.defaultMutatedName(hobgoblin, mutaplasmid), values)
        val fittingEngine = FittingEngine(eveData)
        val fit = fittingEngine.modify { newFit(eveData.shipTypeOrNull("Vexor")!!) }
        val text = fittingEngine.modify { fit.addDroneGroup(mutated, 1) }.clipboardText()
        // The text rounds the value to two decimals, and pasting it back must write the same text
        // again.
        assertTrue("damageMultiplier 2.21," in text, text)
        val pasted = fittingEngine.modify { fit.addDroneGroup(eveData.droneGroupFromClipboardText(text)!!.first, 1) }
        assertEquals(text, pasted.clipboardText())
    }
}
