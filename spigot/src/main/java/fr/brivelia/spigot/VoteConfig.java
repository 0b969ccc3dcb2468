/*
 * Gives typed read access to config.yml. Every getter goes through plugin.getConfig() at call
 * time, so nothing is cached and the next call after reload() sees the new values. Each scalar
 * getter supplies its own fallback, so a missing key yields a built-in default, while list getters
 * yield an empty list. Text is translated from '&' colour codes. Material getters return raw names
 * for callers to resolve, except getVoteSites, which resolves materials itself and falls back to
 * PAPER.
 */
package fr.brivelia.spigot;

import fr.brivelia.spigot.gui.VoteSite;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Accesseur typé pour config.yml.
 */
public class VoteConfig {

    /**
     * Only the plugin reference is held; the FileConfiguration itself belongs to the plugin.
     */
    private final BriveLiaSpigot plugin;

    public VoteConfig(BriveLiaSpigot plugin) {
        this.plugin = plugin;
    }

    /**
     * Fetched on every call rather than stored, because reloadConfig replaces the object that
     * getConfig returns.
     */
    private FileConfiguration cfg() {
        return plugin.getConfig();
    }

    /**
     * Rereads the file from disk only; it does not add missing keys the way enabling does.
     */
    public void reload() {
        plugin.reloadConfig();
    }

    // --- Storage ---
    public String getStorageType() {
        return cfg().getString("storage.type", "mysql");
    }

    public boolean isMysqlStorage() {
        // Only an exact "yaml", ignoring case, picks YAML: "YAML" gives false, while "sqlite", a
        // typo or a missing key gives true.
        return !"yaml".equalsIgnoreCase(getStorageType());
    }

    public boolean isPerServerScope() {
        // True only for "per-server", ignoring case; a missing key defaults to "global" and gives
        // false.
        return "per-server".equalsIgnoreCase(cfg().getString("storage.pending-votes-scope", "global"));
    }

    // --- MySQL ---
    public String getMysqlHost() {
        return cfg().getString("mysql.host", "127.0.0.1");
    }

    public int getMysqlPort() {
        return cfg().getInt("mysql.port", 3306);
    }

    public String getMysqlDatabase() {
        return cfg().getString("mysql.database", "brivelia");
    }

    public String getMysqlUser() {
        return cfg().getString("mysql.user", "root");
    }

    public String getMysqlPassword() {
        return cfg().getString("mysql.password", "");
    }

    public int getMysqlPoolSize() {
        return cfg().getInt("mysql.pool-size", 5);
    }

    public String getServerName() {
        return cfg().getString("server-name", "");
    }

    // --- Rewards ---
    public List<String> getVoteRewardCommands() {
        // Returned without colouring; ClaimAction replaces %player% in each command and runs the
        // whole list once per pending vote. An empty list runs nothing, but the votes are still
        // counted.
        return cfg().getStringList("rewards.vote-commands");
    }

    // --- VoteParty ---
    public int getVotePartyVotesRequired() {
        // The key is spelled "votes-requis"; a missing key gives 100.
        return cfg().getInt("voteparty.votes-requis", 100);
    }

    public List<String> getVotePartyCommands() {
        return cfg().getStringList("voteparty.commands");
    }

    public boolean isVotePartyBroadcastEnabled() {
        return cfg().getBoolean("voteparty.broadcast.enabled", true);
    }

    public String getVotePartyProgressMessage() {
        // The %current% and %required% placeholders are left in place for the caller to fill.
        return colorize(cfg().getString("voteparty.broadcast.progress-message",
                "&b[Vote] &f%current%&7/&f%required% &fvotes avant le prochain VoteParty !"));
    }

    public String getVotePartyTriggeredMessage() {
        return colorize(cfg().getString("voteparty.broadcast.triggered-message",
                "&a[Vote] &fVoteParty declenche ! Profitez des recompenses !"));
    }

    // --- Messages ---
    public String getMessageClaimSuccess() {
        // %amount% is left in place; ClaimAction replaces it with the number of votes claimed.
        return colorize(cfg().getString("messages.claim-success",
                "&a[Vote] &fVous avez recupere &e%amount% &fvote(s) en attente !"));
    }

