/*
 * Builds the rack sections of the fit editor and the undoable edits behind them. ModuleSection
 * reads each slot's module, lets RackSlotGroups fold slots holding identical modules into one row,
 * and renders module, empty-slot and charge rows. A row's edits come from
 * rememberModuleSlotActions, which builds the same edit for every slot of the row's group and
 * merges them into one FitEditingAction, so a group changes and undoes as one step; grouping
 * changes go together with their fit edit in one UndoRedoAction. Module suggestions are measured
 * by fitting each candidate into the temp fit and then putting the slot back.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import compose.input.onMousePress
import compose.widgets.GridScope

import eve.data.ChargeType
import eve.data.EveData
import eve.data.ModuleSlotType
import eve.data.ModuleType

import ixlavik.FittingContext
import ixlavik.TempFittingScope
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import ixlavik.fitting.Property
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.effectcolumn.displayedModuleEffect
import ixlavik.utils.collectAsState
import ixlavik.utils.onEmptyQueryReturn
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.switchableCollectAsState

/**
 * What a row of a rack shows: one slot, or several slots holding identical modules.
 */
sealed class ModuleSlotGroup(val slotType: ModuleSlotType) {

    /**
     * The module shown for the group; null when its slots are empty.
     */
    abstract val repModule: Module?

    /**
     * The indices of the group's slots, in increasing order.
     */
    abstract val slotIndices: List<Int>
}

/**
 * The slot [slotIndex] of the rack of [slotType].
 */
class SingleModuleSlot(
    slotType: ModuleSlotType,
    val slotIndex: Int,
    override val repModule: Module?,
) : ModuleSlotGroup(slotType) {

    override val slotIndices: List<Int>
        get() = listOf(slotIndex)
}

/**
 * The slots [slotIndices] of the rack of [slotType], holding identical modules.
 */
class MultiModuleSlot(
    slotType: ModuleSlotType,
    override val slotIndices: List<Int>,
    override val repModule: Module?,
) : ModuleSlotGroup(slotType) {

    val slotCount: Int
        get() = slotIndices.size
}

/**
 * The charges [moduleType] can load, by name.
 */
fun chargeGrouping(moduleType: ModuleType): ChargeGrouping =
    ChargeGrouping.flat(FittingContext.eveData.chargesForModule(moduleType).sortedBy { it.name })

/**
 * The highest state a module of this type can be put in.
 */
private val ModuleType.maxModuleState: Module.State
    get() = Module.State.valueOf(maxState.name)

/**
 * Reads the flow's current value, so it gives what the slot holds when called rather than when a
 * row was composed; slotIndex must lie within the rack's slot flows.
 */
private fun Fit.moduleAt(slotType: ModuleSlotType, slotIndex: Int): Module? =
    modules.allSlotFlows(slotType)[slotIndex].value

/**
 * A module as it is fitted; a null [state] leaves the state of a newly fitted module to the
 * fitting engine.
 */
private class FittedModuleInfo(val type: ModuleType, val state: Module.State?, val chargeType: ChargeType?)

/**
 * Replaces the module [previous] in the slot [slotIndex] of the rack of [slotType] with
 * [replacement]; null stands for an empty slot.
 */
private class ModuleReplacement(
    fit: Fit,
    private val slotType: ModuleSlotType,
    private val slotIndex: Int,
    private val previous: FittedModuleInfo?,
    private val replacement: FittedModuleInfo?,
) : FitEditingAction(fit) {

    override fun FittingEngine.ModificationScope.performEdit() = fitInSlot(replacement)

    override fun FittingEngine.ModificationScope.revertEdit() = fitInSlot(previous)

    /**
     * The module is fitted first because setState and setCharge act on the Module instance
     * fitModule returns; a null info removes the slot's module instead.
     */
    private fun FittingEngine.ModificationScope.fitInSlot(moduleInfo: FittedModuleInfo?) {
        if (moduleInfo == null) {
            removeModule(fit, slotType, slotIndex)
            return
        }
        val module = fitModule(fit, moduleInfo.type, slotIndex)
        moduleInfo.state?.let { setState(module, it) }
        moduleInfo.chargeType?.let { setCharge(module, it) }
    }
}

/**
 * Fits [moduleType] in the slot, or returns null if it is fitted there already. With
 * [preserveState], the new module takes the state (as far as it can) and the charge (if it can
 * load it) of the one it replaces.
 */
