/*
 * Entry point of the Velocity plugin; it wires the vote system together when the proxy starts. On
 * initialisation it loads config.properties and picks a MySQL or YAML pending-vote store from
 * storage.type. It then registers the plugin-message channel and the console command, which either
 * forwards a vote to the player's server or hands it to that store. The same store instance is
 * shared with the command and closed at proxy shutdown.
 */
package fr.brivelia.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.nio.file.Path;

import org.slf4j.Logger;

@Plugin(
        id = "brivelia",
        name = "BriveLia",
        version = "1.0.1",
        description = "Systeme de vote reseau Velocity <-> Spigot",
        authors = {"ExampleAuthor"}
)
public class BriveLiaVelocity {

    // Channel "brivelia:vote". The backend side must use the same namespace and name.
    public static final MinecraftChannelIdentifier VOTE_CHANNEL =
            MinecraftChannelIdentifier.create("brivelia", "vote");

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDirectory;
    private VoteConfig config;
    private PendingVoteStore pendingVoteStore;

    @Inject
    public BriveLiaVelocity(ProxyServer proxy, Logger logger, @DataDirectory Path dataDirectory) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // The config must be loaded before the store is chosen, because isMysqlStorage and the
        // MySQL settings read fields that load sets. If load fails, those fields stay null, and
        // any storage.type other than yaml, including none, selects MySQL.
        config = new VoteConfig(dataDirectory, logger);
        config.load();

        if (config.isMysqlStorage()) {
            MySqlPendingVoteStore mysqlStore = new MySqlPendingVoteStore(config, logger);
            // connect logs failures instead of throwing, so the proxy keeps starting even when the
            // database is unreachable.
            mysqlStore.connect();
            pendingVoteStore = mysqlStore;
            logger.info("Stockage des votes en attente : MySQL.");
        } else {
            pendingVoteStore = new YamlPendingVoteStore(dataDirectory, logger);
            logger.info("Stockage des votes en attente : fichier YAML local (pending-votes.yml).");
        }

        proxy.getChannelRegistrar().register(VOTE_CHANNEL);

        proxy.getCommandManager().register(
                proxy.getCommandManager()
                        .metaBuilder("brivelia")
                        .build(),
                new VoteCommand(proxy, config, pendingVoteStore, logger)
        );

        logger.info("BriveLia (Velocity) demarre.");
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Null if initialisation stopped before a store was assigned.
        if (pendingVoteStore != null) {
            pendingVoteStore.close();
        }
    }
}