    public String getMessageClaimEmpty() {
        return colorize(cfg().getString("messages.claim-empty",
                "&c[Vote] &fVous n'avez aucun vote en attente."));
    }

    public String getMessageMaintenance() {
        return colorize(cfg().getString("messages.maintenance",
                "&c[Vote] &fLe systeme de vote est actuellement en maintenance."));
    }

    public String getMessageMaintenanceEnabled() {
        return colorize(cfg().getString("messages.maintenance-enabled",
                "&c[Vote] &fMode maintenance active."));
    }

    public String getMessageMaintenanceDisabled() {
        return colorize(cfg().getString("messages.maintenance-disabled",
                "&a[Vote] &fMode maintenance desactive."));
    }

    public String getMessageDirectVote() {
        return colorize(cfg().getString("messages.direct-vote",
                "&a[Vote] &fMerci pour ton vote !"));
    }

    // --- Vote broadcast ---
    public boolean isVoteBroadcastEnabled() {
        // Defaults to false, unlike the VoteParty broadcast, which defaults to true.
        return cfg().getBoolean("rewards.broadcast.enabled", false);
    }

    public String getVoteBroadcastMessage() {
        return colorize(cfg().getString("rewards.broadcast.message",
                "&a[Vote] &e%player% &fvient de voter, merci a lui !"));
    }

    public String getMessageNoPermission() {
        return colorize(cfg().getString("messages.no-permission",
                "&cVous n'avez pas la permission d'utiliser cette commande."));
    }

    // --- GUI VoteParty ---
    public String getGuiTitle() {
        return colorize(cfg().getString("gui.title", "&8BriveLia"));
    }

    public String getGuiProgressItemMaterial() {
        // A raw material name, not validated here.
        return cfg().getString("gui.progress-item.material", "NETHER_STAR");
    }

    public String getGuiProgressItemName() {
        return colorize(cfg().getString("gui.progress-item.name", "&b&lVoteParty"));
    }

    public List<String> getGuiProgressItemLore() {
        return colorizeList(cfg().getStringList("gui.progress-item.lore"));
    }

    public String getGuiClickMessage() {
        return colorize(cfg().getString("gui.click-message",
                "&a[Vote] Clique sur le lien pour voter :"));
    }

