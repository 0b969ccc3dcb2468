/*
 * Handles vote notices on the plugin's own channel and rewards the voter only if they are online
 * on this server. The payload holds two UTF strings: a UUID, then a second string that is read but
 * ignored. For a player found online, it runs each configured reward command from the console,
 * sends the direct-vote message, optionally broadcasts, and credits one vote to the vote party.
 * Notices for players who are not here are dropped, and then the vote party gets nothing either.
 */
package fr.brivelia.spigot.listener;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;

import fr.brivelia.spigot.BriveLiaSpigot;
import fr.brivelia.spigot.VoteConfig;
import fr.brivelia.spigot.voteparty.VoteParty;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Receives direct vote notifications sent by the proxy over the plugin messaging channel.
 */
public class VoteMessageListener implements PluginMessageListener {

    private final VoteConfig config;
    private final VoteParty voteParty;

    public VoteMessageListener(VoteConfig config, VoteParty voteParty) {
        this.config = config;
        this.voteParty = voteParty;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player receivingPlayer, byte[] message) {
        if (!channel.equals(BriveLiaSpigot.CHANNEL)) {
            return;
        }

        ByteArrayDataInput in = ByteStreams.newDataInput(message);
        // Fields must be read in write order, so the UUID comes first; UUID.fromString throws
        // IllegalArgumentException if that string is not a valid UUID.
        UUID uuid = UUID.fromString(in.readUTF());
        in.readUTF(); // Pseudo lu mais non utilise.

        // Le joueur doit etre en ligne sur ce serveur pour recevoir ses recompenses.
        Player target = Bukkit.getPlayer(uuid);
        if (target == null || !target.isOnline()) {
            return;
        }

        // Commands run as the console in config-list order, so "%player%" is the only
        // substitution; for example "give %player% diamond 1" becomes "give Steve diamond 1".
        for (String command : config.getVoteRewardCommands()) {
            String parsed = command.replace("%player%", target.getName());
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed);
        }

        target.sendMessage(config.getMessageDirectVote());

        if (config.isVoteBroadcastEnabled()) {
            Bukkit.broadcastMessage(config.getVoteBroadcastMessage().replace("%player%", target.getName()));
        }

        // Credit is given only after rewards, so every counted vote went to an online player.
        voteParty.addVotes(1);
    }
}
