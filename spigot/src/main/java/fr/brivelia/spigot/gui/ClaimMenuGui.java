/*
 * Opens the claim menu at once with a clock placeholder in ClaimMenuHolder.ITEM_SLOT. It then
 * reads the player's pending vote count off the main thread through PendingVoteStore.peek and
 * returns to the main thread to record the count in the holder and swap in the real item. Until
 * the count is recorded it stays -1, and VoteMenuListener ignores clicks while it is negative.
 * buildItem chooses the available or empty look from the count.
 */
package fr.brivelia.spigot.gui;

import fr.brivelia.spigot.VoteConfig;
import fr.brivelia.spigot.BriveLiaSpigot;
import fr.brivelia.spigot.storage.PendingVoteStore;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Construction du menu de reclamation.
 */
public final class ClaimMenuGui {

    private ClaimMenuGui() {
    }

    public static void open(Player player, BriveLiaSpigot plugin, VoteConfig config,
                            PendingVoteStore pendingVoteStore) {
        ClaimMenuHolder holder = new ClaimMenuHolder();
        Inventory inv = Bukkit.createInventory(holder, 27, config.getClaimMenuTitle());
        holder.setInventory(inv);

        // The clock shows that the count is still loading and is replaced once peek answers.
        ItemStack loading = new ItemStack(Material.CLOCK);
        ItemMeta loadingMeta = loading.getItemMeta();
        if (loadingMeta != null) {
            loadingMeta.setDisplayName(config.getClaimMenuLoadingLore());
            loading.setItemMeta(loadingMeta);
        }
        inv.setItem(ClaimMenuHolder.ITEM_SLOT, loading);

        player.openInventory(inv);

        // Lecture SANS bloquer le thread principal, puis mise a jour de la fenetre.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> pendingVoteStore.peek(player.getUniqueId(),
                amount -> Bukkit.getScheduler().runTask(plugin, () -> {
                    // The count is stored even if the window has closed. The item is replaced only
                    // while this holder still owns the player's top inventory, so a menu the
                    // player has since switched to is never overwritten. Both callbacks are posted
                    // with runTask, so the inventory and player calls run on the main thread.
                    holder.setPendingVotes(amount);
                    if (player.getOpenInventory().getTopInventory().getHolder() == holder) {
                        inv.setItem(ClaimMenuHolder.ITEM_SLOT, buildItem(config, amount));
                    }
                }),
                ex -> Bukkit.getScheduler().runTask(plugin, () -> {
                    // A failed read closes the menu if it is still shown. Otherwise the clock would
                    // stay there and every click would be ignored.
                    plugin.getLogger().severe("Erreur menu reclamation pour " + player.getName()
                            + ": " + ex.getMessage());
                    // The same holder check means a player who has already moved to another menu
                    // is not kicked out of it.
                    if (player.getOpenInventory().getTopInventory().getHolder() == holder) {
                        player.closeInventory();
                    }
                })));
    }

    public static ItemStack buildItem(VoteConfig config, int amount) {
        // Only a count above zero selects the available variant. Zero or a negative count shows
        // the empty one. For example, amount 3 turns "%amount%" in the name into "3".
        boolean available = amount > 0;
        String materialName = available ? config.getClaimMenuAvailableMaterial() : config.getClaimMenuEmptyMaterial();
        String name = available
                ? config.getClaimMenuAvailableName().replace("%amount%", String.valueOf(amount))
                : config.getClaimMenuEmptyName();
        List<String> lore = available ? config.getClaimMenuAvailableLore() : config.getClaimMenuEmptyLore();

        Material material;
        try {
            // An unknown material name from config falls back to CHEST instead of failing the
            // menu.
            material = Material.valueOf(materialName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            material = Material.CHEST;
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }
}