private fun fitModuleAction(
    fit: Fit,
    slotType: ModuleSlotType,
    slotIndex: Int,
    moduleType: ModuleType,
    preserveState: Boolean,
): FitEditingAction? {
    val current = fit.moduleAt(slotType, slotIndex)
    // Refitting the same type gives no action, so no no-op entry enters the undo history; for a
    // group, combinedEdit drops such nulls.
    if (current?.type == moduleType) return null
    // The old state and charge are recorded so reverting restores the module as it was.
    val previous = current?.let { FittedModuleInfo(it.type, it.state, it.loadedCharge?.type) }
    // The state is the lower of the old state and the new type's highest: an overloaded module
    // replaced by a type that can at most be active comes in active. The charge carries over only
    // if the new type can load it; without preserveState both are null and the fitting engine
    // decides.
    val replacement = FittedModuleInfo(
        type = moduleType,
        state = if (preserveState && current != null) minOf(current.state, moduleType.maxModuleState) else null,
        chargeType = current?.loadedCharge?.type?.takeIf { preserveState && moduleType.canLoad(it) },
    )
    return ModuleReplacement(fit, slotType, slotIndex, previous, replacement)
}

private fun removeModuleAction(fit: Fit, slotType: ModuleSlotType, slotIndex: Int): FitEditingAction? {
    // An empty slot gives no action.
    val current = fit.moduleAt(slotType, slotIndex) ?: return null
    val previous = FittedModuleInfo(current.type, current.state, current.loadedCharge?.type)
    return ModuleReplacement(fit, slotType, slotIndex, previous, null)
}

/**
 * Puts the module in the slot in [newState], or returns null if it is in that state already.
 */
private fun setModuleStateAction(
    fit: Fit,
    slotType: ModuleSlotType,
    slotIndex: Int,
    newState: Module.State,
): FitEditingAction? {
    // An empty slot or an unchanged state gives no action.
    val prevState = fit.moduleAt(slotType, slotIndex)?.state ?: return null
    if (prevState == newState) return null
    return object : FitEditingAction(fit) {
        override fun FittingEngine.ModificationScope.performEdit() {
            // The module is looked up each time the edit runs instead of being captured, because
            // undo and redo refit slots with new Module instances; the slot must hold a module
            // whenever this runs.
            setState(fit.moduleAt(slotType, slotIndex)!!, newState)
        }

        override fun FittingEngine.ModificationScope.revertEdit() {
            setState(fit.moduleAt(slotType, slotIndex)!!, prevState)
        }
    }
}

/**
 * Loads [chargeType] in the module in the slot (null unloads it), or returns null if it is loaded
 * already.
 */
private fun setChargeAction(
    fit: Fit,
    slotType: ModuleSlotType,
    slotIndex: Int,
    chargeType: ChargeType?,
): FitEditingAction? {
    val prevChargeType = fit.moduleAt(slotType, slotIndex)?.loadedCharge?.type
    // Loading what is already loaded gives no action, including unloading a module that holds no
    // charge.
    if (prevChargeType == chargeType) return null
    return object : FitEditingAction(fit) {
        override fun FittingEngine.ModificationScope.performEdit() = load(chargeType)

        override fun FittingEngine.ModificationScope.revertEdit() = load(prevChargeType)

        private fun FittingEngine.ModificationScope.load(chargeType: ChargeType?) {
            // Like the state edit, it finds the slot's current module each time it runs.
            val module = fit.moduleAt(slotType, slotIndex)!!
            if (chargeType == null) removeCharge(module) else setCharge(module, chargeType)
        }
    }
}

/**
 * The edits [edits] of several slots of [fit], made and undone together.
 */
private class MultiSlotEdit(fit: Fit, private val edits: List<FitEditingAction>) : FitEditingAction(fit) {

    override fun FittingEngine.ModificationScope.performEdit() = edits.forEach { it.performEditIn(this) }

    /**
     * Reverted in reverse order so each edit is undone against the state it produced, as with a
     * stack.
     */
    override fun FittingEngine.ModificationScope.revertEdit() = edits.asReversed().forEach { it.revertEditIn(this) }
}

/**
 * One action of [edits]: null if there are none, the edit itself if there is one.
 */
private fun combinedEdit(fit: Fit, edits: List<FitEditingAction?>): FitEditingAction? {
    val actions = edits.filterNotNull()
    // [null, x, null] gives x itself, [x, y] a MultiSlotEdit of both, and [null, null] null, so an
    // edit that changes nothing is never recorded.
    return if (actions.size <= 1) actions.singleOrNull() else MultiSlotEdit(fit, actions)
}

/**
 * The groups of identical modules in the rack of [slotType] of [fit], each shown in one row. The
 * grouping belongs to the editor, not to the fit; a group shows only while all its slots hold
 * modules of one type.
 */
