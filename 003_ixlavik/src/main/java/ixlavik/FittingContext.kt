/*
 * Holds the game data, the fitting engine and the fit repository that the screens share, and
 * builds search functions over the game data. Reading fittingEngine first loads eveData, because
 * the engine is built from it. fitRepository must be assigned before modifyAndSave or anything
 * else reads it. Each AutoSuggest function returns a suspend lambda from the typed text to item
 * types, and every one of them filters through the single matching routine at the end.
 */
package ixlavik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import eve.data.BoosterType
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ShipType
import eve.data.TacticalModeType

import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.storage.FitRepository
import ixlavik.ui.fiteditor.rememberFittingDroneTypes

/**
 * What the program's screens share: the game data, the fitting engine and the fit repository.
 * The game data and the engine are made on first use; [fitRepository] is set once the fits are
 * loaded, at start.
 */
object FittingContext {

    val eveData: EveData by lazy { EveData.load() }

    /**
     * Built from eveData, so the first read of either one loads the game data; under lazy's
     * default synchronized mode, each load happens only once.
     */
    val fittingEngine: FittingEngine by lazy { FittingEngine(eveData) }

    /**
     * Reading this before main assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var fitRepository: FitRepository

    val autoSuggest = AutoSuggest

    /**
     * Edits [fit] in the fitting engine with [block], and then saves it.
     */
    suspend fun modifyAndSave(fit: Fit, block: FittingEngine.ModificationScope.() -> Unit) {
        // The save runs only after modify returns, so if block throws, nothing is saved.
        fittingEngine.modify(block)
        fitRepository.saveFit(fit)
    }

    /**
     * Suggestions of item types for a text the user types: the types whose name contains every
     * word of the text, ignoring case, sorted by name. A blank text gets no suggestions.
     */
    object AutoSuggest {

        val shipTypes: suspend (String) -> List<ShipType> = { query -> matching(eveData.shipTypes, query) }

        val boosterTypes: suspend (String) -> List<BoosterType> = { query -> matching(eveData.boosterTypes, query) }

        val implantTypes: suspend (String) -> List<ImplantType> = { query -> matching(eveData.implantTypes, query) }

        val droneTypes: suspend (String) -> List<DroneType> = { query -> matching(eveData.droneTypes, query) }

        /**
         * Suggests the tactical modes of [shipType].
         */
        fun tacticalModes(shipType: ShipType): suspend (String) -> List<TacticalModeType> {
            // A ship without tactical modes gets an empty collection, so every query on it then
            // suggests nothing.
            val tacticalModes = eveData.tacticalModeTypesOrNull(shipType)?.values.orEmpty()
            return { query -> matching(tacticalModes, query) }
        }

        /**
         * Suggests the boosters that go in [slot].
         */
        @Composable
        fun rememberForBoosterTypes(slot: Int): suspend (String) -> List<BoosterType> = remember(slot) {
            // remember(slot) keeps the filtered list across recompositions and filters again only
            // when slot changes.
            val boosterTypes = eveData.boosterTypes.filter { it.slot == slot }
            return@remember { query -> matching(boosterTypes, query) }
        }

        /**
         * Suggests the implants that go in [slot].
         */
        @Composable
        fun rememberForImplantTypes(slot: Int): suspend (String) -> List<ImplantType> = remember(slot) {
            val implantTypes = eveData.implantTypes.filter { it.slot == slot }
            return@remember { query -> matching(implantTypes, query) }
        }

        /**
         * Suggests the drones that [fit] can take, in a [newGroup] or in place of a fitted one.
         */
        @Composable
        fun rememberForDroneTypes(fit: Fit, newGroup: Boolean): suspend (String) -> List<DroneType> {
            val droneTypes = rememberFittingDroneTypes(eveData.droneTypes, fit, newGroup)
            // The lambda is rebuilt only when the drone list from rememberFittingDroneTypes
            // changes.
            return remember(droneTypes) { { query -> matching(droneTypes, query) } }
        }

        /**
         * The [itemTypes] whose name contains every word of [query], as the [matching] below.
         */
        fun <T : EveItemType> matching(itemTypes: Collection<T>, query: String): List<T> = matching(itemTypes, query) { it.name }

        /**
         * The [items] whose [name] contains every word of [query], ignoring case, sorted by name. A
         * blank query matches nothing.
         */
        fun <T> matching(items: Collection<T>, query: String, name: (T) -> String): List<T> {
            // Splits on runs of whitespace, so "  hob  ii " gives [hob, ii], and "Hobgoblin II"
            // matches because it contains both words, in any order. A blank query splits to one
            // empty string, which the filter drops, leaving no words.
            val words = query.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (words.isEmpty()) return emptyList()
            return items
                .filter { item -> words.all { name(item).contains(it, ignoreCase = true) } }
                .sortedBy(name)
        }
    }
}
