/*
 * Renders the drones part of the fit editor grid: a title row showing capacity and bandwidth
 * usage, one row per fitted drone group, and a trailing empty row for adding a group. Every change
 * is built as a FitEditingAction that can perform and revert itself, and rememberDroneSlotActions
 * connects these actions to a given slot index and the undo/redo queue. Sizes for new or replaced
 * groups come from replacementGroupSize, which limits the count by the fit's bandwidth, capacity
 * and active drone limit. Row cells are drawn through a DroneSlotContentProvider, and the mutation
 * dialog turns what it changed into one undo entry when it closes.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

import compose.input.onMousePress
import compose.widgets.GridScope

import eve.data.Attribute
import eve.data.DroneType

import kotlin.math.min

import kotlinx.coroutines.runBlocking

import ixlavik.FittingContext
import ixlavik.TestTags
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.maxDroneGroupSize
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.effectcolumn.displayedDroneEffect
import ixlavik.utils.LocalCompositionCounters
import ixlavik.utils.StableValue
import ixlavik.utils.collectAsState
import ixlavik.utils.onEmptyQueryReturn

/**
 * Default provider that DroneSection passes to every DroneSlotRow; it only forwards its arguments
 * to the private DroneSlotContent composable.
 */
private val DroneSlotContent = object : DroneSlotContentProvider {
	@Composable
	override fun content(
		scope: GridScope.GridRowScope,
		droneGroup: DroneGroup,
		carousel: Carousel<CarouselDroneType>?,
		toggleActive: () -> Unit
	) {
		DroneSlotContent(scope, droneGroup, carousel, toggleActive)
	}
}

/**
 * Checks both limits that activating this group would raise. Example: 50 of 75 bandwidth used,
 * plus a group of 5 drones needing 25 in total, gives 75 ≤ 75, so bandwidth passes; the active
 * count is then checked the same way using the group size. Only the activating branch of
 * toggleActive calls this; deactivating is never blocked.
 */
private fun canMakeActive(droneGroup: DroneGroup): Boolean {
	val drones = droneGroup.fit.drones
	return drones.bandwidth.used.value + droneGroup.totalBandwidth.value <= drones.bandwidth.total.value &&
			drones.activeCount.used.value + droneGroup.size <= drones.activeCount.total.value
}

/** Creates an action to add a drone group to the fit. */
private fun addDroneGroupAction(fit: Fit, droneType: DroneType, size: Int) : FitEditingAction {
	// The slot index equals the current number of fitted groups, so the new group is placed after
	// the last one. A null isActive leaves the new group's active state unspecified.
	return DroneGroupReplacement(fit,
		previous = null,
		replacement = DroneGroupInfo(
			slotIndex = fit.drones.fitted.size,
			droneType = droneType,
			size = size,
			isActive = null))
}

/** Creates an action to completely remove the drone group at the given [slotIndex]. */
private fun removeDroneGroupAction(fit: Fit, slotIndex: Int) : FitEditingAction {
	// The removed group's type, size and active state are stored as the previous value, so undo
	// can rebuild the same group in the same slot.
	val droneGroup = fit.drones.fitted[slotIndex]
	return DroneGroupReplacement(fit,
		previous = DroneGroupInfo(
			slotIndex = slotIndex,
			droneType = droneGroup.type,
			size = droneGroup.size,
			isActive = droneGroup.isActive),
		replacement = null)
}

/**
 * Creates a [FitEditingAction] to replace the drone group at [slotIndex] with a different drone type.
 * When [preserveActiveState] is `true`, preserves the active status of the replaced group; otherwise
 * the new group's active state is left unspecified. If this replacement has no effect (it replaces a
 * group with the same drone type _and_ size), this method will return `null` instead.
 */
internal fun replaceDroneGroupAction(
	fit: Fit,
	slotIndex: Int,
	droneType: DroneType,
	size: Int,
	preserveActiveState: Boolean
) : FitEditingAction? {
	val droneGroup = fit.drones.fitted[slotIndex]
	if (droneGroup.type == droneType && droneGroup.size == size) {
		//	Nothing to do
		return null
	}
	// Without preservation the new group's state is passed as null, the same as for a newly added
	// group.
	val newDroneGroupActiveState = if (preserveActiveState) droneGroup.isActive else null
	return DroneGroupReplacement(fit,
		previous = DroneGroupInfo(
			slotIndex = slotIndex,
			droneType = droneGroup.type,
			size = droneGroup.size,
			isActive = droneGroup.isActive),
		replacement = DroneGroupInfo(
			slotIndex = slotIndex,
			droneType = droneType,
			size = size,
			isActive = newDroneGroupActiveState))
}