internal class RackSlotGroups(
    private val fit: Fit,
    private val slotType: ModuleSlotType,
) : RackSlotGroupActions() {

    /**
     * The slot indices of each group, each in increasing order.
     */
    var groupedSlots: List<List<Int>> by mutableStateOf(emptyList())
        /**
         * Written only by assembleGroup, disbandGroup and groupingAction's revert. As snapshot
         * state, a write recomposes ModuleSection, whose remembered slot groups are keyed on it.
         */
        private set

    /**
     * The rows of the rack whose slots hold [modules]: a group whose slots all hold modules of
     * one type is one row, in the place of its first slot, and every other slot is a row of its
     * own.
     */
    fun slotGroups(modules: List<Module?>): List<ModuleSlotGroup> {
        // Only the type is compared here; charge and state matter only when a group is formed.
        // Modules [A, A, null, A] with groupedSlots [[0, 1, 3]] give one group row in the place of
        // slot 0, then a single row for empty slot 2. If slot 3 becomes B, all four show as single
        // rows, but the grouping is kept and shows again once slot 3 holds A.
        val groupOfSlot = mutableMapOf<Int, List<Int>>()
        for (slots in groupedSlots) {
            // A group whose first slot is empty or past the end of modules is skipped, and
            // getOrNull fails the check for any other slot past the end.
            val moduleType = modules.getOrNull(slots.first())?.type ?: continue
            if (slots.all { modules.getOrNull(it)?.type == moduleType }) {
                slots.forEach { groupOfSlot[it] = slots }
            }
        }
        return modules.mapIndexedNotNull { slotIndex, module ->
            val slots = groupOfSlot[slotIndex]
            when {
                slots == null -> SingleModuleSlot(slotType, slotIndex, module)
                // Slots after a group's first map to null and are dropped, so the group takes a
                // single row.
                slots.first() == slotIndex -> MultiModuleSlot(slotType, slots, module)
                else -> null
            }
        }
    }

    /**
     * Groups the slots of [group]; the groups holding any of them are replaced by it.
     */
    override fun assembleGroup(group: MultiModuleSlot) {
        // Every recorded group sharing a slot with the new one is dropped whole: with [[0, 1], [4,
        // 5]], grouping [1, 2] gives [[4, 5], [1, 2]] and slot 0 becomes a single row. The slots
        // are sorted to keep each group in increasing order.
        groupedSlots = groupedSlots.filter { slots -> slots.none { it in group.slotIndices } } +
            listOf(group.slotIndices.sorted())
    }

    override fun disbandGroup(group: MultiModuleSlot) {
        // Drops each recorded group sharing any slot with group, which for a group as recorded is
        // that group alone.
        groupedSlots = groupedSlots.filter { slots -> slots.none { it in group.slotIndices } }
    }

    /**
     * The enlarged group shares slots with the old one, so assembleGroup replaces it.
     */
    override fun addSlot(group: MultiModuleSlot, slotIndex: Int): MultiModuleSlot =
        MultiModuleSlot(slotType, (group.slotIndices + slotIndex).sorted(), group.repModule).also { assembleGroup(it) }

    /**
     * Takes the slot out of [group]; a group left with one slot is disbanded.
     */
    override fun removeSlot(group: MultiModuleSlot, slotIndex: Int): MultiModuleSlot {
        // Removing slot 3 from [0, 1, 3] leaves [0, 1], which is recorded again; removing slot 1
        // from [0, 1] leaves [0], which is not, so the row splits into single slots.
        disbandGroup(group)
        return MultiModuleSlot(slotType, group.slotIndices - slotIndex, group.repModule).also {
            if (it.slotCount > 1) assembleGroup(it)
        }
    }

    /**
     * The action of [change] to the grouping, with the edit of the fit [fitEdit] if there is
     * one. Undoing it puts the grouping back as it was. The grouping changes before the fit in
     * both directions, so that both show at once.
     */
    fun groupingAction(fitEdit: FitEditingAction? = null, change: () -> Unit): UndoRedoAction = object : UndoRedoAction {

        // Holds the grouping from before the last perform; it is taken again on each perform, so a
        // revert after a redo restores the grouping seen at that redo.
        private var previousGroupedSlots = groupedSlots

        override suspend fun perform() {
            previousGroupedSlots = groupedSlots
            // change works on the grouping as it is when run, so a redo applies it to the current
            // grouping rather than replaying a stored result.
            change()
            // The fit edit runs within this action's own block, so the queue performs the grouping
            // change and the fit change as one entry.
            fitEdit?.perform()
        }

        override suspend fun revert() {
            groupedSlots = previousGroupedSlots
            fitEdit?.revert()
        }
    }

    /**
     * These change the grouping only; no module is fitted or removed.
     */
    override fun assembleGroupAction(group: MultiModuleSlot) = groupingAction { assembleGroup(group) }

    override fun disbandGroupAction(group: MultiModuleSlot) = groupingAction { disbandGroup(group) }

    /**
     * Fits the group's module, in its state and with its charge, in the empty slot [slotIndex],
     * and adds the slot to the group.
     */
    override fun addSlotAction(group: MultiModuleSlot, slotIndex: Int): UndoRedoAction {
        // Non-null because rackSlotGroupContextActions offers no actions for a group without a
        // module.
        val module = group.repModule!!
        // The slot is recorded as empty, so undoing removes the added module; slotIndex must be an
        // empty slot, and the context action passes the rack's first empty one.
        val fitEdit = ModuleReplacement(
            fit = fit,
            slotType = slotType,
            slotIndex = slotIndex,
            previous = null,
            replacement = FittedModuleInfo(module.type, module.state, module.loadedCharge?.type),
        )
        return groupingAction(fitEdit) { addSlot(group, slotIndex) }
    }

    /**
     * Removes the module in the slot [slotIndex] of [group] and takes the slot out of the group.
     */
    override fun removeSlotAction(group: MultiModuleSlot, slotIndex: Int) =
        groupingAction(removeModuleAction(fit, slotType, slotIndex)) { removeSlot(group, slotIndex) }
}

