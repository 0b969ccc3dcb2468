/*
 * Lets a player claim their pending votes by command. It rejects senders that are not players,
 * refuses while maintenance is stopped, and otherwise hands the claim to ClaimAction.claim with
 * the shared store, vote party and config. The claim menu click in VoteMenuListener runs the same
 * maintenance check and the same claim call, so both paths behave alike.
 */
package fr.brivelia.spigot.command;

import fr.brivelia.spigot.ClaimAction;
import fr.brivelia.spigot.MaintenanceState;
import fr.brivelia.spigot.VoteConfig;
import fr.brivelia.spigot.BriveLiaSpigot;
import fr.brivelia.spigot.storage.PendingVoteStore;
import fr.brivelia.spigot.voteparty.VoteParty;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command exécutable par le joueur lui-même pour réclamer ses votes.
 */
public class ClaimCommand implements CommandExecutor {

    private final BriveLiaSpigot plugin;
    private final VoteConfig config;
    private final PendingVoteStore pendingVoteStore;
    private final VoteParty voteParty;
    private final MaintenanceState maintenanceState;

    public ClaimCommand(BriveLiaSpigot plugin, VoteConfig config,
                        PendingVoteStore pendingVoteStore, VoteParty voteParty,
                        MaintenanceState maintenanceState) {
        this.plugin = plugin;
        this.config = config;
        this.pendingVoteStore = pendingVoteStore;
        this.voteParty = voteParty;
        this.maintenanceState = maintenanceState;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Console and command blocks get a plain refusal. Every branch returns true, so Bukkit
        // never prints the command's usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Cette commande est reservee aux joueurs.");
            return true;
        }

        // While maintenance is stopped, the claim is refused with the configured message before
        // the store is touched.
        if (maintenanceState.isStopped()) {
            player.sendMessage(config.getMessageMaintenance());
            return true;
        }

        ClaimAction.claim(plugin, config, pendingVoteStore, voteParty, player);
        return true;
    }
}
