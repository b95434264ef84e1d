/*
 * Renders the fit statistics panels offscreen and reads their texts and colors through the
 * semantics tree. It checks the shown values for a bare Caracal and after edits, including a
 * hostile fit's effect. withStats composes the five panels in a column under the app theme. texts
 * renders at a given time and returns every text node in tree order, and the assertions index into
 * that list by position or by caption. Edits go through FittingContext.fittingEngine inside
 * runBlocking, and the next texts call renders again so the panels show them. The highlight test
 * samples pixels from images rendered at chosen frame times.
 */
@file:OptIn(InternalComposeUiApi::class)

package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Surface
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.compose.ui.use
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.Bitmap
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

import ixlavik.FittingContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.ui.IxlavikTheme

class FitStatsTest {

    private val eveData = FittingContext.eveData

    /**
     * Runs block on the shared engine and waits, so an edit is complete before the next render
     * reads the fit.
     */
    private fun <T> edit(block: FittingEngine.ModificationScope.() -> T): T = runBlocking { FittingContext.fittingEngine.modify(block) }

    /**
     * Fits a module by name; the !! fails the test if the name is unknown.
     */
    private fun FittingEngine.ModificationScope.fit(fit: Fit, moduleName: String, slotIndex: Int) =
        fitModule(fit, eveData.moduleTypeOrNull(moduleName)!!, slotIndex)

    /**
     * Shows the statistics panels of [fit] as a window's statistics column does.
     */
    private fun withStats(fit: Fit, block: (ImageComposeScene) -> Unit) = ImageComposeScene(width = 440, height = 500) {
        IxlavikTheme {
            Surface {
                Column(Modifier.padding(8.dp)) {
                    FittingResourceStats(fit)
                    FirepowerStats(fit)
                    DefenseStats(fit)
                    TargetingStats(fit)
                    MiscStats(fit)
                }
            }
        }
    }.use(block)

    /**
     * Walks every semantics owner's unmerged tree depth-first, parent before children, keeping
     * only the nodes that carry text, so the order follows the layout tree.
     */
    private fun ImageComposeScene.textNodes(): List<SemanticsNode> {
        fun SemanticsNode.withDescendants(): List<SemanticsNode> = listOf(this) + children.flatMap { it.withDescendants() }
        return semanticsOwners.flatMap { it.unmergedRootSemanticsNode.withDescendants() }
            .filter { it.config.getOrNull(SemanticsProperties.Text) != null }
    }

    /**
     * A node may hold several text parts; they are joined with ", ", the default separator.
     */
    private val SemanticsNode.text get() = config[SemanticsProperties.Text].joinToString { it.text }

    /**
     * The texts the panels show, in order, after drawing them at [nanoTime].
     */
    private fun ImageComposeScene.texts(nanoTime: Long = 0): List<String> {
        // Rendering first makes the semantics reflect any edit made since the last frame.
        render(nanoTime)
        return textNodes().map { it.text }
    }

    private fun ImageComposeScene.textColor(text: String): Color {
        val layoutResults = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the node's layout result, whose input
        // style holds the color the text is drawn in; single fails unless exactly one result was
        // added.
        textNodes().first { it.text == text }.config[SemanticsActions.GetTextLayoutResult].action!!(layoutResults)
        return layoutResults.single().layoutInput.style.color
    }

    /** The value shown right after [caption]. */
    private fun List<String>.after(caption: String) = this[indexOf(caption) + 1]

