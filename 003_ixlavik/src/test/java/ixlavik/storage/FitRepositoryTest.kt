/*
 * Tests FitRepository against a temporary file. Fits are created, edited through a FittingEngine,
 * saved, renamed, copied, deleted and searched, and then the file is loaded into a new repository
 * to check what was written. Deleting a fit must also strip the hostile effects that other fits
 * took from it. A FitEditingAction must save the fit after both perform and revert.
 */
package ixlavik.storage

import eve.data.EveData
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

import ixlavik.FittingContext
import ixlavik.fitting.FittingEngine
import ixlavik.storage.StoredFit.StoredRemoteEffect
import ixlavik.ui.filteredBy
import ixlavik.ui.fiteditor.FitEditingAction
import ixlavik.utils.StoredCollection

class FitRepositoryTest {

    private val eveData = EveData.load()

    /**
     * Each test instance gets its own file that does not exist yet, so the first load starts
     * empty.
     */
    private val file: File = tempFile()

    /**
     * Each call reads the file again, and the default engine is a new one, so a reload checks what
     * was saved rather than what the test's engine holds.
     */
    private suspend fun load(fittingEngine: FittingEngine = FittingEngine(eveData)) = FitRepository.load(file, fittingEngine)

    @Test
    fun renameCopyDeleteAndSearch() = runBlocking {
        val fittingEngine = FittingEngine(eveData)
        val repository = load(fittingEngine)
        val fit = repository.newFit(eveData.shipTypeOrNull("Caracal")!!, tacticalMode = null, subsystems = null)
        val engineFit = repository.engineFitOf(fit)
        fittingEngine.modify { fitModule(engineFit, eveData.moduleTypeOrNull("Reactive Armor Hardener")!!, 0) }
        // The module fitted through the engine reaches the file only with this save; the reload
        // below finds it in the copy.
        repository.saveFit(engineFit)
        repository.rename(fit, "Brawler")
        val copy = repository.copy(fit)
        val vexorFit = repository.newFit(eveData.shipTypeOrNull("Vexor")!!, tacticalMode = null, subsystems = null)

        assertEquals(listOf("Brawler", "Brawler copy", "New Vexor"), repository.fitHandles.map { it.name })
        val shipName = { shipTypeId: Int -> eveData.shipTypeOrNull(shipTypeId)?.name }
        assertEquals(listOf(vexorFit), repository.fitHandles.filteredBy("vex", shipName))
        // Leading and trailing spaces and letter case are ignored, so " brawler " finds both
        // Brawler fits; an empty query keeps every handle.
        assertEquals(listOf(fit, copy), repository.fitHandles.filteredBy(" brawler ", shipName))
        assertEquals(repository.fitHandles.toList(), repository.fitHandles.filteredBy("", shipName))

        repository.delete(listOf(fit))
        assertTrue(fit.isDeleted)
        val reloaded = load()
        assertEquals(listOf("Brawler copy", "New Vexor"), reloaded.fitHandles.map { it.name })
        assertEquals(4403, reloaded.fitHandles[0].requireStoredFit().lowSlotRack[0]!!.itemId)
    }

    @Test
    fun deletingFitRemovesItsEffectsOnOtherFits() = runBlocking {
        // Writes the fits straight to the file, so fit 2 starts with a hostile effect whose source
        // is fit 1.
        StoredCollection(file, StoredFit.Serializer).run {
            add(storedFit(id = 1, shipTypeId = 621))
            add(storedFit(id = 2, shipTypeId = 626, hostileEffects = listOf(StoredRemoteEffect(1))))
        }
        val repository = load()
        val (source, target) = repository.fitHandles
        assertEquals(source.engineFit, target.engineFit.hostileEffects.value.single().source)

        repository.delete(listOf(source))
        assertTrue(target.engineFit.hostileEffects.value.isEmpty())
        // The removal is also written into the stored data of the remaining fit.
        assertTrue(load().fitHandles.single().requireStoredFit().hostileEffects.isEmpty())
    }

    @Test
    fun editingActionsSaveTheFit() = runBlocking {
        val fittingEngine = FittingContext.fittingEngine
        FittingContext.fitRepository = load(fittingEngine)
        val fitHandle = FittingContext.fitRepository.newFit(eveData.shipTypeOrNull("Caracal")!!, tacticalMode = null, subsystems = null)
        val hardener = eveData.moduleTypeOrNull("Reactive Armor Hardener")!!
        val action = object : FitEditingAction(fitHandle.engineFit) {
            override fun FittingEngine.ModificationScope.performEdit() {
                fitModule(fit, hardener, 1)
            }

            override fun FittingEngine.ModificationScope.revertEdit() {
                removeModule(fit, hardener.slotType, 1)
            }
        }
        suspend fun storedLowSlots() = load().fitHandles.single().requireStoredFit().lowSlotRack
        action.perform()
        assertEquals(listOf(null, 4403, null, null), storedLowSlots().map { it?.itemId })
        action.revert()
        assertEquals(listOf(null, null, null, null), storedLowSlots().map { it?.itemId })
    }
}
