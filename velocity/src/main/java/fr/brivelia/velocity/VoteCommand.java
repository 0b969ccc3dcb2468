package fr.brivelia.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

/**
 * Console command "brivelia vote <pseudo>". It sends the vote straight to the player's current
 * server when that server is allowed, and otherwise stores it as pending.
 */
public class VoteCommand implements SimpleCommand {

    private final ProxyServer proxy;
    private final VoteConfig config;
    private final PendingVoteStore pendingVoteStore;
    private final Logger logger;
    private final MojangUuidResolver uuidResolver;

    public VoteCommand(ProxyServer proxy, VoteConfig config, PendingVoteStore pendingVoteStore, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.pendingVoteStore = pendingVoteStore;
        this.logger = logger;
        this.uuidResolver = new MojangUuidResolver(logger);
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        // Commande reservee a la console.
        if (!(source instanceof ConsoleCommandSource)) {
            source.sendMessage(Component.text("Cette commande n'est executable que depuis la console."));
            return;
        }

        // Arguments after the player name are ignored.
        if (args.length < 2 || !args[0].equalsIgnoreCase("vote")) {
            source.sendMessage(Component.text("Usage: brivelia vote <pseudo>"));
            return;
        }

        String playerName = args[1];

        // An online player with no current server, or on a server outside direct-vote.servers,
        // falls through to storage like an offline player.
        Optional<Player> onlinePlayer = proxy.getPlayer(playerName);
        if (onlinePlayer.isPresent()) {
            Player player = onlinePlayer.get();
            Optional<ServerConnection> serverConnection = player.getCurrentServer();

            if (serverConnection.isPresent()) {
                String serverName = serverConnection.get().getServerInfo().getName();

                if (config.isDirectVoteServer(serverName)) {
                    // Sent over the player's own server connection, on the channel registered at
                    // startup.
                    sendVoteSignal(serverConnection.get(), player);
                    logger.info("Vote direct envoye a {} pour le joueur {}", serverName, player.getUsername());
                    return;
                } else {
                    logger.info("{} est sur {} (pas dans direct-vote.servers) : vote stocke en base au lieu d'un envoi direct.",
                            player.getUsername(), serverName);
                }
            }
        }

        // The UUID is resolved from the name rather than taken from a Player, so offline players
        // work too. The final log follows the store's future, which fails when the write was
        // skipped or failed.
        uuidResolver.resolve(playerName)
                .thenCompose(uuid -> pendingVoteStore.addPendingVote(uuid, playerName))
                .thenRun(() -> logger.info("Vote stocke en base de donnees pour {} (hors ligne)", playerName));
    }

    private void sendVoteSignal(ChannelMessageSink sink, Player player) {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteArray);

        try {
            // writeUTF prefixes each string with a 2-byte length. The receiver must call readUTF
            // twice, UUID first, then name.
            out.writeUTF(player.getUniqueId().toString());
            out.writeUTF(player.getUsername());
        } catch (IOException e) {
            logger.error("Erreur lors de la construction du message de vote", e);
            return;
        }

        sink.sendPluginMessage(BriveLiaVelocity.VOTE_CHANNEL, byteArray.toByteArray());
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        // Console uniquement : la commande ne figure donc pas dans l'autocompletion
        // Tab des joueurs en jeu, et n'est pas executable depuis le tchat.
        return invocation.source() instanceof ConsoleCommandSource;
    }
}
