/*
 * Builds the ordered lists of alternative item types that the fit editor offers for a module,
 * charge, drone, implant, booster, tactical mode or subsystem, wrapping most of them in a
 * Carousel. Each composable caches its list with remember, keyed on the inputs that decide its
 * contents, so the sort runs again only when those inputs change. Mutated modules and drones get a
 * list holding only themselves. Drone lists are picked by the drone's kind and then narrowed by
 * rememberFittingDroneTypes, which collects the fit's drone bandwidth, bay capacity and active
 * count as Compose state, so the list follows changes to the fit.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.ordering.IMPLANT_NUMBERS_COMPARATOR
import eve.data.ordering.LEARNING_IMPLANTS_COMPARATOR
import eve.data.ordering.SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR
import eve.data.typeid.isCombatDrone
import eve.data.typeid.isElectronicCounterMeasuresDrone
import eve.data.typeid.isEnergyNeutralizerDrone
import eve.data.typeid.isGenolutionRemoteElectronicWarfareDrone
import eve.data.typeid.isMiningDrone
import eve.data.typeid.isPrototypeStasisWebifyingDrone
import eve.data.typeid.isRemoteRepairingDrone
import eve.data.typeid.isSensorDampeningDrone
import eve.data.typeid.isStasisWebifyingDrone
import eve.data.typeid.isTrackingDisruptingDrone
import eve.data.typeid.isWarpDisruptingDrone

import ixlavik.FittingContext
import ixlavik.fitting.Fit
import ixlavik.fitting.canDroneTypeBeFitted
import ixlavik.utils.collectAsState

/**
 * Maps meta group ids to their position in the order in which module variations are listed.
 */
private val ModuleMetaGroupOrder: Map<Int, Int> by lazy {
    // The index in this list is the sort rank, so tech1 maps to 0 and officer to 5. A module whose
    // meta group is absent gets a null rank, and compareBy puts nulls before any number.
    with(FittingContext.eveData.metaGroups) {
        listOf(tech1, tech2, storyline, faction, deadspace, officer)
            .mapIndexed { index, metaGroup -> metaGroup.id to index }
            .toMap()
    }
}

/**
 * Volume is compared first, so smaller drones come before larger ones; meta group, meta level,
 * variation parent and name only break ties.
 */
private val STD_DRONE_CAROUSEL_ORDER: Comparator<DroneType> = compareBy(
    { it.volume },
    { it.metaGroupId },
    { it.metaLevel },
    { it.variationParentTypeId },
    { it.name }
)

@Composable
fun rememberModuleCarousel(moduleType: ModuleType): Carousel<ModuleType> {
    // A mutated module is offered only itself, and this list is built anew on each call rather
    // than remembered.
    if (moduleType.mutation != null) {
        return Carousel(listOf(moduleType))
    }

    // The key is the variation parent, so moving between variations of the same parent keeps the
    // cached list.
    return remember(moduleType.variationParentTypeId) {
        val metaGroupOrder = ModuleMetaGroupOrder
        Carousel(
            FittingContext.eveData.moduleTypesByVariationParentTypeId(moduleType.variationParentTypeId)
                .sortedWith(compareBy<ModuleType>({ metaGroupOrder[it.metaGroupId] }, { it.metaLevel }, { it.name }))
        )
    }
}

@Composable
fun rememberChargeCarousel(moduleType: ModuleType): Carousel<ChargeType> {
    // The charge groups may contain null entries; they are joined into one flat list and the nulls
    // are dropped.
    return remember(moduleType) { Carousel(chargeGrouping(moduleType).flatten().filterNotNull()) }
}

@Composable
private fun rememberCarouselCombatDroneTypes(droneType: DroneType): List<DroneType> {
    // A drone with no market group is offered only itself.
    val marketGroup = droneType.marketGroup
        ?: return listOf(droneType)

    return remember(marketGroup) {
        FittingContext.eveData.droneTypesByMarketGroup(marketGroup)
            .sortedWith(STD_DRONE_CAROUSEL_ORDER)
    }
}

@Composable
private fun rememberCarouselDroneTypesByVariationParentTypeId(droneType: DroneType): List<DroneType> {
    val variationParentTypeId = droneType.variationParentTypeId

    return remember(variationParentTypeId) {
        FittingContext.eveData.droneTypesByVariationParentTypeId(variationParentTypeId)
            .sortedWith(STD_DRONE_CAROUSEL_ORDER)
    }
}

@Composable
private fun rememberCarouselDroneTypesByFilter(filter: (DroneType) -> Boolean): List<DroneType> {
    // The cache is keyed on the predicate object, so the list is rebuilt whenever a different
    // predicate instance is passed in.
    return remember(filter) {
        FittingContext.eveData.droneTypes
            .filter(filter)
            .sortedWith(compareBy<DroneType>({ it.metaLevel }, { it.name }))
    }
}

/**
 * Combat drones are grouped by market group, mining drones by variation parent, and other drones
 * by the first predicate below that they satisfy. Drones matching none of these get only
 * themselves, as do mutated drones. The result is then limited to types that fit the fit.
 */