/** Creates an edit action that changes the size of the drone group at [slotIndex] to [newSize]. */
fun setDroneGroupSizeAction(
	fit: Fit,
	slotIndex: Int,
	newSize: Int) : FitEditingAction? {
	val droneGroup = fit.drones.fitted[slotIndex]
	val prevSize = droneGroup.size
	// Returning null for an unchanged size means callers queue nothing. addAmount depends on this
	// through its ?.let.
	if (prevSize == newSize) {
		return null
	}
	return object : FitEditingAction(fit) {
		override fun FittingEngine.ModificationScope.performEdit() {
			// The group is looked up by slot index each time the edit runs, not captured here, so
			// perform and revert act on whatever group is in that slot at that moment.
			setSize(fit.drones.fitted[slotIndex], newSize)
		}
		override fun FittingEngine.ModificationScope.revertEdit() {
			setSize(fit.drones.fitted[slotIndex], prevSize)
		}
	}
}

/** Returns an action that toggles the active state of the drone group at [slotIndex]. */
fun toggleDroneActiveStateAction(fit: Fit, slotIndex: Int) : FitEditingAction {
	// The target state is computed once, when the action is created. Revert sets its negation, so
	// redo and undo always flip between the same two fixed states.
	val newState = !fit.drones.fitted[slotIndex].isActive
	return object : FitEditingAction(fit) {
		override fun FittingEngine.ModificationScope.performEdit() {
			setActive(fit.drones.fitted[slotIndex], newState)
		}
		override fun FittingEngine.ModificationScope.revertEdit() {
			setActive(fit.drones.fitted[slotIndex], !newState)
		}
	}
}

@Composable
private fun EditedDroneRowContent(
	scope: GridScope.GridRowScope,
	fit: Fit,
	currentDrone: DroneGroup?,
	carousel: Carousel<CarouselDroneType>?,
	onDroneSelected: (DroneType) -> Unit,
	onEditingCancelled: () -> Unit) {
	// Replaces the normal row cells with the drone selector while the row is being edited.
	return scope.EditedRowContent {
		DroneSelector(this, fit, currentDrone, carousel, onDroneSelected, onEditingCancelled)
	}
}

@Composable
private fun rememberDroneAutoSuggest(
	fit: Fit, carousel: Carousel<CarouselDroneType>?
) : suspend (String) -> List<DroneType>? {
	// Only the empty row, which adds a new group, has no carousel.
	val autoSuggest = FittingContext.autoSuggest.rememberForDroneTypes(fit, newGroup = carousel == null)
	// Remembered per suggester and carousel. An empty query returns the carousel's drone types
	// instead of searching. For the empty row, variations is null.
	return remember(autoSuggest, carousel) {
		val variations = carousel?.items?.map { it.droneType }
		autoSuggest onEmptyQueryReturn { variations }
	}
}

/**
 * For example, an amount of 5 gives "5", then AmountSeparator, then the type name.
 */
internal fun droneGroupDisplayText(amount: Int, type: DroneType) = buildString {
	append(amount)
	append(AmountSeparator)
	append(type.name)
}

@Composable
private fun DroneSelector(
	cell: GridScope.GridCellScope,
	fit: Fit,
	currentDrone: DroneGroup?,
	carousel: Carousel<CarouselDroneType>?,
	onDroneSelected: (DroneType) -> Unit,
	onEditingCancelled: () -> Unit
) {
	val autoSuggest = rememberDroneAutoSuggest(fit, carousel)
	// Each suggestion shows the group size that selecting it would produce, computed with the same
	// replacementGroupSize used when the choice is applied.
	cell.ItemSelector(
		onDroneSelected,
		onEditingCancelled,
		autoSuggest = autoSuggest,
		suggestedItemContent = { droneType, _ ->
			val droneAmount = replacementGroupSize(fit, currentDrone, droneType)
			Text(droneGroupDisplayText(droneAmount, droneType))
		},
		hint = "Drone name")
}

/** Draws the active/inactive state icon of the drone group. */
@Composable
fun DroneStateIcon(
	droneGroup: DroneGroup,
	modifier: Modifier = Modifier,
	toggleActive: () -> Unit) {

	// Collecting the property makes the icon recompose when the group's active state changes.
	// Pressing the icon consumes the press and calls toggleActive.
	val isActive by droneGroup.activeProperty.collectAsState()
	Icons.DroneGroupState(
		isActive = isActive,
		modifier = modifier.onMousePress(consumeEvent = true) { toggleActive() })
}

