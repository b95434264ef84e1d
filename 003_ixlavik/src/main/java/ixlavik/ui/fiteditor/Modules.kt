package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import java.util.Locale

import compose.input.onMousePress
import compose.widgets.GridScope

import eve.data.ChargeType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleSlotType
import eve.data.ModuleType

import ixlavik.FittingContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import ixlavik.fitting.Property
import ixlavik.ui.Icons
import ixlavik.ui.fiteditor.effectcolumn.displayedModuleEffect
import ixlavik.utils.collectAsState
import ixlavik.utils.onEmptyQueryReturn
import ixlavik.utils.switchableCollectAsState

/**
 * What a row of a rack shows: one slot, or several slots holding identical modules.
 */
sealed class ModuleSlotGroup(val slotType: ModuleSlotType) {

    /**
     * The module shown for the group; null when its slots are empty.
     */
    abstract val repModule: Module?
}

/**
 * The slot [slotIndex] of the rack of [slotType].
 */
class SingleModuleSlot(
    slotType: ModuleSlotType,
    val slotIndex: Int,
    override val repModule: Module?,
) : ModuleSlotGroup(slotType)

/**
 * The slots [slotIndices] of the rack of [slotType], holding identical modules.
 */
class MultiModuleSlot(
    slotType: ModuleSlotType,
    val slotIndices: List<Int>,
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
 * The item types of [itemTypes] whose name contains every word of [query], ignoring case, sorted
 * by name. A blank query matches nothing.
 */
internal fun <T : EveItemType> itemTypesMatching(itemTypes: Collection<T>, query: String): List<T> {
    val words = query.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return emptyList()
    return itemTypes
        .filter { itemType -> words.all { itemType.name.contains(it, ignoreCase = true) } }
        .sortedBy { it.name }
}

/**
 * The highest state a module of this type can be put in.
 */
private val ModuleType.maxModuleState: Module.State
    get() = Module.State.valueOf(maxState.name)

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
    if (current?.type == moduleType) return null
    val previous = current?.let { FittedModuleInfo(it.type, it.state, it.loadedCharge?.type) }
    val replacement = FittedModuleInfo(
        type = moduleType,
        state = if (preserveState && current != null) minOf(current.state, moduleType.maxModuleState) else null,
        chargeType = current?.loadedCharge?.type?.takeIf { preserveState && moduleType.canLoad(it) },
    )
    return ModuleReplacement(fit, slotType, slotIndex, previous, replacement)
}