/**
 * The edits a module slot makes.
 */
private class ModuleSlotActions(
    val fit: (ModuleType, preserveState: Boolean) -> Unit,
    val clear: () -> Unit,
    val setState: (Module.State) -> Unit,
    val setCharge: (ChargeType?) -> Unit,
)

/**
 * The edits of the slots of [slotGroup]: each edit is made to all of them at once. Clearing a group
 * also disbands it.
 */
@Composable
private fun rememberModuleSlotActions(
    fit: Fit,
    slotGroup: ModuleSlotGroup,
    rackSlotGroups: RackSlotGroups,
    undoRedoQueue: FitEditorUndoRedoQueue,
): ModuleSlotActions {
    val slotType = slotGroup.slotType
    val slotIndices = slotGroup.slotIndices
    /**
     * The key is the rack's ordinal times the high rack's maximum slot count plus the group's
     * first slot: with a maximum of n, slot 2 of the rack with ordinal 1 gets n + 2. It differs
     * for every slot of every rack as long as no rack has more than n slots.
     */
    return rememberSlotActions(fit, slotType.ordinal * ModuleSlotType.HIGH.maxSlotCount + slotIndices.first(), undoRedoQueue) {
        fun perform(action: UndoRedoAction?) {
            // Nothing is recorded when stale is set or the edit changed nothing.
            if (!stale && (action != null)) undoRedoQueue.performAndAppend(action)
        }
        // Builds the edit for each slot of the group and merges them: setting the group [0, 1, 3]
        // online while slot 1 is already online gives one action over slots 0 and 3.
        fun edit(action: (slotIndex: Int) -> FitEditingAction?) = combinedEdit(fit, slotIndices.map(action))
        // Clearing a group joins the removal of its modules and its disbanding in one grouping
        // action, so a single undo brings back both the modules and the group row.
        ModuleSlotActions(
            fit = { moduleType, preserveState -> perform(edit { fitModuleAction(fit, slotType, it, moduleType, preserveState) }) },
            clear = {
                val removal = edit { removeModuleAction(fit, slotType, it) }
                perform(if (slotGroup is MultiModuleSlot) rackSlotGroups.groupingAction(removal) { rackSlotGroups.disbandGroup(slotGroup) } else removal)
            },
            setState = { state -> perform(edit { setModuleStateAction(fit, slotType, it, state) }) },
            setCharge = { chargeType -> perform(edit { setChargeAction(fit, slotType, it, chargeType) }) },
        )
    }
}

/**
 * The state the primary-state toggle (T, Space or a click on the state icon) puts [module] in:
 * an active module goes back online, and other modules become active if they can, or else are
 * switched between offline and online.
 */
private fun primaryToggledState(module: Module): Module.State = when {
    // An overloaded module counts as active here and goes back online. A module whose type can be
    // active becomes active even from offline; one whose type can at most be online is switched
    // between offline and online.
    module.state >= Module.State.ACTIVE -> Module.State.ONLINE
    module.type.maxModuleState >= Module.State.ACTIVE -> Module.State.ACTIVE
    else -> onlineToggledState(module)
}

/**
 * Every state other than offline, active and overloaded included, goes to offline.
 */
private fun onlineToggledState(module: Module): Module.State =
    if (module.state == Module.State.OFFLINE) Module.State.ONLINE else Module.State.OFFLINE

/**
 * Overloads [module] if it can be; an overloaded module goes back to active.
 */
private fun overloadToggledState(module: Module): Module.State = when {
    module.state == Module.State.OVERLOADED -> Module.State.ACTIVE
    // A module of an overloadable type is overloaded from any state, offline included. Otherwise
    // the state is unchanged, and setModuleStateAction then gives no action, so nothing is
    // recorded.
    module.type.maxModuleState == Module.State.OVERLOADED -> Module.State.OVERLOADED
    else -> module.state
}

/**
 * The temp fitting scope of the fit editor the composable is in, for working out what a module
 * would need on the edited fit; null until it is made.
 */
internal val LocalTempFittingScopeProvider = staticCompositionLocalOf<TempFittingScopeProvider?> { null }

/**
 * A module type suggested for a slot, with the power and CPU it would need on the edited fit (null
 * when that is not known).
 */