@Composable
private fun DroneSlotContent(
	scope: GridScope.GridRowScope,
	droneGroup: DroneGroup,
	carousel: Carousel<CarouselDroneType>?,
	toggleActive: () -> Unit) {

	//	Active state
	scope.cell(0) {
		// The state icon fills its cell; the carousel, range and effect cells follow.
		DroneStateIcon(droneGroup, Modifier.fillMaxSize(), toggleActive)
	}

	//	Drone carousel + name
	scope.cell(1, 3) {
		// The label is built from the carousel item's amount and type, so it reads the same way as
		// the selector suggestions.
		CarouselSlotContent(
			carousel,
			CarouselDroneType(droneGroup),
			modifier = Modifier.align(Alignment.CenterStart).fillMaxWidth(),
			labelProducer = { droneGroupDisplayText(it.amount, it.droneType) })
	}
	//	Range
	scope.cell(4) {
		NumericCellContentWithTooltip(displayedDroneRange(droneGroup))
	}
	//	Effect
	scope.cell(5) {
		NumericCellContentWithTooltip(displayedDroneEffect(droneGroup))
	}
}

//	Number of drones to use when creating/replacing a drone group: the largest group that fits the
//	fit's bandwidth, capacity and active drone count, capped at the current group size (when replacing)
//	and, when creating, to the capacity left in the drone bay
private fun replacementGroupSize(
	fit: Fit, currentDroneGroup: DroneGroup?, replacementDroneType: DroneType) =
	replacementGroupSize(
		fit.drones.bandwidth.total.value,
		fit.drones.capacity.total.value - if (currentDroneGroup == null) fit.drones.capacity.used.value else 0,
		fit.drones.activeCount.total.value,
		currentDroneGroup,
		replacementDroneType)

/**
 * Example of a replacement: a group of 5 swapped to a type whose maxDroneGroupSize is 3 gives
 * min(3, 5) = 3; with a max of 8 it gives 5. With no current group, the Int.MAX_VALUE fallback
 * leaves just the max.
 */
private fun replacementGroupSize(
	fitBandwidth: Double,
	fitCapacity: Int,
	maxActiveDrones: Int,
	currentDroneGroup: DroneGroup?,
	replacementDroneType: DroneType): Int {

	//	Replacing a group with the same drone type keeps its size
	if (replacementDroneType == currentDroneGroup?.type) {
		// The type comparison can only succeed when currentDroneGroup is non-null, so its size can
		// be read here without a null check.
		return currentDroneGroup.size
	}
	return min(
		maxDroneGroupSize(replacementDroneType, fitBandwidth, fitCapacity, maxActiveDrones),
		currentDroneGroup?.size ?: Int.MAX_VALUE)
}

/** Captures a [DroneGroup] as it stands at the moment of the `@Composable` call. */
@Composable
fun CarouselDroneType(droneGroup: DroneGroup) : CarouselDroneType {
	// Size is read through collectAsState, so the returned item follows later size changes on
	// recomposition. The type is read directly.
	val size by droneGroup.sizeProperty.collectAsState()
	return CarouselDroneType(droneGroup.type, size)
}

@Composable
private fun rememberDroneCarousel(fit: Fit, droneGroup: DroneGroup) : Carousel<CarouselDroneType> {

	val coroutineScope = rememberCoroutineScope()

	val droneTypes = rememberCarouselDroneTypes(droneGroup.type, fit)

	//	Drone amount for each drone type, based on the fit's bandwidth, capacity and active count.
	//	Recomputed when the set of drone types changes, or when the amount for the fitted drone type
	//	doesn't match the size of the fitted drone group.
	val fitBandwidth by fit.drones.bandwidth.total.collectAsState(coroutineScope)
	val fitCapacity by fit.drones.capacity.total.collectAsState(coroutineScope)
	val maxActiveDrones by fit.drones.activeCount.total.collectAsState(coroutineScope)
	// Reads the three collected totals at call time, so every recomputation uses the current fit
	// limits.
	fun computeDroneAmounts() = droneTypes
		.associateWith { replacementGroupSize(
			fitBandwidth, fitCapacity, maxActiveDrones, droneGroup, it) }
	val amountByDroneType = remember(droneTypes) { mutableStateOf(computeDroneAmounts()) }
	val groupSize by droneGroup.sizeProperty.collectAsState(coroutineScope)
	// For the fitted type, replacementGroupSize returns the group's own size, so this check fires
	// after a resize. Example: growing the group from 3 to 4 leaves the stored amount at 3, which
	// does not match 4, so all amounts are recomputed. Writing the state here causes one more
	// recomposition.
	if (amountByDroneType.value[droneGroup.type] != groupSize) {
		amountByDroneType.value = computeDroneAmounts()
	}
	// The carousel is rebuilt only when a new map is stored. Its item order follows droneTypes,
	// because associateWith keeps insertion order.
	return remember(amountByDroneType.value) {
		Carousel(amountByDroneType.value.entries.map { CarouselDroneType(it.key, it.value) })
	}
}

