// Stand-in for the Bukkit API (no registry serves it): the materials the plugin and its bundled
// config.yml name.
package org.bukkit;

public enum Material {
    BARRIER, CHEST, CLOCK, DIAMOND, LEVER, NETHER_STAR, PAPER, PLAYER_HEAD, REDSTONE
}
