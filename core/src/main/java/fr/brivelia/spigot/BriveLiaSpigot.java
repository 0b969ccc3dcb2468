/*
 * Starts and stops the vote plugin on a Spigot server. It adds any config keys missing from the
 * user's config.yml, picks a MySQL or local YAML store for pending votes and loads the vote party
 * state. It then passes the same VoteConfig, store, VoteParty and MaintenanceState instances to
 * the channel listener, the three commands, the GUI listener, the API service and, when
 * PlaceholderAPI is enabled, the placeholders. onDisable takes this down again, and the getters
 * return null until onEnable has set each field.
 */
package fr.brivelia.spigot;

import fr.brivelia.spigot.api.BriveLiaAPI;
import fr.brivelia.spigot.api.BriveLiaAPIHolder;
import fr.brivelia.spigot.api.BriveLiaAPIImpl;
import fr.brivelia.spigot.command.ClaimCommand;
import fr.brivelia.spigot.command.VoteAdminCommand;
import fr.brivelia.spigot.command.VoteGuiCommand;
import fr.brivelia.spigot.gui.VotePartyGuiListener;
import fr.brivelia.spigot.listener.VoteMessageListener;
import fr.brivelia.spigot.placeholder.BriveLiaPlaceholders;
import fr.brivelia.spigot.storage.MySqlPendingVoteStore;
import fr.brivelia.spigot.storage.PendingVoteStore;
import fr.brivelia.spigot.storage.YamlPendingVoteStore;
import fr.brivelia.spigot.voteparty.VoteParty;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class BriveLiaSpigot extends JavaPlugin {
	/**
	 * Registered as both the incoming and the outgoing plugin channel, so messages in both
	 * directions use this one name.
	 */
	public static final String CHANNEL = "brivelia:vote";

	private VoteConfig voteConfig;
	private PendingVoteStore pendingVoteStore;
	private VoteParty voteParty;
	private MaintenanceState maintenanceState;

	/**
	 * Order matters: the config is merged before VoteConfig reads it, and the store and VoteParty
	 * exist before the commands, API and placeholders receive them.
	 */
	public void onEnable() {
		// saveDefaultConfig writes the bundled file only when none exists, so an older file would
		// keep lacking newer keys without the merge that follows.
		saveDefaultConfig();
		mergeMissingConfigKeys();
		this.voteConfig = new VoteConfig(this);
		this.maintenanceState = new MaintenanceState();

		// The backend is chosen only here, so changing the storage setting takes effect on the
		// next enable.
		if (this.voteConfig.isMysqlStorage()) {
			MySqlPendingVoteStore mysqlStore = new MySqlPendingVoteStore(this, this.voteConfig);
			// Connects before the store is handed to the commands and the API.
			mysqlStore.connect();
			this.pendingVoteStore = mysqlStore;
			getLogger().info("Stockage des votes en attente : MySQL.");
		} else {
			this.pendingVoteStore = new YamlPendingVoteStore(this);
			getLogger().info("Stockage des votes en attente : fichier YAML local (pending-votes.yml).");
		}

		this.voteParty = new VoteParty(this, this.voteConfig);
		// Loaded before the channel listener is registered, so incoming vote messages act on the
		// restored state.
		this.voteParty.load();

		getServer().getMessenger().registerIncomingPluginChannel(this, CHANNEL,
				new VoteMessageListener(this.voteConfig, this.voteParty));
		getServer().getMessenger().registerOutgoingPluginChannel(this, CHANNEL);

		// getCommand returns null for a command not declared in the plugin descriptor, so each of
		// these names must be declared there.
		getCommand("claim").setExecutor(new ClaimCommand(this, this.voteConfig, this.pendingVoteStore,
				this.voteParty, this.maintenanceState));
		getCommand("vote").setExecutor(
				new VoteAdminCommand(this, this.voteConfig, this.pendingVoteStore, this.maintenanceState));
		getCommand("votegui").setExecutor(new VoteGuiCommand(this.voteConfig, this.voteParty));
		getServer().getPluginManager().registerEvents(new VotePartyGuiListener(this.voteConfig), this);

		BriveLiaAPI api = new BriveLiaAPIImpl(this, this.voteConfig, this.pendingVoteStore,
				this.voteParty, this.maintenanceState);
		// The API is published through both the static holder and the ServicesManager, and
		// onDisable clears both.
		BriveLiaAPIHolder.set(api);
		getServer().getServicesManager().register(BriveLiaAPI.class, api, this,
				ServicePriority.Normal);

		// Checked once at enable, so the placeholders exist only if PlaceholderAPI is already
		// enabled at that moment.
		if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
			new BriveLiaPlaceholders(this, this.voteConfig, this.pendingVoteStore, this.voteParty,
					this.maintenanceState).register();
			getLogger().info("Placeholders PlaceholderAPI enregistres (%brivelia_...%).");
		}

		getLogger().info("BriveLia (Spigot) demarre.");
	}

	private void mergeMissingConfigKeys() {
		// Copies keys from the bundled default config that are absent from the user's file, never
		// overwriting existing values.
		try (InputStreamReader reader = new InputStreamReader(getResource("config.yml"), StandardCharsets.UTF_8)) {
			YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
			YamlConfiguration current = YamlConfiguration.loadConfiguration(getConfigFile());
			boolean changed = false;
			// For example, if the defaults hold mysql.host and the user file lacks it,
			// getKeys(true) yields "mysql" (skipped as a section) and "mysql.host", which is
			// copied in.
			for (String key : defaults.getKeys(true)) {
				// Sections are skipped because getKeys(true) also visits each of their leaf keys.
				if (defaults.isConfigurationSection(key)) {
					continue;
				}
				if (!current.isSet(key)) {
					current.set(key, defaults.get(key));
					changed = true;
				}
			}
			// The file is rewritten only when at least one key was added.
			if (changed) {
				current.save(getConfigFile());
				// Reload so that getConfig() returns the merged keys.
				reloadConfig();
				getLogger().info("config.yml mis a jour avec les nouvelles options manquantes (valeurs existantes conservees).");
			}
		} catch (IOException | UncheckedIOException e) {
			getLogger().warning("Impossible de fusionner les nouvelles options de config.yml : " + e.getMessage());
		}
	}

	private File getConfigFile() {
		return new File(getDataFolder(), "config.yml");
	}

	/**
	 * The API is withdrawn before VoteParty is saved and the store closed; the null checks cover
	 * an onEnable that stopped early.
	 */
	public void onDisable() {
		// Removes every service this plugin registered, including the API.
		getServer().getServicesManager().unregisterAll(this);
		BriveLiaAPIHolder.clear();
		if (this.voteParty != null) {
			this.voteParty.save();
		}
		if (this.pendingVoteStore != null) {
			this.pendingVoteStore.close();
		}
	}

	public VoteConfig getVoteConfig() {
		return this.voteConfig;
	}

	public PendingVoteStore getPendingVoteStore() {
		return this.pendingVoteStore;
	}

	public VoteParty getVoteParty() {
		return this.voteParty;
	}

	public MaintenanceState getMaintenanceState() {
		return this.maintenanceState;
	}
}