/**
 * A pasted entry without an amount becomes 1, and any amount is capped by maxGroupSize. Example:
 * pasting 10 drones when at most 5 fit produces a group of 5.
 */
private fun pasteDrones(
	companion: SlotContextAction.Companion,
	clipboardManager: ClipboardManager,
	fit: Fit,
	fitDrones: (DroneType, Int) -> Unit
) = companion.pasteFromClipboard(clipboardManager, pasteDroneTypes) { (droneType, amount) ->
	fitDrones(droneType, min(amount ?: 1, maxGroupSize(fit, droneType)))
}

private fun revertToBase(
	companion: SlotContextAction.Companion,
	droneGroup: DroneGroup,
	actions: DroneSlotActions
): SlotContextAction {
	// Refits the slot with the base type at the current group size, passing the same third
	// argument that the carousel and selector replacements use.
	val droneType = droneGroup.type
	return companion.revertToBase(droneType) {
		actions.fit(droneType.baseType, droneGroup.size, true)
	}
}

@Composable
fun GridScope.DroneSlotRow(
	rowIndex: Int,
	testTag: String,
	droneGroupValue: StableValue<DroneGroup>,
	isValid: Boolean,
	actions: DroneSlotActions,
	slotContentProvider: DroneSlotContentProvider) {

	// Records a recomposition under this row's test tag, only when counters are provided through
	// the composition local.
	LocalCompositionCounters.current?.recomposed(testTag)
	val droneGroup = droneGroupValue.value
	val fit = droneGroup.fit
	val droneType = droneGroup.type
	val carousel = rememberDroneCarousel(fit, droneGroup)
	// A non-null value opens the mutation dialog at the end of this function; the dialog's close
	// request resets it to null.
	var droneTypeBeingMutated by remember { mutableStateOf<DroneType?>(null) }
	val clipboardManager = LocalClipboardManager.current
	val contextActions = remember(fit, droneGroup, actions, clipboardManager, droneType) {
		// listOfNotNull drops any entry that a factory returns as null, so the menu only lists the
		// actions those factories produced.
		listOfNotNull(
			SlotContextAction.cutToClipboard(clipboardManager, actions.clear, droneGroup::clipboardText),
			SlotContextAction.copyToClipboard(clipboardManager, droneGroup::clipboardText),
			pasteDrones(SlotContextAction.Companion, clipboardManager, fit) { pastedDroneType, amount ->
				actions.fit(pastedDroneType, amount, false)
			},
			SlotContextAction.clear(actions.clear),
			SlotContextAction.addOneItem(actions.addAmount),
			SlotContextAction.removeOneItem(actions.addAmount, true),
			SlotContextAction.togglePrimaryState(actions.toggleActive),
			SlotContextAction.mutate(droneType) { droneTypeBeingMutated = droneType },
			SlotContextAction.editMutation(droneType) { droneTypeBeingMutated = droneType },
			revertToBase(SlotContextAction.Companion, droneGroup, actions),
		)
	}

	// Carousel shortcuts fit the chosen type with the amount already computed for it in the
	// carousel.
	val keyShortcuts = Modifier.carouselShortcuts(carousel, CarouselDroneType(droneGroup)) { (newDroneType, amount) ->
		actions.fit(newDroneType, amount, true)
	}
	SlotRow(
		rowIndex,
		modifier = Modifier
			.testTag(testTag),
		keyShortcuts,
		contextActions,
		isValid,
		editedRowContent = { onEditingCompleted ->
			EditedDroneRowContent(
				this,
				droneGroup.fit,
				droneGroup,
				carousel,
				{ newDroneType ->
					val amount = carousel.items.firstOrNull { it.droneType == newDroneType }?.amount
						?: replacementGroupSize(fit, droneGroup, newDroneType)
					// The carousel's precomputed amount is used when the type is in the carousel;
					// otherwise the amount is computed on the spot, and editing ends after
					// fitting.
					actions.fit(newDroneType, amount, true)
					onEditingCompleted()
				},
				onEditingCompleted)
		},
		content = { slotContentProvider.content(this, droneGroup, carousel,
			actions.toggleActive) })
	droneTypeBeingMutated?.let {
		// The slot index is found again by identity from the current fitted list each time the
		// dialog composes.
		val slotIndex = fit.drones.fitted.indexOf(droneGroup)
		val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
		val onCloseRequest = { droneTypeBeingMutated = null }
		DroneSlotMutationDialog(fit, slotIndex, it, actions, undoRedoQueue, onCloseRequest)
	}
}