private fun removeModuleAction(fit: Fit, slotType: ModuleSlotType, slotIndex: Int): FitEditingAction? {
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
    val prevState = fit.moduleAt(slotType, slotIndex)?.state ?: return null
    if (prevState == newState) return null
    return object : FitEditingAction(fit) {
        override fun FittingEngine.ModificationScope.performEdit() {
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
    if (prevChargeType == chargeType) return null
    return object : FitEditingAction(fit) {
        override fun FittingEngine.ModificationScope.performEdit() = load(chargeType)

        override fun FittingEngine.ModificationScope.revertEdit() = load(prevChargeType)

        private fun FittingEngine.ModificationScope.load(chargeType: ChargeType?) {
            val module = fit.moduleAt(slotType, slotIndex)!!
            if (chargeType == null) removeCharge(module) else setCharge(module, chargeType)
        }
    }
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

@Composable
private fun rememberModuleSlotActions(
    fit: Fit,
    slotType: ModuleSlotType,
    slotIndex: Int,
    undoRedoQueue: FitEditorUndoRedoQueue,
): ModuleSlotActions = rememberSlotActions(fit, slotType.ordinal * ModuleSlotType.HIGH.maxSlotCount + slotIndex, undoRedoQueue) {
    fun perform(action: FitEditingAction?) {
        if (!stale && (action != null)) undoRedoQueue.performAndAppend(action)
    }
    ModuleSlotActions(
        fit = { moduleType, preserveState -> perform(fitModuleAction(fit, slotType, slotIndex, moduleType, preserveState)) },
        clear = { perform(removeModuleAction(fit, slotType, slotIndex)) },
        setState = { state -> perform(setModuleStateAction(fit, slotType, slotIndex, state)) },
        setCharge = { chargeType -> perform(setChargeAction(fit, slotType, slotIndex, chargeType)) },
    )
}

/**
 * The state the primary-state toggle (T, Space or a click on the state icon) puts [module] in:
 * an active module goes back online, and other modules become active if they can, or else are
 * switched between offline and online.
 */
private fun primaryToggledState(module: Module): Module.State = when {
    module.state >= Module.State.ACTIVE -> Module.State.ONLINE
    module.type.maxModuleState >= Module.State.ACTIVE -> Module.State.ACTIVE
    else -> onlineToggledState(module)
}

private fun onlineToggledState(module: Module): Module.State =
    if (module.state == Module.State.OFFLINE) Module.State.ONLINE else Module.State.OFFLINE

/**
 * Overloads [module] if it can be; an overloaded module goes back to active.
 */
private fun overloadToggledState(module: Module): Module.State = when {
    module.state == Module.State.OVERLOADED -> Module.State.ACTIVE
    module.type.maxModuleState == Module.State.OVERLOADED -> Module.State.OVERLOADED
    else -> module.state
}

@Composable
private fun rememberModuleAutoSuggest(slotType: ModuleSlotType, carousel: Carousel<ModuleType>?): suspend (String) -> List<ModuleType> =
    remember(slotType, carousel) {
        val moduleTypes = FittingContext.eveData.moduleTypes.filter { it.slotType == slotType }
        val autoSuggest: suspend (String) -> List<ModuleType> = { query -> itemTypesMatching(moduleTypes, query) }
        // An empty query lists the variations of the fitted module.
        autoSuggest.onEmptyQueryReturn { carousel?.items.orEmpty() }
    }

@Composable
private fun GridScope.GridRowScope.EditedModuleRowContent(
    slotType: ModuleSlotType,
    carousel: Carousel<ModuleType>?,
    onModuleSelected: (ModuleType) -> Unit,
    onEditingCancelled: () -> Unit,
) {
    val autoSuggest = rememberModuleAutoSuggest(slotType, carousel)
    EditedRowContent {
        ItemSelector(
            onItemSelected = onModuleSelected,
            onEditingCancelled = onEditingCancelled,
            autoSuggest = autoSuggest,
            suggestedItemContent = { moduleType, _ -> Text(moduleType.name) },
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

@Composable
private fun GridScope.GridCellScope.FittingNeed(need: Property<Double>?) {
    if (need == null) return
    val value by need.collectAsState()
    Text(fittingValueText(value), modifier = Modifier.align(Alignment.CenterEnd), maxLines = 1)
}

@Composable
private fun GridScope.GridRowScope.ModuleSlotContent(
    module: Module,
    carousel: Carousel<ModuleType>,
    onTogglePrimaryState: () -> Unit,
) {
    cell(0) {
        val state by module.stateProperty.collectAsState()
        Icons.ModuleState(
            state,
            Modifier.fillMaxSize().onMousePress(consumeEvent = true) { onTogglePrimaryState() }
        )
    }
    cell(1) {
        CarouselSlotContent(carousel, module.type, Modifier.align(Alignment.CenterStart).fillMaxWidth()) { it.name }
    }
    cell(2) {
        FittingNeed(module.powerNeed)
    }
    cell(3) {
        FittingNeed(module.cpuNeed)
    }
    cell(4) {
        NumericCellContentWithTooltip(displayedModuleRange(module))
    }
    cell(5) {
        NumericCellContentWithTooltip(displayedModuleEffect(module.fit, module))
    }
}

@Composable
private fun GridScope.ModuleSlotRow(
    rowIndex: Int,
    slotGroup: SingleModuleSlot,
    module: Module,
    actions: ModuleSlotActions,
) {
    val carousel = rememberModuleCarousel(module.type)
    val clipboardManager = LocalClipboardManager.current
    val contextActions = remember(slotGroup, actions, clipboardManager) {
        listOf(
            SlotContextAction.cutToClipboard(clipboardManager, actions.clear, slotGroup::clipboardText),
            SlotContextAction.copyToClipboard(clipboardManager, slotGroup::clipboardText),
            SlotContextAction.pasteModule(clipboardManager, slotGroup.slotType) { actions.fit(it, false) },
            SlotContextAction.clear(actions.clear),
            SlotContextAction.togglePrimaryState { actions.setState(primaryToggledState(module)) },
            SlotContextAction.toggleOnline { actions.setState(onlineToggledState(module)) },
            SlotContextAction.toggleOverheated { actions.setState(overloadToggledState(module)) },
        )
    }

    SlotRow(
        rowIndex = rowIndex,
        // Cycling through the variations keeps the module's state and charge.
        keyShortcuts = Modifier.carouselShortcuts(carousel, module.type) { actions.fit(it, true) },
        contextActions = contextActions,
        editedRowContent = { onEditingCompleted ->
            EditedModuleRowContent(
                slotType = slotGroup.slotType,
                carousel = carousel,
                onModuleSelected = { moduleType ->
                    actions.fit(moduleType, moduleType in carousel)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
        content = {
            ModuleSlotContent(module, carousel) { actions.setState(primaryToggledState(module)) }
        },
    )
}

@Composable
private fun GridScope.EmptyModuleSlotRow(
    rowIndex: Int,
    slotType: ModuleSlotType,
    actions: ModuleSlotActions,
) {
    val clipboardManager = LocalClipboardManager.current
    val contextActions = remember(slotType, actions, clipboardManager) {
        listOf(SlotContextAction.pasteModule(clipboardManager, slotType) { actions.fit(it, false) })
    }
    SlotRow(
        rowIndex = rowIndex,
        contextActions = contextActions,
        editedRowContent = { onEditingCompleted ->
            EditedModuleRowContent(
                slotType = slotType,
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
        val autoSuggest: suspend (String) -> List<ChargeType> = { query -> itemTypesMatching(carousel.items, query) }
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
    val charge = module.loadedChargeFlow?.switchableCollectAsState()?.value
    val chargeType = charge?.type
    val carousel = rememberChargeCarousel(module.type)
    val autoSuggest = rememberChargeAutoSuggest(module.type, carousel)
    val clipboardManager = LocalClipboardManager.current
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
 * The section of the rack of [slotType]: its title and a row for each of the ship's slots, with a
 * row for the charge under each module that loads charges. Returns the number of rows; a ship
 * without slots of [slotType] gets no section.
 */
@Composable
fun GridScope.ModuleSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit, slotType: ModuleSlotType): Int {
    val slotCount by fit.modules.relevantSlotCount(slotType).collectAsState()
    if (slotCount == 0) return 0

    var rowIndex = firstRowIndex
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString("${slotType.displayName} Slots"))

    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val slotFlows = fit.modules.allSlotFlows(slotType)
    for (slotIndex in 0 until slotCount.coerceAtMost(slotFlows.size)) {
        val module = slotFlows[slotIndex].switchableCollectAsState().value
        val actions = rememberModuleSlotActions(fit, slotType, slotIndex, undoRedoQueue)
        if (module == null) {
            EmptyModuleSlotRow(rowIndex++, slotType, actions)
        } else {
            val slotGroup = remember(slotType, slotIndex, module) { SingleModuleSlot(slotType, slotIndex, module) }
            ModuleSlotRow(rowIndex++, slotGroup, module, actions)
            if (module.loadedChargeFlow != null) {
                ChargeSlotRow(rowIndex++, module, actions)
            }
        }
    }
    return rowIndex - firstRowIndex
}
