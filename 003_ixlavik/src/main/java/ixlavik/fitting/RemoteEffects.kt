/*
 * Gathers the remote effects that reach a fit and the items of other fits they bring in. It also
 * orders fits for recomputation by following effect sources through the graph of fits. Items are
 * collected only from enabled effects, and modules are split by whether they are command bursts.
 */
package ixlavik.fitting

import eve.data.typeid.isCommandBurst

/**
 * The command, hostile and friendly effects on this fit, each once (the effect of the auxiliary
 * fit is both hostile and friendly).
 */
internal fun Fit.remoteEffects(): List<RemoteEffect> =
    (commandEffectList.value + hostileEffectList.value + friendlyEffectList.value).distinct()

/**
 * The items of other fits whose modifiers act on this fit through its enabled effects: the
 * command bursts (with their charges) of command effects, and the other modules that can act on
 * another ship (with their charges) and the drones of hostile and friendly effects.
 */
internal fun Fit.remoteItems(): List<EveItem<*>> {
    // The command-burst test keeps only bursts from command effects and only non-burst modules
    // from hostile and friendly effects.
    fun itemsOf(effects: List<RemoteEffect>, commandBursts: Boolean) = effects.filter { it.enabled.value }.flatMap { effect ->
        val modules = effect.affectingModules.value.filter { engine.eveData.isCommandBurst(it.type) == commandBursts }
        // Each module is followed by its loaded charge when it has one; drones are added only for
        // hostile and friendly effects.
        modules.flatMap { listOfNotNull(it, it.loadedCharge) } + if (commandBursts) emptyList() else effect.affectingDrones.value
    }
    // Hostile and friendly lists are deduplicated, so an effect that is in both contributes its
    // items once.
    return itemsOf(commandEffectList.value, commandBursts = true) +
            itemsOf((hostileEffectList.value + friendlyEffectList.value).distinct(), commandBursts = false)
}

/**
 * The active modules that can act on another ship and the active drones of the enabled
 * [effects].
 */
internal fun actingItems(effects: List<RemoteEffect>): List<ModuleOrDrone<*>> = effects.filter { it.enabled.value }.flatMap { effect ->
    effect.affectingModules.value.filter { it.isWorking } + effect.affectingDrones.value.filter { it.isActive }
}

/**
 * [changed] with the fits their effects reach, directly or through other fits, in an order where
 * each fit comes after the fits acting on it (unless they act on each other).
 */
internal fun recomputeOrder(changed: Collection<Fit>, fits: Collection<Fit>): List<Fit> {
    // An insertion-ordered set keeps the order of traversal, and so the result, the same on every
    // run for the same inputs.
    val reached = LinkedHashSet<Fit>()
    fun reach(fit: Fit) {
        // Fits outside fits are ignored, and a fit already reached stops the recursion, which also
        // ends cycles.
        if (fit !in fits || !reached.add(fit)) return
        for (other in fits)
            // Every fit's remote effects are scanned once for each reached fit.
            if (other.remoteEffects().any { it.source == fit }) reach(other)
    }
    changed.forEach(::reach)
    val order = LinkedHashSet<Fit>()
    val visited = HashSet<Fit>()
    // Depth-first post-order: a fit's sources are appended before the fit itself. Marking a fit
    // visited before recursing breaks mutual cycles. Example: A and B act on each other and A
    // changes; reached is [A, B], visit(A) visits B, B's source A is already visited, so the order
    // is [B, A].
    fun visit(fit: Fit) {
        if (!visited.add(fit)) return
        for (effect in fit.remoteEffects())
            // Sources that are not in reached are skipped, because they are not recomputed.
            if (effect.source in reached) visit(effect.source)
        order += fit
    }
    reached.forEach(::visit)
    return order.toList()
}
