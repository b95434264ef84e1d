/*
 * Renders the defensive part of a fit's stats panel: a table of effective, raw and repaired
 * hitpoints above a grid of per-layer resistances. DefenseStats stacks HpStats over ResistStats.
 * HpStats builds its table from two Stat entries plus the one RepairStat computes, and ResistStats
 * lays out one ResistsRow for each of the shield, armor and structure layers. Values are collected
 * from Fit properties as Compose state, so each composable recomposes when the fit's numbers
 * change. A resonance is the fraction of damage that gets through, so the resist shown is one
 * minus it.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import compose.widgets.GridScope
import compose.widgets.SimpleGrid

import eve.data.DamageType
import eve.data.asHitPoints
import eve.data.asHitpointsPerSecond
import eve.data.asResistFactor

import kotlin.math.roundToInt

import ixlavik.fitting.Fit
import ixlavik.fitting.Property
import ixlavik.fitting.resistFactor
import ixlavik.ui.Tooltip
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.TextTooltip
import ixlavik.ui.fiteditor.ValueWithDescription
import ixlavik.ui.widgets.PercentageView
import ixlavik.utils.collectAsState

/**
 * Collects the resonance property and wraps the static bar in a tooltip. The tooltip text is the
 * resonance's resistFactor, while the bar shows one minus the resonance.
 */
@Composable
private fun Resist(type: ResistType, resonance: Property<Double>, modifier: Modifier = Modifier) {
    val resonanceValue by resonance.collectAsState()
    val resistFactorValue = resonanceValue.resistFactor()
    TextTooltip("${resistFactorValue.asResistFactor()} damage reduction", modifier = modifier) {
        Resist(type, resonanceValue, modifier)
    }
}

@Composable
private fun Resist(type: ResistType, resonance: Double, modifier: Modifier = Modifier) {
    // A resonance of 0.25 fills the bar to 0.75 and shows 75% with one decimal digit.
    PercentageView(
        percentage = (1 - resonance).toFloat(),
        filledColor = type.filledColor,
        unfilledColor = type.unfilledColor,
        valueDigits = 1,
        modifier = modifier
    )
}

/**
 * Column 0 holds the right-aligned layer name, columns 1 to 4 hold the EM, thermal, kinetic and
 * explosive bars, and column 5 holds the layer's EHP. These indices must match the six widths
 * given in ResistStats.
 */
@Composable
private fun GridScope.GridRowScope.ResistsRow(name: String, defense: Fit.Defense) {
    val resonance = defense.resonances
    cell(0, modifier = Modifier.padding(end = 6.dp)) {
        Text(
            name,
            modifier = Modifier.align(Alignment.CenterEnd),
            style = IxlavikTheme.textStyles.caption
        )
    }
    cell(1) {
        Resist(ResistType.EM, resonance[DamageType.EM], Modifier.fillMaxWidth())
    }
    cell(2) {
        Resist(ResistType.THERMAL, resonance[DamageType.THERMAL], Modifier.fillMaxWidth())
    }
    cell(3) {
        Resist(ResistType.KINETIC, resonance[DamageType.KINETIC], Modifier.fillMaxWidth())
    }
    cell(4, modifier = Modifier.padding(end = 0.dp)) {
        Resist(ResistType.EXPLOSIVE, resonance[DamageType.EXPLOSIVE], Modifier.fillMaxWidth())
    }
    // One scope, tied to this row's composition, is shared by the three flows collected below. The
    // tooltip reads hp and resistFactor, and the cell text reads ehp.
    val coroutineScope = rememberCoroutineScope()
    val hp by defense.hp.collectAsState(coroutineScope)
    val ehp by defense.ehp.collectAsState(coroutineScope)
    val resistFactor by defense.resistFactor.collectAsState(coroutineScope)
    cell(5, modifier = Modifier.padding(start = IxlavikTheme.spacing.xsmall)) {
        IxlavikTheme.Tooltip(
            tooltipContent = {
                Text("${defense.name}: ${hp.roundToInt()} HP, ${resistFactor.asResistFactor()} damage reduction")
            },
            modifier = Modifier
                .align(Alignment.CenterStart),
            content = {
                Text(ehp.asHitPoints(isPrefix = true, showDecimals = true))
            },
        )
    }
}

@Composable
private fun HpStats(
    fit: Fit,
) {
    val defenses = fit.defenses
    val coroutineScope = rememberCoroutineScope()
    val ehp by defenses.ehp.collectAsState(coroutineScope)
    val hp by defenses.hp.collectAsState(coroutineScope)
    // The tooltip rows show the same values rounded to whole hitpoints.
    StatsTable(
        columnCount = 3,
        Stat(
            "Effective",
            ehp.asHitPoints(isPrefix = true, showDecimals = true),
            listOf(ValueWithDescription(ehp.roundToInt().toString(), "effective hitpoints"))
        ),
        Stat(
            "Raw",
            hp.asHitPoints(isPrefix = false, showDecimals = true),
            listOf(ValueWithDescription(hp.roundToInt().toString(), "raw hitpoints"))
        ),
        RepairStat(fit),
    )
}

