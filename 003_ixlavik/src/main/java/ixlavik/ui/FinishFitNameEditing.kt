package ixlavik.ui

/**
 * Coroutine body run by the fit name editor to report that editing has finished.
 */
internal suspend fun finishFitNameEditing(onEditingFinished: () -> Unit) {
    // Runs the callback directly; nothing here suspends.
    onEditingFinished()
}
