/*
 * Cancels every click while a vote-party menu is open, so items cannot be moved. A click on a site
 * slot becomes a chat message whose link opens that site's URL.
 */
package fr.brivelia.spigot.gui;

import fr.brivelia.spigot.VoteConfig;

import java.util.List;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

public class VotePartyGuiListener implements Listener {
    private final VoteConfig config;

    public VotePartyGuiListener(VoteConfig config) {
        this.config = config;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof VotePartyGuiHolder)) {
            return;
        }

        // The click is cancelled before any slot check, so clicks on the progress item, on empty
        // slots and in the player's own inventory are blocked too.
        event.setCancelled(true);

        // Raw slots number the menu first, so slots in the player's inventory below it are larger
        // and fall past the site list in the index check.
        int slot = event.getRawSlot();
        if (slot < VotePartyGui.SITES_START_SLOT) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        List<VoteSite> sites = this.config.getVoteSites();
        int index = slot - VotePartyGui.SITES_START_SLOT;
        // Empty slots after the last site give an index past the list and are ignored.
        if (index < 0 || index >= sites.size()) {
            return;
        }

        VoteSite site = sites.get(index);
        // A site with no URL is display-only: the click is cancelled and nothing is sent.
        if (site.getUrl() == null || site.getUrl().isEmpty()) {
            return;
        }

        player.closeInventory();
        TextComponent message = new TextComponent(this.config.getGuiClickMessage() + " " + site.getUrl());
        message.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, site.getUrl()));
        player.spigot().sendMessage(message);
    }
}
