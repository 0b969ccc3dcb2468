// Stand-in for the Bukkit API (no registry serves it): a window's slots; a change is printed to
// every player who has the window open.
package org.bukkit.inventory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.entity.HumanEntity;

public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;
    private final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
        for (HumanEntity viewer : viewers) {
            Bukkit.getServer().print("[update " + viewer.getName() + "] " + slot + ": " + (item == null ? "AIR" : item));
        }
    }

    public List<HumanEntity> getViewers() {
        return viewers;
    }
}