/**
 * Sums local and remote EHP repair per second over all three layers and adds peak shield regen
 * only when it counts toward the tank. Each nonzero source is listed in the description.
 */
@Composable
private fun RepairStat(fit: Fit): Stat {
    val defenses = fit.defenses
    val coroutineScope = rememberCoroutineScope()
    val defenseList = listOf(defenses.shield, defenses.armor, defenses.structure)
    val ehpRepairedData = mutableListOf<EhpRepair>()
    // The list always has the same three layers in the same order, so the collectAsState calls
    // keep a stable order across recompositions. That gives six entries, with the shield's two at
    // indices 0 and 1.
    for (defense in defenseList) {
        ehpRepairedData.add(
            EhpRepair(
                defense.ehpRepairedLocally.collectAsState(coroutineScope).value,
                defense,
                "repaired locally",
            )
        )
        ehpRepairedData.add(
            EhpRepair(
                defense.ehpRepairedByRemoteEffects.collectAsState(coroutineScope).value,
                defense,
                "repaired remotely",
            )
        )
    }
    val shieldRepaired = ehpRepairedData.any { it.amount > 0 && it.defense == defenses.shield }
    val armorRepaired = ehpRepairedData.any { it.amount > 0 && it.defense == defenses.armor }
    val structureRepaired = ehpRepairedData.any { it.amount > 0 && it.defense == defenses.structure }
    // With armor repairing 50 EHP/s and no shield repair, this is false, so regen is left out of
    // the total but still listed with an asterisk. With no repairs at all it is true.
    val shouldShowShieldRegen =
        shieldRepaired || (!armorRepaired && !structureRepaired) // Shield is tanked or we are only tanking with shield
    val shieldEhpRegen = EhpRepair(
        defenses.shield.peakRegenEhpPerSecond.collectAsState(coroutineScope).value,
        defense = defenses.shield,
        "peak regen" + if (shouldShowShieldRegen) "" else "*",
    )
    val ehpRepairedPerSecond = ehpRepairedData.sumOf { it.amount } + if (shouldShowShieldRegen) {
        shieldEhpRegen.amount
    } else {
        0.0
    }
    // The shield entries always sit at indices 0 and 1, so regen goes in at index 2. When it is
    // excluded, it is appended last.
    if (shouldShowShieldRegen) {
        // Keep the shield regen next to the other shield entries
        ehpRepairedData.add(ehpRepairedData.indexOfLast { it.defense == defenses.shield } + 1, shieldEhpRegen)
    } else {
        ehpRepairedData.add(shieldEhpRegen)
    }
    return Stat(
        "Repaired",
        mainText = ehpRepairedPerSecond.asHitpointsPerSecond(
            isPrefix = true,
            showDecimals = true
        ),
        descriptions = ehpRepairedData.mapNotNull {
            // Only an exact zero is dropped. An amount below 0.5 still appears and shows as 0.
            if (it.amount == 0.0) {
                null
            } else {
                ValueWithDescription(
                    "${it.amount.roundToInt()}",
                    it.defense.name.lowercase() + " EHP/s " + it.descriptionSuffix
                )
            }
        },
    )
}

/**
 * One repair source: its EHP per second, the layer it applies to, and the text placed after
 * "<layer> EHP/s" in its description.
 */
private data class EhpRepair(val amount: Double, val defense: Fit.Defense, val descriptionSuffix: String)

@Composable
fun ResistStats(
    fit: Fit,
) {
    val defenses = fit.defenses
    /**
     * The six widths are the caption column, four equal resist bars, and an unspecified width for
     * the EHP column.
     */
    SimpleGrid(
        columnWidths = listOf(
            IxlavikTheme.sizes.fitStatsCaptionColumnWidth,
            *List(4) { IxlavikTheme.sizes.fitStatsPercentageViewWidth }.toTypedArray(),
            Dp.Unspecified
        ),
        defaultRowModifier = Modifier
            .padding(bottom = 6.dp),
        modifier = Modifier
            .padding(end = IxlavikTheme.spacing.xsmall)
            .fillMaxWidth(),
    ) {
        row(0) {
            ResistsRow("Shield", defenses.shield)
        }
        row(1) {
            ResistsRow("Armor", defenses.armor)
        }
        // The last row removes the bottom padding that the default row modifier adds, so the grid
        // ends without trailing space.
        row(2, modifier = Modifier.padding(bottom = 0.dp)) {
            ResistsRow("Structure", defenses.structure)
        }
    }
}

@Composable
fun DefenseStats(fit: Fit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
        horizontalAlignment = Alignment.Start
    ) {
        HpStats(fit)
        ResistStats(fit)
    }
}