    @Test
    fun panelsShowTheFitAndFollowItsEdits() {
        val fit = edit { newFit(eveData.shipTypeOrNull("Caracal")!!) }
        withStats(fit) { scene ->
            assertEquals(
                "CPU, 0.0%, 487.5 tf left, Power, 0.0%, 812.5 MW left, " +
                    "Weapons, 0.0 dps, Drones, 0.0 dps, Combined, 0.0 dps, " +
                    "Effective, 8.3k HP, Raw, 5,750.0 HP, Repaired, 9.7 HP/s, " +
                    "Shield, 0.0%, 20.0%, 40.0%, 50.0%, 3.6k HP, Armor, 50.0%, 45.0%, 25.0%, 10.0%, 2.4k HP, " +
                    "Structure, 33.0%, 33.0%, 33.0%, 33.0%, 2.2k HP, " +
                    "Targeting Range, 78.1 km, Gravi. Sensors, 16.0 points, Scan Resolution, 262 mm, " +
                    "Signature, 135 m, Capacitor, Stable at 100%, Drone Control, 45 km",
                scene.texts().joinToString()
            )
            // With nothing fitted, the power remainder is not drawn in the error color.
            assertNotEquals(IxlavikTheme.colors.base().errorContent, scene.textColor("812.5 MW left"))

            val enemy = edit { newFit(eveData.shipTypeOrNull("Caracal")!!) }
            edit {
                fit(fit, "Light Missile Launcher II", 0).also { setCharge(it, eveData.chargeTypeOrNull("Scourge Light Missile")!!) }
                fit(fit, "1600mm Steel Plates II", 0)
                fit(fit, "1600mm Steel Plates II", 1)
                fit(fit, "Medium Armor Repairer II", 2)
                fit(enemy, "Multispectral ECM I", 0)
                fit.addHostileEffect(enemy)
            }
            // Texts are read again after the edits. Indices 4 and 5 are the power percent and its
            // remainder, after CPU, its percent, its remainder and Power.
            val texts = scene.texts()
            // 1143 MW needed of 812.5 MW
            assertEquals(listOf("140.7%", "-330.5 MW left"), texts.subList(4, 6))
            assertEquals(IxlavikTheme.colors.base().errorContent, scene.textColor("-330.5 MW left"))
            // after reads the entry following the first match of the caption; for a missing
            // caption indexOf gives -1, so it would return the first text.
            assertEquals(listOf("9.3 dps", "9.3 dps"), listOf(texts.after("Weapons"), texts.after("Combined")))
            assertEquals(listOf("23.8k HP", "16,250.0 HP"), listOf(texts.after("Effective"), texts.after("Raw")))
            // The armor row is its caption, four resistances and then the HP, so the HP is five
            // places after the caption.
            assertEquals("18.0k HP", texts[texts.indexOf("Armor") + 5])
            // The armor repairer alone: the shield's regen is left out of the sum once only armor is repaired.
            assertEquals("28.1 HP/s", texts.after("Repaired"))
            assertEquals("16.0 points (15%)", texts.after("Gravi. Sensors"))
        }
    }

    @Test
    fun capacitorTellsItsLowestLevelOrHowLongItLasts() {
        val fit = edit { newFit(eveData.shipTypeOrNull("Caracal")!!) }
        withStats(fit) { scene ->
            val afterburner = edit { fit(fit, "10MN Afterburner II", 0) }
            // texts renders before reading, so the afterburner fitted just above is already
            // counted.
            assertEquals("Stable at 92%", scene.texts().after("Capacitor"))
            edit {
                // The afterburner was fitted in slot 0, so removing that slot of its slot type
                // takes it off before the microwarpdrive goes in.
                removeModule(fit, afterburner.type.slotType, 0)
                fit(fit, "50MN Microwarpdrive II", 0)
            }
            assertEquals("Lasts 3m 30s", scene.texts().after("Capacitor"))
        }
    }

    @Test
    fun changedRemainderIsHighlightedBriefly() {
        val fit = edit { newFit(eveData.shipTypeOrNull("Caracal")!!) }
        withStats(fit) { scene ->
            fun colorLeftOfText(text: String, nanoTime: Long): Int {
                scene.texts(nanoTime)
                val bounds = scene.textNodes().first { it.text == text }.boundsInRoot
                val bitmap = Bitmap.makeFromImage(scene.render(nanoTime))
                return bitmap.getColor(bounds.left.toInt() - 2, bounds.center.y.toInt())
            }
            val background = colorLeftOfText("487.5 tf left", 0)
            // The launcher uses 24 tf, changing the CPU remainder from 487.5 to 463.5 tf left.
            edit { fit(fit, "Light Missile Launcher II", 0) }
            // At 0.1 s the pixel beside the new remainder differs from the background; by 2 s it
            // matches again, so the highlight has faded out.
            assertNotEquals(background, colorLeftOfText("463.5 tf left", 100_000_000))
            assertEquals(background, colorLeftOfText("463.5 tf left", 2_000_000_000))
        }
    }
}