    /**
     * Builds one VoteSite per map in the gui.vote-sites list, keeping the list order.
     */
    public List<VoteSite> getVoteSites() {
        List<VoteSite> sites = new ArrayList<>();
        for (Map<?, ?> raw : cfg().getMapList("gui.vote-sites")) {
            // Missing fields get defaults, and String.valueOf lets a non-string value such as a
            // number serve as text.
            String name = raw.containsKey("name") ? String.valueOf(raw.get("name")) : "&aVoter";
            String materialName = raw.containsKey("material") ? String.valueOf(raw.get("material")) : "PAPER";
            String url = raw.containsKey("url") ? String.valueOf(raw.get("url")) : "";
            List<String> lore = new ArrayList<>();
            Object loreObj = raw.get("lore");
            // Lore is read only when it is a list; a single string or any other value leaves the
            // lore empty.
            if (loreObj instanceof List<?> loreList) {
                for (Object line : loreList) {
                    lore.add(String.valueOf(line));
                }
            }
            Material material;
            try {
                // Upper-casing with Locale.ROOT lets "diamond" resolve to DIAMOND whatever the
                // server locale; an unknown name such as "foo" falls back to PAPER.
                material = Material.valueOf(materialName.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                material = Material.PAPER;
            }
            // The name and lore are colourised, but the URL is kept exactly as written.
            sites.add(new VoteSite(colorize(name), material, url, colorizeList(lore)));
        }
        return sites;
    }

    // --- GUI menu principal ---
    public String getMainMenuTitle() {
        return colorize(cfg().getString("gui.main-menu.title", "&8BriveLia - Menu"));
    }

    public List<String> getMainMenuHeadLore() {
        return colorizeList(cfg().getStringList("gui.main-menu.head-lore"));
    }

    public String getMainMenuVoteItemMaterial() {
        return cfg().getString("gui.main-menu.vote-item.material", "PAPER");
    }

    public String getMainMenuVoteItemName() {
        return colorize(cfg().getString("gui.main-menu.vote-item.name", "&aVoter"));
    }

    public List<String> getMainMenuVoteItemLore() {
        return colorizeList(cfg().getStringList("gui.main-menu.vote-item.lore"));
    }

    public String getMainMenuClaimItemMaterial() {
        return cfg().getString("gui.main-menu.claim-item.material", "CHEST");
    }

    public String getMainMenuClaimItemName() {
        return colorize(cfg().getString("gui.main-menu.claim-item.name", "&eMes votes en attente"));
    }

    public List<String> getMainMenuClaimItemLore() {
        return colorizeList(cfg().getStringList("gui.main-menu.claim-item.lore"));
    }

    public String getMainMenuAdminItemMaterial() {
        return cfg().getString("gui.main-menu.admin-item.material", "REDSTONE");
    }

    public String getMainMenuAdminItemName() {
        return colorize(cfg().getString("gui.main-menu.admin-item.name", "&cAdministration"));
    }

    public List<String> getMainMenuAdminItemLore() {
        return colorizeList(cfg().getStringList("gui.main-menu.admin-item.lore"));
    }

    // --- GUI menu de réclamation ---
    public String getClaimMenuTitle() {
        return colorize(cfg().getString("gui.claim-menu.title", "&8BriveLia - Reclamer"));
    }

    public String getClaimMenuLoadingLore() {
        // A single string, unlike the list-valued lore getters.
        return colorize(cfg().getString("gui.claim-menu.loading-lore", "&7Chargement..."));
    }

    public String getClaimMenuAvailableMaterial() {
        return cfg().getString("gui.claim-menu.available.material", "CHEST");
    }

    public String getClaimMenuAvailableName() {
        // %amount% is left for the caller to replace.
        return colorize(cfg().getString("gui.claim-menu.available.name", "&e%amount% vote(s) en attente"));
    }

    public List<String> getClaimMenuAvailableLore() {
        return colorizeList(cfg().getStringList("gui.claim-menu.available.lore"));
    }

    public String getClaimMenuEmptyMaterial() {
        return cfg().getString("gui.claim-menu.empty.material", "BARRIER");
    }

    public String getClaimMenuEmptyName() {
        return colorize(cfg().getString("gui.claim-menu.empty.name", "&7Aucun vote en attente"));
    }

    public List<String> getClaimMenuEmptyLore() {
        return colorizeList(cfg().getStringList("gui.claim-menu.empty.lore"));
    }

    // --- GUI menu Administration ---
    public String getAdminMenuTitle() {
        return colorize(cfg().getString("gui.admin-menu.title", "&8BriveLia - Administration"));
    }

    public String getAdminMenuItemMaterial() {
        return cfg().getString("gui.admin-menu.item.material", "LEVER");
    }

    public String getAdminMenuItemNameEnabled() {
        // Two names are provided, and the caller picks one according to the current maintenance
        // state.
        return colorize(cfg().getString("gui.admin-menu.item.name-maintenance-on",
                "&c&lMaintenance : ACTIVEE"));
    }

    public String getAdminMenuItemNameDisabled() {
        return colorize(cfg().getString("gui.admin-menu.item.name-maintenance-off",
                "&a&lMaintenance : DESACTIVEE"));
    }

    public List<String> getAdminMenuItemLore() {
        return colorizeList(cfg().getStringList("gui.admin-menu.item.lore"));
    }

    private String colorize(String input) {
        // Null becomes an empty string, so text getters never return null. Codes such as "&a"
        // become section-sign colour codes.
        return input == null ? "" : ChatColor.translateAlternateColorCodes('&', input);
    }

    public List<String> colorizeList(List<String> input) {
        // Returns a new list with each line colourised in the same order; it is public, so callers
        // can colourise their own lists.
        return input.stream().map(this::colorize).collect(Collectors.toList());
    }
}