@Composable
private fun DroneSlotMutationDialog(
	fit: Fit,
	slotIndex: Int,
	droneType: DroneType,
	actions: DroneSlotActions,
	undoRedoQueue: FitEditorUndoRedoQueue,
	onCloseRequest: () -> Unit
) {
	// Holds the latest type replacement made in the dialog. It is passed back into each later
	// replacement, and the final value goes into the undo entry.
	var performedAction: FitEditingAction? by remember { mutableStateOf(null) }
	// Snapshot of the mutated attribute values when the dialog opened, kept for undo. Recomputed
	// only if the drone type passed in changes.
	val originalMutatedAttributeValues = remember(droneType) { droneType.mutation
		?.mutatedAttributesAndValues()?.toTypedArray() }
	var updatedMutatedAttributeValues by remember(slotIndex) {
		mutableStateOf<List<Pair<Attribute<*>, Double>>?>(null) }
	DroneMutationDialog(
		droneType = droneType,
		changeDroneType = { replacementDroneType ->
			runBlocking {
				// runBlocking runs the suspend replacement to completion inside the callback
				// before the state is updated.
				performedAction = replaceDroneMutation(replacementDroneType, actions, performedAction)
			}
		},
		updateAttributes = { newAttributes ->
			(newAttributes ?: originalMutatedAttributeValues)?.let {
				// The type is read from the slot again, because changeDroneType may have already
				// put a different group there.
				val editedDroneType = fit.drones.fitted[slotIndex].type
				runBlocking { saveDroneMutation(fit, editedDroneType, it) }
				updatedMutatedAttributeValues = newAttributes?.let {
					fit.drones.fitted[slotIndex].type.mutation!!.mutatedAttributesAndValues()
				}
			}},
		onCloseRequest = {
			val replacementMutatedAttributeValues = updatedMutatedAttributeValues?.toTypedArray()
			if (performedAction != null || replacementMutatedAttributeValues != null) {
				// Type replacement and attribute edits are combined into one entry. It is appended
				// rather than performed, since the dialog has already applied both.
				undoRedoQueue.append(
					DroneMutationUndoAction(
						replacement = replacementMutatedAttributeValues,
						fit = fit,
						droneTypeFittingAction = performedAction,
						droneGroupSlotIndex = slotIndex,
						previousMutatedAttributeValues = originalMutatedAttributeValues),
					false)
			}
			onCloseRequest()
		})
}

@Composable
private fun EmptyDroneSlotRow(
	scope: GridScope,
	rowIndex: Int,
	fit: Fit,
	fitDroneGroup: (DroneType, Int) -> Unit) {
	val clipboardManager = LocalClipboardManager.current
	scope.SlotRow(
		rowIndex,
		modifier = Modifier
			.testTag("drone-row-empty"),
		contextActions = remember(fit, fitDroneGroup, clipboardManager) {
			// The empty row offers only paste; the pasted group goes through fitDroneGroup, the
			// same add path used by the selector.
			listOf(pasteDrones(SlotContextAction.Companion, clipboardManager, fit, fitDroneGroup))
		},
		editedRowContent = { onEditingCompleted -> EditedDroneRowContent(
			this, fit, currentDrone = null, carousel = null,
			onDroneSelected = { droneType ->
				fitDroneGroup(droneType, replacementGroupSize(fit, null, droneType))
				onEditingCompleted()
			},
			onEditingCancelled = onEditingCompleted) },
		content = { EmptySlotRow("Add Drones...") })
}

