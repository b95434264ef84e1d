/*
 * Starts the desktop program. It loads the fits synchronously, hands the repository to
 * FittingContext, starts a background warm-up, and then runs the Compose application.
 * IxlavikWindowManager holds which fit the main window shows and which fits have secondary
 * windows; the composable reads that state, and the FitOpener built here writes it. Every window
 * goes through IxlavikWindow, which gives its content the window, its state, its key shortcuts and
 * the theme. Every fit is drawn by FitContent: its editor beside five statistics panels.
 */
package ixlavik

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import compose.utils.KeyShortcutsManager
import compose.utils.LocalWindowState
import compose.utils.ProvideKeyShortcutsManager
import compose.utils.ProvideLocalWindow

import eve.data.SubsystemType
import eve.data.utils.valueByEnum

import ixlavik.fitting.Fit
import ixlavik.storage.FitHandle
import ixlavik.storage.FitRepository
import ixlavik.ui.FitCopier
import ixlavik.ui.FitList
import ixlavik.ui.FitOpener
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.FitEditor
import ixlavik.ui.fiteditor.LocalFitOpener
import ixlavik.ui.fiteditor.initialTacticalMode
import ixlavik.ui.fitstats.DefenseStats
import ixlavik.ui.fitstats.FirepowerStats
import ixlavik.ui.fitstats.FittingResourceStats
import ixlavik.ui.fitstats.MiscStats
import ixlavik.ui.fitstats.TargetingStats

/**
 * Loads the game data and the fits, warms up the fitting engine and the screens in the
 * background, and opens the main window.
 */
fun main() {
    // runBlocking holds the main thread until every fit is loaded, so the windows open only on a
    // filled repository. Loading uses the shared engine, whose first read loads the game data.
    val fitRepository = runBlocking {
        FitRepository.load(FitRepository.fitsFile(), FittingContext.fittingEngine)
    }
    // Assigned before the UI starts, because FittingContext.modifyAndSave reads it.
    FittingContext.fitRepository = fitRepository
    // The warm-up runs on the Default dispatcher while the windows open, in a scope that nothing
    // cancels.
    CoroutineScope(Dispatchers.Default).launch { warmup() }
    // application blocks until the program exits, so main ends with it.
    application {
        IxlavikApplication(fitRepository)
    }
}

/**
 * Runs the warm-up of the fitting engine and the screens on a temporary fit, so that the first fit
 * the user opens shows quickly. Nothing is warmed up if the game data lacks one of its items.
 */
private suspend fun warmup() {
    val eveData = FittingContext.eveData
    // Any missing item ends the warm-up early, with nothing done.
    val caracal = eveData.shipTypeOrNull("Caracal") ?: return
    val smallCapacitorBooster = eveData.moduleTypeOrNull("Small Capacitor Booster II") ?: return
    val capBoosterCharge = eveData.chargeTypeOrNull("Cap Booster 100") ?: return
    val reactiveArmorHardener = eveData.moduleTypeOrNull("Reactive Armor Hardener") ?: return
    TempFittingScope.create(caracal).warmupFit(caracal, smallCapacitorBooster, capBoosterCharge, reactiveArmorHardener)
}

/**
 * The main window, with the fit list beside the fit the window shows, and one secondary window for
 * each fit the window manager has in one.
 */