@Composable
fun rememberCarouselDroneTypes(droneType: DroneType, fit: Fit): List<DroneType> {
    if (droneType.mutation != null) {
        return listOf(droneType)
    }

    val eveData = FittingContext.eveData
    val availableDroneTypes = if (eveData.isCombatDrone(droneType)) {
        rememberCarouselCombatDroneTypes(droneType)
    } else if (eveData.isMiningDrone(droneType)) {
        rememberCarouselDroneTypesByVariationParentTypeId(droneType)
    } else {
        // Order matters: only the first predicate that accepts the drone is used to build its
        // list.
        listOf(DroneType::isWarpDisruptingDrone,
               eveData::isStasisWebifyingDrone,
               DroneType::isPrototypeStasisWebifyingDrone,
               DroneType::isTrackingDisruptingDrone,
               eveData::isEnergyNeutralizerDrone,
               DroneType::isSensorDampeningDrone,
               DroneType::isRemoteRepairingDrone,
               DroneType::isElectronicCounterMeasuresDrone,
               DroneType::isGenolutionRemoteElectronicWarfareDrone)
            .firstOrNull { filter -> filter(droneType) }
            ?.let { filter -> rememberCarouselDroneTypesByFilter(filter) }
            ?: listOf(droneType)
    }

    // newGroup is false because the chosen type replaces the drone's group in the bay. If no type
    // fits, the drone's own type is returned, so the list is never empty.
    return rememberFittingDroneTypes(availableDroneTypes, fit, newGroup = false).ifEmpty { listOf(droneType) }
}

/**
 * The [droneTypes] of which one drone fits the drone bandwidth and active count of [fit], and its
 * drone bay: the room left in it for a [newGroup], or else the whole bay.
 */
@Composable
fun rememberFittingDroneTypes(droneTypes: Collection<DroneType>, fit: Fit, newGroup: Boolean): List<DroneType> {
    val coroutineScope = rememberCoroutineScope()
    val drones = fit.drones
    val droneBandwidth: Double = drones.bandwidth.total.collectAsState(coroutineScope).value
    // Used capacity counts only for a new group. With a 50-unit bay holding 30, a new group may
    // use 20, while a replacement is checked against all 50.
    val droneCapacityUsed: Int = if (newGroup) drones.capacity.used.collectAsState(coroutineScope).value else 0
    val droneCapacity: Int = drones.capacity.total.collectAsState(coroutineScope).value - droneCapacityUsed
    val droneCount: Int = drones.activeCount.total.collectAsState(coroutineScope).value

    // The list is filtered again only when the types or one of these three fit limits change.
    return remember(droneTypes, droneBandwidth, droneCapacity, droneCount) {
        droneTypes
            .filter { dt -> canDroneTypeBeFitted(dt, droneBandwidth, droneCapacity, droneCount) }
    }
}

@Composable
fun rememberImplantCarousel(implantType: ImplantType): Carousel<ImplantType> = remember(implantType.variationParentTypeId) {
    FittingContext.eveData
        .implantTypesByVariationParentTypeId(implantType.variationParentTypeId)
        .sortedWith(
            IMPLANT_NUMBERS_COMPARATOR
                .then(LEARNING_IMPLANTS_COMPARATOR)
                .then(SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR)
        )
        .let { Carousel(it) }
}

@Composable
fun rememberBoosterCarousel(boosterType: BoosterType): Carousel<BoosterType> = remember(boosterType.variationParentTypeId) {
    val attributes = FittingContext.eveData.attributes

    // Each attribute is paired with whether a higher value is better
    val attributesOfInterestOrder = listOf(
        attributes.shieldBoostMultiplier to true,
        attributes.armorDamageAmountBonus to true,
        attributes.capacitorCapacityBonus to true,
        attributes.signatureRadiusBonus to false,
        attributes.trackingSpeedBonus to true,
        attributes.rangeSkillBonus to true,
        attributes.falloffBonus to true,
        attributes.aoeCloudSizeBonus to false,
        attributes.velocityBonus to true,
        attributes.damageMultiplierBonus to true,
    )

    val boosters = FittingContext.eveData.boosterTypesByVariationParentTypeId(boosterType.variationParentTypeId)
    // The first attribute that every variation has decides the order. If the set is empty, all()
    // is true, so the first attribute is picked and an empty list is sorted.
    val attributeOfInterest = attributesOfInterestOrder.find { (attribute, _) ->
        boosters.all { booster -> booster.hasAttribute(attribute) }
    }

    val sortedBoosters = attributeOfInterest?.run {
        val (attribute, shouldFollowNaturalOrder) = this
        // Values are sorted ascending after multiplying by this sign. For higher-is-better values
        // 5 and 10 the order is 5, 10. For lower-is-better values -5 and -10 the keys become 5 and
        // 10, so -5 comes first.
        val naturalOrder = if (shouldFollowNaturalOrder) 1 else -1

        boosters.sortedWith(
            compareBy<BoosterType>({ booster -> booster.attributeValue(attribute) * naturalOrder }, { booster -> booster.name })
        )
    } ?: boosters.sortedBy { booster -> booster.name }

    Carousel(sortedBoosters)
}

@Composable
fun rememberTacticalModeCarousel(shipType: ShipType): Carousel<TacticalModeType> = remember(shipType) {
    // The tactical modes come from a map, so they are put in order by their kind.
    FittingContext.eveData
        .tacticalModeTypes(shipType)
        .values
        .sortedBy(TacticalModeType::kind)
        .let { Carousel(it) }
}

@Composable
fun rememberSubsystemCarousel(shipType: ShipType, subsystemKind: SubsystemType.Kind): Carousel<SubsystemType> = remember(shipType, subsystemKind) {
    // The subsystems for this kind are put in order by item id.
    FittingContext.eveData
        .subsystemTypes(shipType)[subsystemKind]
        .sortedBy(SubsystemType::itemId)
        .let { Carousel(it) }
}