private class ModuleSuggestion(val type: ModuleType, val powerNeed: Double?, val cpuNeed: Double?)

/**
 * Fits each of [moduleTypes] in turn in the slot [slotIndex] of the rack of [slotType] of the temp
 * fit, to read what it needs there, and then puts back what the slot held.
 */
private suspend fun TempFittingScope.moduleSuggestions(
    moduleTypes: List<ModuleType>,
    slotType: ModuleSlotType,
    slotIndex: Int,
): List<ModuleSuggestion> {
    /**
     * With no candidates the temp fit is not touched.
     */
    if (moduleTypes.isEmpty()) return emptyList()
    /**
     * The slot's current content is read before any candidate is fitted, so it can be put back.
     */
    val previous = tempFit.modules.allSlotFlows(slotType)[slotIndex].value
    try {
        return moduleTypes.map { moduleType ->
            val module = modify { modification -> modification.fitModule(tempFit, moduleType, slotIndex) }
            // Each candidate is fitted into the same slot in turn and its needs are read right
            // after, while it is the module there; a module without a CPU need gives null.
            ModuleSuggestion(moduleType, module.powerNeed.value, module.cpuNeed?.value)
        }
    } finally {
        // NonCancellable lets the slot be put back even when the suggesting coroutine is
        // cancelled, so the temp fit's slot returns to what it held.
        withContext(NonCancellable) {
            modify { modification ->
                if (previous == null) {
                    modification.removeModule(tempFit, slotType, slotIndex)
                } else {
                    // The previous type is fitted again and given its recorded enabled state.
                    modification.setEnabled(modification.fitModule(tempFit, previous.type, slotIndex), previous.enabled.value)
                }
            }
        }
    }
}

/**
 * Suggests the modules for the slot [slotIndex] of the rack of [slotType], with their needs worked
 * out on the temp fit.
 */
@Composable
private fun rememberModuleAutoSuggest(
    slotType: ModuleSlotType,
    slotIndex: Int,
    carousel: Carousel<ModuleType>?,
): suspend (String) -> List<ModuleSuggestion> {
    val tempFittingScopeProvider = LocalTempFittingScopeProvider.current
    // Rebuilt when the slot, the carousel or the provider changes, so suggestions made before the
    // temp fit existed get needs once it does.
    return remember(slotType, slotIndex, carousel, tempFittingScopeProvider) {
        // Only module types of this rack's slot type are offered.
        val moduleTypes = FittingContext.eveData.moduleTypes.filter { it.slotType == slotType }
        val matching: suspend (String) -> List<ModuleType> = { query -> FittingContext.autoSuggest.matching(moduleTypes, query) }
        // An empty query lists the variations of the fitted module.
        val autoSuggest = matching.onEmptyQueryReturn { carousel?.items.orEmpty() }
        return@remember { query ->
            val suggestedTypes = autoSuggest(query)
            // When the provider or its scope is null, the suggestions carry no needs and their
            // need columns stay empty.
            tempFittingScopeProvider?.getTempFittingScope()?.moduleSuggestions(suggestedTypes, slotType, slotIndex)
                ?: suggestedTypes.map { ModuleSuggestion(it, null, null) }
        }
    }
}

/**
 * A module's need of a fitting resource in a suggestion, with its [unit].
 */
@Composable
private fun SuggestedModuleNeed(need: Double?, unit: String) {
    // Fixed at 72 dp so the power and CPU columns line up from one suggestion to the next; an
    // unknown need gives empty text that still takes the width.
    Text(
        text = if (need == null) "" else "${fittingValueText(need)} $unit",
        modifier = Modifier.width(72.dp).padding(horizontal = IxlavikTheme.spacing.xsmall),
        textAlign = TextAlign.End,
        maxLines = 1,
    )
}

@Composable
private fun GridScope.GridRowScope.EditedModuleRowContent(
    slotType: ModuleSlotType,
    slotIndex: Int,
    carousel: Carousel<ModuleType>?,
    onModuleSelected: (ModuleType) -> Unit,
    onEditingCancelled: () -> Unit,
) {
    // Needs are worked out in the slot index passed in, which for a group row is its first slot.
    val autoSuggest = rememberModuleAutoSuggest(slotType, slotIndex, carousel)
    EditedRowContent {
        ItemSelector(
            onItemSelected = { suggestion -> onModuleSelected(suggestion.type) },
            onEditingCancelled = onEditingCancelled,
            autoSuggest = autoSuggest,
            suggestedItemContent = { suggestion, _ ->
                Text(
                    text = suggestion.type.name,
                    modifier = Modifier.weight(1f).padding(horizontal = IxlavikTheme.spacing.xsmall),
                    maxLines = 1,
                )
                SuggestedModuleNeed(suggestion.powerNeed, "MW")
                SuggestedModuleNeed(suggestion.cpuNeed, "tf")
            },
            hint = "Module name",
        )
    }
}

