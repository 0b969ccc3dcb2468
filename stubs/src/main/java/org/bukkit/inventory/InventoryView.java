// Stand-in for the Bukkit API (no registry serves it): what a player has on screen.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class InventoryView {
    private final Player player;
    private final Inventory topInventory;

    public InventoryView(Player player, Inventory topInventory) {
        this.player = player;
        this.topInventory = topInventory;
    }

    public Player getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return topInventory;
    }
}
