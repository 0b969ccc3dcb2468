// Stand-in for the Bukkit API (no registry serves it).
package org.bukkit.entity;

public interface HumanEntity {
    String getName();
}
