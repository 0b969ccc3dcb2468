/*
 * Routes clicks in the plugin's menus by the type of the inventory holder: main, claim or admin.
 * Each click is cancelled so no item can be taken, then acted on by raw slot. In the main menu,
 * slots 11, 13 and 15 open the vote party, claim and admin menus, and the admin menu needs
 * brivelia.admin. A claim goes ahead only once the count has loaded and maintenance is not
 * stopped. An admin click toggles the shared MaintenanceState.
 */
package fr.brivelia.spigot.gui;

import fr.brivelia.spigot.ClaimAction;
import fr.brivelia.spigot.MaintenanceState;
import fr.brivelia.spigot.VoteConfig;
import fr.brivelia.spigot.BriveLiaSpigot;
import fr.brivelia.spigot.storage.PendingVoteStore;
import fr.brivelia.spigot.voteparty.VoteParty;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Ecouteur des clics dans les menus GUI du plugin.
 */
public class VoteMenuListener implements Listener {

    private final BriveLiaSpigot plugin;
    private final VoteConfig config;
    private final PendingVoteStore pendingVoteStore;
    private final VoteParty voteParty;
    private final MaintenanceState maintenanceState;

    public VoteMenuListener(BriveLiaSpigot plugin, VoteConfig config,
                            PendingVoteStore pendingVoteStore, VoteParty voteParty,
                            MaintenanceState maintenanceState) {
        this.plugin = plugin;
        this.config = config;
        this.pendingVoteStore = pendingVoteStore;
        this.voteParty = voteParty;
        this.maintenanceState = maintenanceState;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // The holder is the top inventory's, so clicks in the player's own inventory under a menu
        // are cancelled too. Raw slots 0 to 26 are the 27-slot top, so slot 13 always means the
        // menu's centre item.
        Object rawHolder = event.getInventory().getHolder();
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        if (rawHolder instanceof MainMenuHolder) {
            event.setCancelled(true);
            handleMainMenuClick(player, event.getRawSlot());
            return;
        }

        if (rawHolder instanceof ClaimMenuHolder claimMenuHolder) {
            event.setCancelled(true);
            handleClaimMenuClick(player, claimMenuHolder, event.getRawSlot());
            return;
        }

        if (rawHolder instanceof AdminMenuHolder) {
            event.setCancelled(true);
            handleAdminMenuClick(player, event.getRawSlot());
        }
    }

    private void handleMainMenuClick(Player player, int slot) {
        if (slot == 11) {
            VotePartyGui.open(player, config, voteParty);
        } else if (slot == 13) {
            ClaimMenuGui.open(player, plugin, config, pendingVoteStore);
        } else if (slot == 15 && player.hasPermission("brivelia.admin")) {
            AdminMenuGui.open(player, config, maintenanceState);
        }
    }

    private void handleClaimMenuClick(Player player, ClaimMenuHolder holder, int slot) {
        // A count of -1 means the asynchronous read has not finished or has failed, so the clock
        // placeholder cannot trigger a claim.
        if (slot != ClaimMenuHolder.ITEM_SLOT || holder.getPendingVotes() < 0) {
            return;
        }
        if (maintenanceState.isStopped()) {
            player.closeInventory();
            player.sendMessage(config.getMessageMaintenance());
            return;
        }
        // The menu is closed on both the refused path and the claim path.
        player.closeInventory();
        ClaimAction.claim(plugin, config, pendingVoteStore, voteParty, player);
    }

    private void handleAdminMenuClick(Player player, int slot) {
        if (slot != 13 || !player.hasPermission("brivelia.admin")) {
            return;
        }
        // Toggles the state, for example from false to true, which sends the "enabled" message and
        // shows the enabled item name.
        boolean newState = !maintenanceState.isStopped();
        maintenanceState.setStopped(newState);
        player.sendMessage(newState ? config.getMessageMaintenanceEnabled() : config.getMessageMaintenanceDisabled());
        // Only this player's open top inventory is redrawn. Other admins with the menu open keep
        // the old label until they reopen it.
        player.getOpenInventory().getTopInventory().setItem(13,
                AdminMenuGui.buildItem(config, newState));
    }
}