@Composable
private fun ApplicationScope.IxlavikApplication(fitRepository: FitRepository) {
    // The main window opens at 1400 by 900 dp.
    val mainWindowState = rememberWindowState(size = DpSize(1400.dp, 900.dp))
    val coroutineScope = rememberCoroutineScope()
    // Remembered without keys, so one manager lives for the whole application and keeps its fit
    // state across recompositions.
    val windowManager = remember { IxlavikWindowManager(mainWindowState, coroutineScope) }
    // The same opener is provided to the main window and to every secondary window. Opening in the
    // current window therefore always shows the fit in the main window, even when a secondary
    // window asks.
    val fitOpener = remember(windowManager) {
        object : FitOpener {
            override val canOpenFitsInCurrentWindow: Boolean
                get() = true

            override fun openFitInCurrentWindow(newFitHandle: FitHandle) {
                windowManager.showFitInMainWindow(newFitHandle)
            }

            override fun openFitInSecondaryWindow(newFitHandle: FitHandle) {
                windowManager.openFitInSecondaryWindow(newFitHandle)
            }
        }
    }
    // Copies are launched on the composition's coroutine scope, so the call returns at once and
    // the copy finishes later.
    val fitCopier = remember(fitRepository) {
        object : FitCopier {
            override fun copy(fitHandle: FitHandle) {
                coroutineScope.launch { fitRepository.copy(fitHandle) }
            }
        }
    }

    // The title follows the fit the main window shows and falls back to the program's name when
    // none is open. Closing this window exits the whole application, secondary windows included.
    IxlavikWindow(
        title = windowManager.fitHandleInMainWindow?.name ?: "Ixlavik",
        state = mainWindowState,
        onCloseRequest = ::exitApplication,
    ) {
        Row {
            FitList(
                fitHandles = fitRepository.fitHandles,
                fitOpener = fitOpener,
                fitCopier = fitCopier,
                onRenameFit = { fitHandle, name -> coroutineScope.launch { fitRepository.rename(fitHandle, name) } },
                onDeleteFits = { fitHandles -> coroutineScope.launch { fitRepository.delete(fitHandles) } },
                onNewFit = { shipType ->
                    coroutineScope.launch {
                        // For ships with subsystems, each kind gets the first subsystem type of
                        // that kind; first() throws if a kind has none, so every kind needs at
                        // least one type. Other ships get null.
                        val subsystems = if (!shipType.usesSubsystems) null else {
                            val subsystemTypes = FittingContext.eveData.subsystemTypes(shipType)
                            valueByEnum<SubsystemType.Kind, SubsystemType> { kind -> subsystemTypes[kind].first() }
                        }
                        // The new fit is shown in the main window only after the repository has
                        // made it.
                        val fitHandle = fitRepository.newFit(shipType, initialTacticalMode(shipType), subsystems)
                        windowManager.showFitInMainWindow(fitHandle)
                    }
                },
                modifier = Modifier.width(IxlavikTheme.sizes.fitListWidth).fillMaxHeight(),
            )
            Divider(Modifier.fillMaxHeight().width(1.dp))
            val fitHandle = windowManager.fitHandleInMainWindow
            if (fitHandle == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Open a fit from the list, or make a new one")
                }
            } else {
                // key(fitHandle) makes a switch to another fit drop the old fit's composition
                // state instead of passing it to the new one.
                key(fitHandle) {
                    CompositionLocalProvider(LocalFitOpener provides fitOpener) { FitContent(fitRepository.engineFitOf(fitHandle)) }
                }
            }
        }
    }

    // Keying each window by its handle keeps that window's remembered state, such as its size,
    // with its fit when other windows open or close.
    for (fitHandle in windowManager.fitHandlesInSecondaryWindows) {
        key(fitHandle) {
            // Secondary windows open at 1000 by 800 dp.
            val windowState = rememberWindowState(size = DpSize(1000.dp, 800.dp))
            IxlavikWindow(
                title = fitHandle.name,
                state = windowState,
                onCloseRequest = { windowManager.closeFitSecondaryWindow(fitHandle) },
            ) {
                // Keyed on window, the registration runs once the window exists and runs again
                // only if the window object changes.
                LaunchedEffect(window) {
                    windowManager.registerSecondaryFitWindow(fitHandle, window)
                }
                CompositionLocalProvider(LocalFitOpener provides fitOpener) { FitContent(fitRepository.engineFitOf(fitHandle)) }
            }
        }
    }
}

/**
 * A window of the program. It provides the window, its state and a key shortcuts manager to its
 * content, and routes its key events to that manager.
 */
@Composable
private fun IxlavikWindow(
    title: String,
    state: WindowState,
    onCloseRequest: () -> Unit,
    content: @Composable FrameWindowScope.() -> Unit,
) {
    // Each window has its own shortcuts manager, and Window feeds it every key event.
    val keyShortcutsManager = remember { KeyShortcutsManager() }
    Window(
        onCloseRequest = onCloseRequest,
        state = state,
        title = title,
        onKeyEvent = keyShortcutsManager::onKeyEvent,
    ) {
        // The providers wrap the theme and the Surface, so content sees the window, its state and
        // the shortcuts manager.
        ProvideLocalWindow {
            CompositionLocalProvider(LocalWindowState provides state) {
                ProvideKeyShortcutsManager(keyShortcutsManager) {
                    IxlavikTheme {
                        Surface {
                            content()
                        }
                    }
                }
            }
        }
    }
}

/**
 * The editor of [fit] beside its statistics.
 */
@Composable
fun FitContent(fit: Fit) {
    // The editor takes all the width left beside the fixed 440 dp statistics column, and that
    // column scrolls on its own.
    Row(Modifier.fillMaxSize()) {
        FitEditor(fit, Modifier.weight(1f).fillMaxHeight())
        Column(
            modifier = Modifier
                .width(440.dp)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(IxlavikTheme.spacing.small),
            verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
        ) {
            FittingResourceStats(fit)
            FirepowerStats(fit)
            DefenseStats(fit)
            TargetingStats(fit)
            MiscStats(fit)
        }
    }
}
