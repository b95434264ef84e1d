/*
 * Helpers shared by the storage and editor tests: temporary fit files, fits made in the shared
 * FittingContext engine with a newly loaded repository, and a free-standing FitHandle for the list
 * tests.
 */
package ixlavik.storage

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.runBlocking

import ixlavik.FittingContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine

/**
 * A new fits file in the temp folder, not made yet and deleted when the tests end.
 */
internal fun tempFile(): File = File.createTempFile("fits", ".dat").also { it.delete(); it.deleteOnExit() }

/**
 * A new fit of the ship [shipName], edited by [edit], in the program's fitting engine, with the
 * program's fit repository loaded anew from a [tempFile].
 */
internal fun newFit(shipName: String, edit: FittingEngine.ModificationScope.(Fit) -> Unit = {}): Fit = runBlocking {
    // The repository is replaced first, so each call starts from an empty file instead of fits
    // left over from earlier tests.
    FittingContext.fitRepository = FitRepository.load(tempFile(), FittingContext.fittingEngine)
    FittingContext.fittingEngine.modify {
        // The edit runs in the same modification as the fit's creation.
        newFit(FittingContext.eveData.shipTypeOrNull(shipName)!!).also { edit(it) }
    }
}

/**
 * A handle of a Caracal fit that no repository holds; its name and deletion are snapshot state, as
 * a repository's handles' are.
 */
internal class TestFitHandle(name: String) : FitHandle {
    override var name by mutableStateOf(name)
    override val shipTypeId = 621
    override var isDeleted by mutableStateOf(false)
}
