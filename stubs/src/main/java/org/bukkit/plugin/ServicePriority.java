// Stand-in for the Bukkit API (no registry serves it).
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
