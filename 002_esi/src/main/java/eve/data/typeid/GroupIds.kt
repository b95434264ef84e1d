/*
 * Holds the item group ids that the module and drone predicates in this package compare against,
 * so they never use literal numbers. Single constants are matched with ==, and the two sets,
 * launchers and scanners, with `in`. Changing a value here changes every predicate built on it.
 */
package eve.data.typeid

/**
 * The ids of the game's item groups that the predicates of this package test.
 */
internal object GroupIds {
    // Turrets and other weapons
    const val ENERGY_WEAPON = 53
    const val PROJECTILE_WEAPON = 55
    const val HYBRID_WEAPON = 74
    const val PRECURSOR_WEAPON = 1986
    const val VORTON_PROJECTOR = 4060
    /**
     * Every launcher group listed here counts as a missile launcher. A launcher group missing from
     * this set is not recognized by isMissileLauncher.
     */
    val MISSILE_LAUNCHERS = setOf(
        507,  // Rocket
        509,  // Light
        511,  // Rapid Light
        510,  // Heavy
        771,  // Heavy Assault
        1245, // Rapid Heavy
        506,  // Cruise
        508,  // Torpedo
        1673, // Rapid Torpedo
        524,  // XL Torpedo
        4188, // XL Cruise
    )

    // Repair
    const val SHIELD_BOOSTER = 40
    const val ANCILLARY_SHIELD_BOOSTER = 1156
    const val ARMOR_REPAIRER = 62
    const val ANCILLARY_ARMOR_REPAIRER = 1199
    const val HULL_REPAIRER = 63
    const val REMOTE_SHIELD_BOOSTER = 41
    const val ANCILLARY_REMOTE_SHIELD_BOOSTER = 1697
    const val REMOTE_ARMOR_REPAIRER = 325
    const val ANCILLARY_REMOTE_ARMOR_REPAIRER = 1698
    /**
     * Counted by isRemoteArmorRepairer together with the ordinary remote armor repairer group.
     */
    const val MUTADAPTIVE_REMOTE_ARMOR_REPAIRER = 2018
    const val REMOTE_HULL_REPAIRER = 585

    // Capacitor
    const val REMOTE_CAPACITOR_TRANSMITTER = 67
    const val ENERGY_NOSFERATU = 68
    const val ENERGY_NEUTRALIZER = 71

    // Electronic warfare and propulsion
    const val ECM = 201
    const val BURST_JAMMER = 80
    const val SENSOR_DAMPENER = 208
    const val WEAPON_DISRUPTOR = 291
    const val TARGET_PAINTER = 379
    /**
     * One group for both kinds: isWarpScramblerOrDisruptor uses it for scramblers and disruptors
     * alike.
     */
    const val WARP_SCRAMBLER = 52
    const val STASIS_WEB = 65
    const val PROPULSION_MODULE = 46
    const val COMMAND_BURST = 1770

    // Mining
    const val MINING_LASER = 54

    // Scanning
    val SCANNERS = setOf(
        47, // Cargo
        48, // Ship
        49, // Survey
    )

    // Drones
    const val COMBAT_DRONE = 100
    const val MINING_DRONE = 101
    const val ENERGY_NEUTRALIZER_DRONE = 544
    const val WARP_SCRAMBLING_DRONE = 545
    /**
     * The drone predicates split this group by type id into ECM, tracking disrupting, sensor
     * dampening and other drones.
     */
    const val ELECTRONIC_WARFARE_DRONE = 639
    const val LOGISTIC_DRONE = 640
    /**
     * Also holds the prototype webifying drones, which the predicates tell apart by type id.
     */
    const val STASIS_WEBIFYING_DRONE = 641
}
