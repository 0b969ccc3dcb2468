/*
 * Handles the player claim command. It rejects non-players and refuses during maintenance, then
 * reads and clears the player's stored pending votes on an async task. Back on the main thread it
 * runs the configured reward commands once per vote, adds the votes to the vote party, and sends
 * the success message and the optional broadcast. Storage failures are logged, and the player sees
 * the maintenance message.
 */
package fr.brivelia.spigot.command;

import fr.brivelia.spigot.MaintenanceState;
import fr.brivelia.spigot.VoteConfig;
import fr.brivelia.spigot.BriveLiaSpigot;
import fr.brivelia.spigot.storage.PendingVoteStore;
import fr.brivelia.spigot.voteparty.VoteParty;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ClaimCommand implements CommandExecutor {
    private final BriveLiaSpigot plugin;
    private final VoteConfig config;
    private final PendingVoteStore pendingVoteStore;
    private final VoteParty voteParty;
    private final MaintenanceState maintenanceState;

    public ClaimCommand(BriveLiaSpigot plugin,
                        VoteConfig config,
                        PendingVoteStore pendingVoteStore,
                        VoteParty voteParty,
                        MaintenanceState maintenanceState) {
        this.plugin = plugin;
        this.config = config;
        this.pendingVoteStore = pendingVoteStore;
        this.voteParty = voteParty;
        this.maintenanceState = maintenanceState;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders get a plain message. Returning true stops Bukkit
        // from printing the usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Cette commande est reservee aux joueurs.");
            return true;
        }

        // The maintenance check happens before any storage access, so no votes are cleared while
        // stopped.
        if (this.maintenanceState.isStopped()) {
            player.sendMessage(this.config.getMessageMaintenance());
            return true;
        }

        // The store call runs on an async task. Both callbacks re-enter the main thread with
        // runTask, because applyClaim dispatches console commands and the error path messages the
        // player.
        Bukkit.getScheduler().runTaskAsynchronously(this.plugin, () ->
                this.pendingVoteStore.fetchAndClear(player.getUniqueId(),
                        pendingVotes -> Bukkit.getScheduler().runTask(this.plugin, () -> applyClaim(player, pendingVotes)),
                        exception -> Bukkit.getScheduler().runTask(this.plugin, () -> {
                            this.plugin.getLogger().severe("Erreur /claim pour " + player.getName() + ": " + exception.getMessage());
                            player.sendMessage(this.config.getMessageMaintenance());
                        })));

        return true;
    }

    private void applyClaim(Player player, int pendingVotes) {
        // A count of zero or less only sends the empty-claim message, with no rewards and no
        // vote-party change.
        if (pendingVotes <= 0) {
            player.sendMessage(this.config.getMessageClaimEmpty());
            return;
        }

        // Rewards repeat per vote. With 3 pending votes and 2 configured commands, 6 console
        // commands are dispatched, each with %player% replaced by the player's name.
        for (int i = 0; i < pendingVotes; i++) {
            for (String cmd : this.config.getVoteRewardCommands()) {
                String parsed = cmd.replace("%player%", player.getName());
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed);
            }
        }

        // Claimed votes are added to the shared vote-party counter only after all reward commands
        // have been dispatched.
        this.voteParty.addVotes(pendingVotes);

        // %amount% becomes the claimed count; for example, 3 votes gives "3" in both the player
        // message and the broadcast.
        player.sendMessage(this.config.getMessageClaimSuccess().replace("%amount%", String.valueOf(pendingVotes)));
        if (this.config.isVoteBroadcastEnabled()) {
            Bukkit.broadcastMessage(this.config.getVoteBroadcastMessage()
                    .replace("%player%", player.getName())
                    .replace("%amount%", String.valueOf(pendingVotes)));
        }
    }
}
