/*
 * Builds and opens the 27-slot main menu for one player: the player's head with VoteParty progress
 * in slot 4, then the vote, claim and admin items in slots 11, 13 and 15, the admin item only for
 * holders of brivelia.admin. Titles, names, lore and materials are read from VoteConfig each time
 * the menu opens. The MainMenuHolder marks the window so its clicks can be recognised.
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

/**
 * Construction du menu principal : tete du joueur, vote, reclamation et administration.
 */
public final class MainMenuGui {

    /**
     * Only static methods; the class is never instantiated.
     */
    private MainMenuGui() {
    }

    public static void open(Player player, VoteConfig config, VoteParty voteParty) {
        MainMenuHolder holder = new MainMenuHolder();
        // createInventory needs the holder first, so the holder is only given its inventory
        // afterwards.
        Inventory inv = Bukkit.createInventory(holder, 27, config.getMainMenuTitle());
        holder.setInventory(inv);

        int required = config.getVotePartyVotesRequired();
        // Capped at the required votes, as in the VoteParty menu.
        int current = Math.min(voteParty.getCurrentVotes(), required);
        // Each head lore line gets %current% and %required% replaced; for example, 150 votes with
        // 100 required reads 100/100 once capped.
        List<String> headLore = config.getMainMenuHeadLore().stream()
                .map(line -> line
                        .replace("%current%", String.valueOf(current))
                        .replace("%required%", String.valueOf(required)))
                .toList();
        // The head's display name is the player's name; no skull owner is set on it.
        inv.setItem(4, buildItem(Material.PLAYER_HEAD, player.getName(), headLore));

        inv.setItem(11, buildItem(materialOr(config.getMainMenuVoteItemMaterial(), Material.PAPER),
                config.getMainMenuVoteItemName(), config.getMainMenuVoteItemLore()));
        inv.setItem(13, buildItem(materialOr(config.getMainMenuClaimItemMaterial(), Material.CHEST),
                config.getMainMenuClaimItemName(), config.getMainMenuClaimItemLore()));
        // The admin item is only shown to those whose click on it the listener accepts.
        if (player.hasPermission("brivelia.admin")) {
            inv.setItem(15, buildItem(materialOr(config.getMainMenuAdminItemMaterial(), Material.REDSTONE),
                    config.getMainMenuAdminItemName(), config.getMainMenuAdminItemLore()));
        }
        player.openInventory(inv);
    }

    /**
     * An unknown material name falls back to the getter's default instead of failing the menu.
     */
    private static Material materialOr(String name, Material fallback) {
        try {
            // Names are upper-cased first, so "chest" matches CHEST.
            return Material.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    /**
     * When the material has no item meta, the item is returned without a name or lore.
     */
    private static ItemStack buildItem(Material material, String name, List<String> lore) {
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
