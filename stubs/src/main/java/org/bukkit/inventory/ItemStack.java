// Stand-in for the Bukkit API (no registry serves it).
package org.bukkit.inventory;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /** A copy: changes show only once given back to setItemMeta. */
    public ItemMeta getItemMeta() {
        return meta.clone();
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta.clone();
    }

    /** "MATERIAL name | lore line | ...", colour codes stripped. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type.name());
        if (meta.getDisplayName() != null) {
            text.append(' ').append(ChatColor.stripColor(meta.getDisplayName()));
        }
        for (String line : meta.getLore()) {
            text.append(" | ").append(ChatColor.stripColor(line));
        }
        return text.toString();
    }
}
