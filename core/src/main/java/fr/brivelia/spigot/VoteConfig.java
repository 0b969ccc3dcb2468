/*
 * Reads the vote plugin's settings from the plugin's Bukkit config and supplies defaults for most
 * keys. Every getter calls cfg() again, so values follow reload() and the class keeps no copies of
 * them. Message and GUI text getters pass through colorize, which turns '&' color codes into
 * Bukkit color codes. getVoteSites builds VoteSite entries from a list of maps and uses a fallback
 * for each missing field.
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

public class VoteConfig {
	private final BriveLiaSpigot plugin;

	public VoteConfig(BriveLiaSpigot plugin) {
		this.plugin = plugin;
	}

	private FileConfiguration cfg() {
		return this.plugin.getConfig();
	}

	public void reload() {
		this.plugin.reloadConfig();
	}

	public String getStorageType() {
		return cfg().getString("storage.type", "mysql");
	}

	public boolean isMysqlStorage() {
		// Any value other than 'yaml', in any letter case, selects MySQL, including the default
		// 'mysql' and an unknown type.
		return !"yaml".equalsIgnoreCase(getStorageType());
	}

	public boolean isPerServerScope() {
		// Only 'per-server', in any letter case, enables this; a missing key or any other value
		// keeps the global scope.
		return "per-server".equalsIgnoreCase(cfg().getString("storage.pending-votes-scope", "global"));
	}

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

	public List<String> getVoteRewardCommands() {
		// No default is given, so a missing key yields an empty list from getStringList.
		return cfg().getStringList("rewards.vote-commands");
	}

	public int getVotePartyVotesRequired() {
		// The key is spelled 'votes-requis', and the config file must use that exact name.
		return cfg().getInt("voteparty.votes-requis", 100);
	}

	public List<String> getVotePartyCommands() {
		return cfg().getStringList("voteparty.commands");
	}

	public boolean isVotePartyBroadcastEnabled() {
		return cfg().getBoolean("voteparty.broadcast.enabled", true);
	}

	public String getVotePartyProgressMessage() {
		// The %current% and %required% placeholders are left in the text for the caller to
		// replace.
		return colorize(cfg().getString("voteparty.broadcast.progress-message",
				"&b[Vote] &f%current%&7/&f%required% &fvotes avant le prochain VoteParty !"));
	}

	public String getVotePartyTriggeredMessage() {
		return colorize(cfg().getString("voteparty.broadcast.triggered-message",
				"&a[Vote] &fVoteParty declenche ! Profitez des recompenses !"));
	}

	public String getMessageClaimSuccess() {
		return colorize(cfg().getString("messages.claim-success",
				"&a[Vote] &fVous avez recupere &e%amount% &fvote(s) en attente !"));
	}

	public String getMessageClaimEmpty() {
		return colorize(cfg().getString("messages.claim-empty", "&c[Vote] &fVous n'avez aucun vote en attente."));
	}

	public String getMessageMaintenance() {
		return colorize(
				cfg().getString("messages.maintenance", "&c[Vote] &fLe systeme de vote est actuellement en maintenance."));
	}

	public String getMessageMaintenanceEnabled() {
		return colorize(cfg().getString("messages.maintenance-enabled", "&c[Vote] &fMode maintenance active."));
	}

	public String getMessageMaintenanceDisabled() {
		return colorize(cfg().getString("messages.maintenance-disabled", "&a[Vote] &fMode maintenance desactive."));
	}

	public String getMessageDirectVote() {
		return colorize(cfg().getString("messages.direct-vote", "&a[Vote] &fMerci pour ton vote !"));
	}

	public boolean isVoteBroadcastEnabled() {
		return cfg().getBoolean("rewards.broadcast.enabled", false);
	}

	public String getVoteBroadcastMessage() {
		return colorize(cfg().getString("rewards.broadcast.message", "&a[Vote] &e%player% &fvient de voter, merci a lui !"));
	}

	public String getMessageNoPermission() {
		return colorize(
				cfg().getString("messages.no-permission", "&cVous n'avez pas la permission d'utiliser cette commande."));
	}

	public String getGuiTitle() {
		return colorize(cfg().getString("gui.title", "&8BriveLia"));
	}

	public String getGuiProgressItemMaterial() {
		// The name is returned raw, not colorized and not checked against Material, so the caller
		// must resolve it.
		return cfg().getString("gui.progress-item.material", "NETHER_STAR");
	}

	public String getGuiProgressItemName() {
		return colorize(cfg().getString("gui.progress-item.name", "&b&lVoteParty"));
	}

	public List<String> getGuiProgressItemLore() {
		return colorizeList(cfg().getStringList("gui.progress-item.lore"));
	}

	public String getGuiClickMessage() {
		return colorize(cfg().getString("gui.click-message", "&a[Vote] Clique sur le lien pour voter :"));
	}

	public List<VoteSite> getVoteSites() {
		List<VoteSite> sites = new ArrayList<>();
		// Sites are added in the order the config lists them, so the returned list keeps the
		// file's order.
		for (Map<?, ?> raw : cfg().getMapList("gui.vote-sites")) {
			// String.valueOf turns non-string YAML values into text, so a numeric name 5 becomes
			// "5", and a key present with a null value becomes "null".
			String name = raw.containsKey("name") ? String.valueOf(raw.get("name")) : "&aVoter";
			String materialName = raw.containsKey("material") ? String.valueOf(raw.get("material")) : "PAPER";
			String url = raw.containsKey("url") ? String.valueOf(raw.get("url")) : "";

			List<String> lore = new ArrayList<>();
			Object loreObj = raw.get("lore");
			// A lore value that is not a list, such as a single string, is ignored, and the site
			// gets empty lore.
			if (loreObj instanceof List<?> loreList) {
				for (Object line : loreList) {
					lore.add(String.valueOf(line));
				}
			}

			Material material;
			try {
				// Upper-casing with Locale.ROOT lets 'diamond' match DIAMOND whatever the server
				// locale is; an unknown name falls back to PAPER below.
				material = Material.valueOf(materialName.toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				material = Material.PAPER;
			}

			// The name and lore are colorized here, while the url is kept exactly as written.
			sites.add(new VoteSite(colorize(name), material, url, colorizeList(lore)));
		}
		return sites;
	}

	private String colorize(String input) {
		// A null input becomes an empty string, so the colorizing getters never return null.
		return (input == null) ? "" : ChatColor.translateAlternateColorCodes('&', input);
	}

	public List<String> colorizeList(List<String> input) {
		// Builds a new list with each entry colorized; a null element becomes an empty string
		// through colorize.
		return input.stream().map(this::colorize).collect(Collectors.toList());
	}
}
