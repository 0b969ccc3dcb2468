/*
 * Builds the admin menu, a 27-slot inventory owned by an AdminMenuHolder with one toggle item in
 * slot 13 that reflects whether maintenance is stopped. VoteMenuListener recognises the window by
 * that holder, flips the state on a click in slot 13 and redraws the item through buildItem.
 */
package fr.brivelia.spigot.gui;

import fr.brivelia.spigot.MaintenanceState;
import fr.brivelia.spigot.VoteConfig;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Construction du menu admin (levier de maintenance).
 */
public final class AdminMenuGui {

    private AdminMenuGui() {
    }

    public static void open(Player player, VoteConfig config, MaintenanceState maintenanceState) {
        AdminMenuHolder holder = new AdminMenuHolder();
        Inventory inv = Bukkit.createInventory(holder, 27, config.getAdminMenuTitle());
        holder.setInventory(inv);
        inv.setItem(13, buildItem(config, maintenanceState.isStopped()));
        player.openInventory(inv);
    }

    public static ItemStack buildItem(VoteConfig config, boolean stopped) {
        Material mat;
        try {
            // The configured name is uppercased with Locale.ROOT, so "lever" matches LEVER. An
            // unknown name throws IllegalArgumentException and falls back to LEVER.
            mat = Material.valueOf(config.getAdminMenuItemMaterial().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            mat = Material.LEVER;
        }
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        // A material without meta, such as AIR, leaves the item unnamed and without lore.
        if (meta != null) {
            // A stopped state shows the "enabled" name, so the label describes maintenance being
            // on.
            meta.setDisplayName(stopped ? config.getAdminMenuItemNameEnabled() : config.getAdminMenuItemNameDisabled());
            meta.setLore(config.getAdminMenuItemLore());
            item.setItemMeta(meta);
        }
        return item;
    }
}