/**
 * The text of an amount of a fitting resource (such as a power or CPU need), with one decimal
 * place when it is not whole.
 */
internal fun fittingValueText(value: Double): String =
    String.format(Locale.US, if (value % 1.0 == 0.0) "%,.0f" else "%,.1f", value)

/**
 * The need [need] of a fitting resource of [moduleCount] modules.
 */
@Composable
private fun GridScope.GridCellScope.FittingNeed(need: Property<Double>?, moduleCount: Int) {
    // A module without that need, such as one with no CPU need, leaves the cell empty.
    if (need == null) return
    val value by need.collectAsState()
    // The need is multiplied by the count: a group of three modules needing 12.5 tf each shows
    // 37.5.
    Text(fittingValueText(value * moduleCount), modifier = Modifier.align(Alignment.CenterEnd), maxLines = 1)
}

/**
 * The row content of [module], standing for [moduleCount] identical modules when it is not null.
 */
@Composable
private fun GridScope.GridRowScope.ModuleSlotContent(
    module: Module,
    moduleCount: Int?,
    carousel: Carousel<ModuleType>,
    onTogglePrimaryState: () -> Unit,
) {
    // Clicking the state icon runs the primary-state toggle, and the press is consumed there.
    cell(0) {
        val state by module.stateProperty.collectAsState()
        Icons.ModuleState(
            state,
            Modifier.fillMaxSize().onMousePress(consumeEvent = true) { onTogglePrimaryState() }
        )
    }
    cell(1) {
        CarouselSlotContent(carousel, module.type, Modifier.align(Alignment.CenterStart).fillMaxWidth()) {
            // A group's name is prefixed with its count and AmountSeparator.
            if (moduleCount == null) it.name else "$moduleCount$AmountSeparator${it.name}"
        }
    }
    cell(2) {
        // A single slot, whose count is null, shows one module's need.
        FittingNeed(module.powerNeed, moduleCount ?: 1)
    }
    cell(3) {
        FittingNeed(module.cpuNeed, moduleCount ?: 1)
    }
    cell(4) {
        NumericCellContentWithTooltip(displayedModuleRange(module))
    }
    cell(5) {
        NumericCellContentWithTooltip(displayedModuleEffect(module.fit, module, moduleCount))
    }
}

/**
 * The row of [slotGroup], whose slots hold [module]; [rackActions] are its actions on the grouping
 * of the rack.
 */
