/*
 * Boots the plugin and wires its parts together. It first makes sure config.yml exists and has any
 * keys newly added to the bundled default. It then builds the shared config accessor and
 * maintenance state, picks a pending-vote store from the storage settings and loads the VoteParty
 * counter. Those same instances are handed to the plugin-channel listener, four command executors,
 * two GUI listeners and the public API (static holder plus Bukkit service), and to placeholders
 * when PlaceholderAPI is enabled. onDisable withdraws the API before saving VoteParty and closing
 * the store.
 */
package fr.brivelia.spigot;

import fr.brivelia.spigot.api.BriveLiaAPI;
import fr.brivelia.spigot.api.BriveLiaAPIHolder;
import fr.brivelia.spigot.api.BriveLiaAPIImpl;
import fr.brivelia.spigot.command.ClaimCommand;
import fr.brivelia.spigot.command.VoteAdminCommand;
import fr.brivelia.spigot.command.VoteGuiCommand;
import fr.brivelia.spigot.command.VoteMenuCommand;
import fr.brivelia.spigot.gui.VoteMenuListener;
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

/**
 * Plugin Spigot/Paper : reçoit les votes via le canal de plugin, gère les votes
 * en attente réclamables via /claim et alimente le système VoteParty.
 */
public class BriveLiaSpigot extends JavaPlugin {

    /**
     * Namespaced channel registered for both incoming and outgoing plugin messages; messages sent
     * on any other channel never reach the vote listener.
     */
    public static final String CHANNEL = "brivelia:vote";

    /**
     * These shared instances are assigned only in onEnable, so the getters below return null
     * before enabling.
     */
    private VoteConfig voteConfig;
    private PendingVoteStore pendingVoteStore;
    private VoteParty voteParty;
    private MaintenanceState maintenanceState;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when no file exists yet, so the merge that follows
        // always has a file on disk to compare against.
        saveDefaultConfig();
        // Runs before any setting is read, so the storage choice below already sees merged keys
        // and the reloaded config.
        mergeMissingConfigKeys();
        this.voteConfig = new VoteConfig(this);
        this.maintenanceState = new MaintenanceState();

        // Any storage.type other than "yaml" (case-insensitive), including a missing key, selects
        // MySQL.
        if (voteConfig.isMysqlStorage()) {
            MySqlPendingVoteStore mysqlStore = new MySqlPendingVoteStore(this, voteConfig);
            // The connection is opened before the store is passed to any command, listener or API
            // object.
            mysqlStore.connect();
            this.pendingVoteStore = mysqlStore;
            getLogger().info("Stockage des votes en attente : MySQL.");
        } else {
            this.pendingVoteStore = new YamlPendingVoteStore(this);
            getLogger().info("Stockage des votes en attente : fichier YAML local (pending-votes.yml).");
        }

        this.voteParty = new VoteParty(this, voteConfig);
        // Loaded before the channel listener is registered, so incoming votes add to the saved
        // counter rather than a fresh one.
        this.voteParty.load();

        getServer().getMessenger().registerIncomingPluginChannel(this, CHANNEL,
                new VoteMessageListener(voteConfig, voteParty));
        getServer().getMessenger().registerOutgoingPluginChannel(this, CHANNEL);

        // Each command name must be declared in plugin.yml; otherwise getCommand returns null and
        // enabling stops here.
        getCommand("claim").setExecutor(new ClaimCommand(this, voteConfig, pendingVoteStore, voteParty, maintenanceState));
        getCommand("vote").setExecutor(new VoteAdminCommand(this, voteConfig, pendingVoteStore, maintenanceState));
        getCommand("votegui").setExecutor(new VoteGuiCommand(voteConfig, voteParty));
        getCommand("votemenu").setExecutor(new VoteMenuCommand(voteConfig, voteParty));

        getServer().getPluginManager().registerEvents(new VotePartyGuiListener(voteConfig), this);
        getServer().getPluginManager().registerEvents(new VoteMenuListener(this, voteConfig, pendingVoteStore, voteParty, maintenanceState), this);

        BriveLiaAPI api = new BriveLiaAPIImpl(this, voteConfig, pendingVoteStore, voteParty, maintenanceState);
        // The static holder and the service registration expose the same API instance.
        BriveLiaAPIHolder.set(api);
        getServer().getServicesManager().register(BriveLiaAPI.class, api, this, ServicePriority.Normal);

        // Checked only once, at enable time; if PlaceholderAPI is enabled later, no placeholders
        // are registered.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new BriveLiaPlaceholders(
                    this, voteConfig, pendingVoteStore, voteParty, maintenanceState).register();
            getLogger().info("Placeholders PlaceholderAPI enregistres (%brivelia_...%).");
        }

        getLogger().info("BriveLia (Spigot) demarre.");
    }

    /**
     * Ajoute au config.yml actuel les clés manquantes du config.yml livré avec le
     * plugin, sans écraser les valeurs existantes, puis le sauvegarde et le recharge
     * si quelque chose a changé.
     */
    private void mergeMissingConfigKeys() {
        try (InputStreamReader reader = new InputStreamReader(
                getResource("config.yml"), StandardCharsets.UTF_8)) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
            YamlConfiguration current = YamlConfiguration.loadConfiguration(getConfigFile());
            boolean changed = false;
            // getKeys(true) yields every path at every depth, for example "mysql" and
            // "mysql.port". Sections are skipped so that only leaf values are copied. Setting a
            // leaf under an absent section creates that section, and existing values such as
            // mysql.port 3307 are kept because isSet is true for them.
            for (String key : defaults.getKeys(true)) {
                if (defaults.isConfigurationSection(key)) {
                    continue;
                }
                if (!current.isSet(key)) {
                    current.set(key, defaults.get(key));
                    changed = true;
                }
            }
            if (changed) {
                // The file is saved first and then reloaded, so getConfig, which VoteConfig reads,
                // reflects the merged keys.
                current.save(getConfigFile());
                reloadConfig();
                getLogger().info("config.yml mis a jour avec les nouvelles options manquantes (valeurs existantes conservees).");
            }
        } catch (IOException | UncheckedIOException e) {
            // A failure is only logged; the plugin continues with the existing file, and missing
            // keys fall back to the defaults inside VoteConfig.
            getLogger().warning("Impossible de fusionner les nouvelles options de config.yml : " + e.getMessage());
        }
    }

    private File getConfigFile() {
        return new File(getDataFolder(), "config.yml");
    }

    @Override
    public void onDisable() {
        // The API is withdrawn first, so other plugins stop reaching it before the store is
        // closed.
        getServer().getServicesManager().unregisterAll(this);
        BriveLiaAPIHolder.clear();
        // The null checks cover an enable that failed before these fields were assigned.
        if (voteParty != null) {
            voteParty.save();
        }
        if (pendingVoteStore != null) {
            pendingVoteStore.close();
        }
    }

    public VoteConfig getVoteConfig() {
        return voteConfig;
    }

    public PendingVoteStore getPendingVoteStore() {
        return pendingVoteStore;
    }

    public VoteParty getVoteParty() {
        return voteParty;
    }

    public MaintenanceState getMaintenanceState() {
        return maintenanceState;
    }
}
