/*
 * Builds and opens the vote-party chest menu. The progress item sits in slot 4, and the configured
 * vote sites fill consecutive slots from 9 in list order. The inventory is owned by a
 * VotePartyGuiHolder, so VotePartyGuiListener can recognise clicks in it and map a slot back to a
 * site index by subtracting the same start slot.
 */
package fr.brivelia.spigot.gui;

import fr.brivelia.spigot.VoteConfig;
import fr.brivelia.spigot.voteparty.VoteParty;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class VotePartyGui {

    public static final int PROGRESS_SLOT = 4;
    /**
     * Shared with VotePartyGuiListener, which subtracts it from a raw slot to get the site index.
     */
    public static final int SITES_START_SLOT = 9;

    private VotePartyGui() {}

    public static void open(Player player, VoteConfig config, VoteParty voteParty) {
        List<VoteSite> sites = config.getVoteSites();
        // Rounds the slots needed up to whole rows of 9. With 5 sites, (9 + 5 + 8) / 9 = 2 rows,
        // or 18 slots; with 10 sites, (9 + 10 + 8) / 9 = 3 rows, or 27 slots.
        int size = ((SITES_START_SLOT + sites.size() + 8) / 9) * 9;
        // At least two rows are kept, so the site row exists even when no sites are configured.
        size = Math.max(size, 18);

        VotePartyGuiHolder holder = new VotePartyGuiHolder();
        Inventory inventory = Bukkit.createInventory(holder, size, config.getGuiTitle());
        // The holder receives its inventory after creation, because createInventory needs the
        // holder first.
        holder.setInventory(inventory);

        int required = config.getVotePartyVotesRequired();
        // Progress is capped for display: with 120 votes against 100 required, %current% shows
        // 100.
        int current = Math.min(voteParty.getCurrentVotes(), required);

        ItemStack progressItem = new ItemStack(materialOrFallback(config.getGuiProgressItemMaterial()));
        ItemMeta progressMeta = progressItem.getItemMeta();
        // If getItemMeta returns null, the item is still placed, but without a name or lore.
        if (progressMeta != null) {
            progressMeta.setDisplayName(config.getGuiProgressItemName());
            List<String> lore = config.getGuiProgressItemLore().stream()
                    .map(line -> line
                            .replace("%current%", String.valueOf(current))
                            .replace("%required%", String.valueOf(required)))
                    .toList();
            progressMeta.setLore(lore);
            progressItem.setItemMeta(progressMeta);
        }
        inventory.setItem(PROGRESS_SLOT, progressItem);

        int slot = SITES_START_SLOT;
        for (VoteSite site : sites) {
            ItemStack item = new ItemStack(site.getMaterial());
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(site.getName());
                meta.setLore(site.getLore());
                item.setItemMeta(meta);
            }
            inventory.setItem(slot, item);
            slot++;
        }

        player.openInventory(inventory);
    }

    /**
     * An unknown material name falls back to a nether star, so a bad config entry does not prevent
     * the menu from opening.
     */
    private static Material materialOrFallback(String name) {
        try {
            return Material.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return Material.NETHER_STAR;
        }
    }
}