@Composable
private fun GridScope.ModuleSlotRow(
    rowIndex: Int,
    slotGroup: ModuleSlotGroup,
    module: Module,
    actions: ModuleSlotActions,
    rackActions: List<SlotContextAction>,
) {
    val carousel = rememberModuleCarousel(module.type)
    val clipboardManager = LocalClipboardManager.current
    // Rebuilt when the group, its actions, the rack actions or the clipboard manager change.
    // Pasting refits without keeping the state and charge.
    val contextActions = remember(slotGroup, actions, rackActions, clipboardManager) {
        listOf(
            SlotContextAction.cutToClipboard(clipboardManager, actions.clear, slotGroup::clipboardText),
            SlotContextAction.copyToClipboard(clipboardManager, slotGroup::clipboardText),
            SlotContextAction.pasteModule(clipboardManager, slotGroup.slotType) { actions.fit(it, false) },
            SlotContextAction.clear(actions.clear),
            SlotContextAction.togglePrimaryState { actions.setState(primaryToggledState(module)) },
            SlotContextAction.toggleOnline { actions.setState(onlineToggledState(module)) },
            SlotContextAction.toggleOverheated { actions.setState(overloadToggledState(module)) },
        ) + rackActions
    }

    // Picking a type in the editor keeps the state and charge only when it is one of the
    // carousel's variations of the current module.
    SlotRow(
        rowIndex = rowIndex,
        // Cycling through the variations keeps the module's state and charge.
        keyShortcuts = Modifier.carouselShortcuts(carousel, module.type) { actions.fit(it, true) },
        contextActions = contextActions,
        editedRowContent = { onEditingCompleted ->
            EditedModuleRowContent(
                slotType = slotGroup.slotType,
                slotIndex = slotGroup.slotIndices.first(),
                carousel = carousel,
                onModuleSelected = { moduleType ->
                    actions.fit(moduleType, moduleType in carousel)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
        content = {
            ModuleSlotContent(module, (slotGroup as? MultiModuleSlot)?.slotCount, carousel) {
                actions.setState(primaryToggledState(module))
            }
        },
    )
}

/**
 * The actions of the row of [slotGroup] on the grouping of its rack, whose slots hold [modules]: a
 * single module is grouped with the other modules of the rack identical to it (of its type, with
 * its charge, in its state), if there are any; a group can be disbanded, take one more slot (the
 * first empty one) or give up its last one.
 */
internal fun rackSlotGroupContextActions(
    slotGroup: ModuleSlotGroup,
    modules: List<Module?>,
    rackSlotGroups: RackSlotGroups,
    undoRedoQueue: FitEditorUndoRedoQueue,
): List<SlotContextAction> {
    // A slot or group without a module has no rack actions.
    val module = slotGroup.repModule ?: return emptyList()
    return when (slotGroup) {
        is SingleModuleSlot -> {
            // The slot's own index is among the matches, so fewer than two means no other
            // identical module. With slots 0 and 1 active with the same charge and slot 2 online,
            // grouping from slot 0 gives [0, 1].
            val identicalSlots = modules.indices.filter { slotIndex ->
                modules[slotIndex]?.let { it.type == module.type && it.loadedCharge?.type == module.loadedCharge?.type && it.state == module.state } == true
            }
            if (identicalSlots.size < 2) emptyList() else listOf(
                SlotContextAction("Group", emptyList()) {
                    val group = MultiModuleSlot(slotGroup.slotType, identicalSlots, slotGroup.repModule)
                    undoRedoQueue.performAndAppend(rackSlotGroups.assembleGroupAction(group))
                }
            )
        }
        is MultiModuleSlot -> listOfNotNull(
            SlotContextAction("Ungroup", emptyList()) {
                // Ungrouping changes only the rows; every module stays fitted.
                undoRedoQueue.performAndAppend(rackSlotGroups.disbandGroupAction(slotGroup))
            },
            modules.indexOf(null).takeIf { it >= 0 }?.let { emptySlotIndex ->
                SlotContextAction.addOneItem {
                    // The added slot is the rack's first empty one, and the action is offered only
                    // when there is one; removing one item always takes the group's highest slot.
                    undoRedoQueue.performAndAppend(rackSlotGroups.addSlotAction(slotGroup, emptySlotIndex))
                }
            },
            SlotContextAction.removeOneItem(showInContextMenu = true, addAmount = {
                undoRedoQueue.performAndAppend(rackSlotGroups.removeSlotAction(slotGroup, slotGroup.slotIndices.last()))
            }),
        )
    }
}

@Composable
private fun GridScope.EmptyModuleSlotRow(
    rowIndex: Int,
    slotType: ModuleSlotType,
    slotIndex: Int,
    actions: ModuleSlotActions,
) {
    val clipboardManager = LocalClipboardManager.current
    // An empty slot offers only paste, as there is nothing to cut, copy, clear or toggle.
    val contextActions = remember(slotType, actions, clipboardManager) {
        listOf(SlotContextAction.pasteModule(clipboardManager, slotType) { actions.fit(it, false) })
    }
    SlotRow(
        rowIndex = rowIndex,
        contextActions = contextActions,
        editedRowContent = { onEditingCompleted ->
            EditedModuleRowContent(
                slotType = slotType,
                slotIndex = slotIndex,
                carousel = null,
                onModuleSelected = { moduleType ->
                    actions.fit(moduleType, false)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
        content = { EmptyRowContent("Empty ${slotType.displayName} Slot") },
    )
}

/**
 * Pastes a module of the clipboard, if it goes in a slot of [slotType].
 */
private fun SlotContextAction.Companion.pasteModule(
    clipboardManager: ClipboardManager,
    slotType: ModuleSlotType,
    fitModule: (ModuleType) -> Unit,
): SlotContextAction = pasteFromClipboard(clipboardManager, EveData::moduleFromClipboardText) { moduleType ->
    if (moduleType.slotType == slotType) fitModule(moduleType)
}

@Composable
private fun rememberChargeAutoSuggest(moduleType: ModuleType, carousel: Carousel<ChargeType>): suspend (String) -> List<ChargeType> =
    remember(moduleType, carousel) {
        // Suggestions are limited to the carousel's items, and an empty query lists all of them.
        val autoSuggest: suspend (String) -> List<ChargeType> = { query -> FittingContext.autoSuggest.matching(carousel.items, query) }
        autoSuggest.onEmptyQueryReturn { carousel.items }
    }

/**
 * The row under a module that loads charges, showing its charge.
 */
@Composable
private fun GridScope.ChargeSlotRow(
    rowIndex: Int,
    module: Module,
    actions: ModuleSlotActions,
) {
    // The row is composed only for modules with a loadedChargeFlow, so charge is null only when
    // nothing is loaded.
    val charge = module.loadedChargeFlow?.switchableCollectAsState()?.value
    val chargeType = charge?.type
    val carousel = rememberChargeCarousel(module.type)
    val autoSuggest = rememberChargeAutoSuggest(module.type, carousel)
    val clipboardManager = LocalClipboardManager.current
    // Keyed on the charge, so cut and copy are offered only while a charge is loaded; a pasted
    // charge is loaded only if it is among the carousel's items. The actions are the module row's,
    // so a group's charge changes in every one of its slots.
    val contextActions = remember(charge, actions, clipboardManager) {
        listOfNotNull(
            charge?.let { SlotContextAction.cutToClipboard(clipboardManager, { actions.setCharge(null) }, it::clipboardText) },
            charge?.let { SlotContextAction.copyToClipboard(clipboardManager, it::clipboardText) },
            SlotContextAction.pasteFromClipboard(clipboardManager, EveData::chargeFromClipboardText) { pastedType ->
                if (pastedType in carousel) actions.setCharge(pastedType)
            },
            SlotContextAction.clear { actions.setCharge(null) },
        )
    }

    // Carousel shortcuts need a current charge to cycle from, so an empty charge row has none.
    SlotRow(
        rowIndex = rowIndex,
        keyShortcuts = if (chargeType == null) Modifier else Modifier.carouselShortcuts(carousel, chargeType) { actions.setCharge(it) },
        contextActions = contextActions,
        editedRowContent = { onEditingCompleted ->
            EditedRowContent {
                ItemSelector(
                    onItemSelected = { selectedType: ChargeType ->
                        actions.setCharge(selectedType)
                        onEditingCompleted()
                    },
                    onEditingCancelled = onEditingCompleted,
                    autoSuggest = autoSuggest,
                    suggestedItemContent = { type, _ -> Text(type.name) },
                    hint = "Charge name",
                )
            }
        },
        content = {
            if (chargeType == null) {
                EmptyRowContent("No Charge")
            } else {
                emptyCell(0)
                // The charge name spans every column but the first, indented 16 dp under the
                // module's name.
                cell(1, colSpan = FitEditorColumnCount - 1) {
                    CarouselSlotContent(
                        carousel,
                        chargeType,
                        Modifier.align(Alignment.CenterStart).fillMaxWidth().padding(start = 16.dp)
                    ) { it.name }
                }
            }
        },
    )
}

private val ModuleSlotType.displayName: String
    get() = when (this) {
        ModuleSlotType.HIGH -> "High"
        ModuleSlotType.MEDIUM -> "Medium"
        ModuleSlotType.LOW -> "Low"
        ModuleSlotType.RIG -> "Rig"
    }

/**
 * The section of the rack of [slotType]: its title and a row for each of the ship's slots, or for
 * each group of slots holding identical modules, with a row for the charge under each module that
 * loads charges. Returns the number of rows; a ship without slots of [slotType] gets no section.
 */
@Composable
fun GridScope.ModuleSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit, slotType: ModuleSlotType): Int {
    // Remembered per fit and slot type, so the grouping outlives recompositions but starts empty
    // for another fit.
    val rackSlotGroups = remember(fit, slotType) { RackSlotGroups(fit, slotType) }
    val slotCount by fit.modules.relevantSlotCount(slotType).collectAsState()
    // No slots means no title row, and returning 0 makes FitEditorRows record no section.
    if (slotCount == 0) return 0

    var rowIndex = firstRowIndex
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString("${slotType.displayName} Slots"))

    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val slotFlows = fit.modules.allSlotFlows(slotType)
    // coerceAtMost keeps the reads within the slot flows when the relevant count is larger than
    // their number.
    val modules = (0 until slotCount.coerceAtMost(slotFlows.size)).map { slotFlows[it].switchableCollectAsState().value }
    // Recomputed only when the modules list or the grouping changes.
    val slotGroups = remember(modules, rackSlotGroups.groupedSlots) { rackSlotGroups.slotGroups(modules) }
    // The rack's actions are made anew when a charge or state changes, as these tell which modules are identical.
    val chargesAndStates = modules.map { it?.loadedChargeFlow?.switchableCollectAsState()?.value?.type to it?.stateProperty?.collectAsState()?.value }
    for (slotGroup in slotGroups) {
        // A row is made anew when its slots change, so that its actions edit the slots it shows.
        key(slotGroup.slotIndices) {
            // Keyed with the row, so the actions are built for the slots the row shows.
            val actions = rememberModuleSlotActions(fit, slotGroup, rackSlotGroups, undoRedoQueue)
            val module = slotGroup.repModule
            if (module == null) {
                EmptyModuleSlotRow(rowIndex++, slotType, slotGroup.slotIndices.first(), actions)
            } else {
                val rackActions = remember(slotGroup, modules, chargesAndStates, undoRedoQueue) {
                    rackSlotGroupContextActions(slotGroup, modules, rackSlotGroups, undoRedoQueue)
                }
                ModuleSlotRow(rowIndex++, slotGroup, module, actions, rackActions)
                // A module that loads charges takes a second row for its charge, right under it.
                if (module.loadedChargeFlow != null) {
                    ChargeSlotRow(rowIndex++, module, actions)
                }
            }
        }
    }
    // The count includes the title: three slot rows, one of them with a charge row, give 1 + 3 + 1
    // = 5.
    return rowIndex - firstRowIndex
}