@Composable
private fun droneSectionTitle(fit: Fit) : AnnotatedString {
	return buildAnnotatedString {
		append("Drones")
		val (capacityText, capacityIsValid) =
			resourceUseText(fit.drones.capacity, droneCapacityLabel)
		val (bandwidthText, bandwidthIsValid) =
			resourceUseText(fit.drones.bandwidth, droneBandwidthLabel)

		// The error color is applied only to the capacity or bandwidth part whose usage
		// resourceUseText reports as invalid.
		val errorColor = IxlavikTheme.colors.base().errorContent
		withStyle(IxlavikTheme.textStyles.fitEditorSectionTitleExtraInfo) {
			append("  ")
			append(withValidUsageStyle("$capacityText capacity", capacityIsValid, errorColor))
			append("  ")
			append(withValidUsageStyle("$bandwidthText bandwidth", bandwidthIsValid, errorColor))
		}
	}
}

/**
 * Uses the fit's total capacity, unlike the empty-row path of replacementGroupSize, which
 * subtracts capacity already used.
 */
private fun maxGroupSize(fit: Fit, droneType: DroneType) = maxDroneGroupSize(
	droneType,
	fit.drones.bandwidth.total.value,
	fit.drones.capacity.total.value,
	fit.drones.activeCount.total.value)

@Composable
public fun rememberDroneSlotActions(fit: Fit, slotIndex: Int,
	undoRedoQueue: FitEditorUndoRedoQueue
): DroneSlotActions = rememberSlotActions(fit, slotIndex, undoRedoQueue) {
	// Every handler looks up the group by slotIndex when it runs. Toggling deactivates freely but
	// activates only if canMakeActive allows it; otherwise it does nothing. addAmount never goes
	// below 1: a group of 1 with -1 stays 1, the action is null, and nothing is queued.
	DroneSlotActions(
		fit = DroneSlotActionHandler(this, fit, slotIndex, undoRedoQueue),
		replaceDroneAction = { droneType: DroneType ->
			replaceDroneGroupAction(fit, slotIndex, droneType, replacementGroupSize(fit, fit.drones.fitted[slotIndex], droneType), true)
		},
		toggleActive = {
			val droneGroup = fit.drones.fitted[slotIndex]
			if (droneGroup.isActive || canMakeActive(droneGroup))
				undoRedoQueue.performAndAppend(toggleDroneActiveStateAction(fit, slotIndex))
		},
		clear = {
			undoRedoQueue.performAndAppend(removeDroneGroupAction(fit, slotIndex))
		},
		addAmount = { amount: Int ->
			setDroneGroupSizeAction(fit, slotIndex, maxOf(1, fit.drones.fitted[slotIndex].size + amount))?.let {
				undoRedoQueue.performAndAppend(it)
			}
		})
}


@Composable
fun GridScope.DroneSection(
	firstRowIndex: Int,
	isFirst: Boolean = false,
	fit: Fit
): Int {

	// Counts rows as they are emitted so the function can report how many it used.
	var rowIndex = firstRowIndex

	val coroutineScope = rememberCoroutineScope()

	//	If the ship can't fit drones and there are no fitted drones, the drones section is
	//	omitted entirely
	val canFitDrones by fit.drones.canFitDrones.collectAsState(coroutineScope)
	val droneGroups by fit.drones.fittedProperty.collectAsState(coroutineScope)
	val hasDrones by derivedStateOf { droneGroups.isNotEmpty() }
	// Returning 0 means no rows were emitted, not even the title.
	if (!canFitDrones && !hasDrones) {
		return 0
	}

	SectionTitleRow(rowIndex++, isFirst, droneSectionTitle(fit))

	val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
	// Each row gets actions remembered for its own slot index, and every row is marked valid or
	// invalid by whether the ship can fit drones.
	droneGroups.forEachIndexed { slotIndex, droneGroup ->
		DroneSlotRow(
			rowIndex++,
			TestTags.FitEditor.droneRow(slotIndex),
			StableValue(droneGroup),
			canFitDrones,
			rememberDroneSlotActions(fit, slotIndex, undoRedoQueue),
			DroneSlotContent)
	}
	// The empty add row is always emitted after the groups whenever the section is shown.
	EmptyDroneSlotRow(this, rowIndex++, fit) { droneType, amount ->
		undoRedoQueue.performAndAppend(addDroneGroupAction(fit, droneType, amount))
	}
	// Example: 3 fitted groups use 1 title row, 3 group rows and 1 empty row, so this returns 5.
	return rowIndex - firstRowIndex
}
