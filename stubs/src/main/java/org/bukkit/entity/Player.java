// Stand-in for the Bukkit API (no registry serves it): an online player of the stand-in server,
// whose chat and windows are printed to the host's output.
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class Player implements HumanEntity, CommandSender, OfflinePlayer {
    private final String name;
    private final UUID uniqueId;
    private final boolean op;
    /** The player's own crafting grid: the top of his view while no window is open. */
    private final Inventory crafting = new Inventory(null, 5, "Crafting");
    private volatile InventoryView openWindow;

    public Player(String name, UUID uniqueId, boolean op) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(uniqueId) == this;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + message);
    }

    /** An op has every permission, anyone else none. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    public InventoryView openInventory(Inventory inventory) {
        if (openWindow != null) {
            openWindow.getTopInventory().getViewers().remove(this);
        }
        openWindow = new InventoryView(this, inventory);
        inventory.getViewers().add(this);
        Bukkit.getServer().print("[open " + name + "] " + inventory.getTitle());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                Bukkit.getServer().print("  " + slot + ": " + inventory.getItem(slot));
            }
        }
        return openWindow;
    }

    public void closeInventory() {
        InventoryView window = openWindow;
        if (window != null) {
            openWindow = null;
            window.getTopInventory().getViewers().remove(this);
            Bukkit.getServer().print("[close " + name + "]");
        }
    }

    public InventoryView getOpenInventory() {
        InventoryView window = openWindow;
        return window != null ? window : new InventoryView(this, crafting);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        /** A clickable part is followed by its action, e.g. " [open_url: https://...]". */
        public void sendMessage(BaseComponent component) {
            String line = component.toPlainText();
            if (component.getClickEvent() != null) {
                line += " [" + component.getClickEvent().getAction().name().toLowerCase() + ": "
                        + component.getClickEvent().getValue() + "]";
            }
            Player.this.sendMessage(line);
        }
    }
}
