/*
 * Admin subcommands for maintenance and storage. After a brivelia.admin permission check and an
 * exactly-one-argument check, stop and start set the shared MaintenanceState flag that
 * ClaimCommand and the API read. testdb runs the store's connection test on an async task and
 * reports the outcome on the main thread. Any other argument count or word prints the usage line.
 */
package fr.brivelia.spigot.command;

import fr.brivelia.spigot.MaintenanceState;
import fr.brivelia.spigot.VoteConfig;
import fr.brivelia.spigot.BriveLiaSpigot;
import fr.brivelia.spigot.storage.PendingVoteStore;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class VoteAdminCommand implements CommandExecutor {
    private final BriveLiaSpigot plugin;
    private final VoteConfig config;
    private final PendingVoteStore pendingVoteStore;
    private final MaintenanceState maintenanceState;

    public VoteAdminCommand(BriveLiaSpigot plugin,
                            VoteConfig config,
                            PendingVoteStore pendingVoteStore,
                            MaintenanceState maintenanceState) {
        this.plugin = plugin;
        this.config = config;
        this.pendingVoteStore = pendingVoteStore;
        this.maintenanceState = maintenanceState;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes first, so senders without it never see the usage text.
        if (!sender.hasPermission("brivelia.admin")) {
            sender.sendMessage(this.config.getMessageNoPermission());
            return true;
        }

        // Extra arguments are rejected as well; "stop now" shows usage instead of stopping.
        if (args.length != 1) {
            sender.sendMessage("Usage: /vote <stop|start|testdb>");
            return true;
        }

        // Matching ignores case, so STOP and Stop both reach the stop branch.
        switch (args[0].toLowerCase()) {
            case "stop":
                this.maintenanceState.setStopped(true);
                sender.sendMessage(this.config.getMessageMaintenanceEnabled());
                break;
            case "start":
                this.maintenanceState.setStopped(false);
                sender.sendMessage(this.config.getMessageMaintenanceDisabled());
                break;
            case "testdb":
                testStorage(sender);
                break;
            default:
                sender.sendMessage("Usage: /vote <stop|start|testdb>");
                break;
        }
        return true;
    }

    private void testStorage(CommandSender sender) {
        // The grey notice is sent at once because the test result arrives later from the async
        // task.
        sender.sendMessage(ChatColor.GRAY + "[Vote] Test du stockage en cours...");
        // testConnection reports a success flag and a message. The reply is moved back to the main
        // thread before messaging the sender: green on success, red with an "Echec" prefix
        // otherwise.
        Bukkit.getScheduler().runTaskAsynchronously(this.plugin, () ->
                this.pendingVoteStore.testConnection((success, message) ->
                        Bukkit.getScheduler().runTask(this.plugin, () -> {
                            if (success) {
                                sender.sendMessage(ChatColor.GREEN + "[Vote] " + message);
                            } else {
                                sender.sendMessage(ChatColor.RED + "[Vote] Echec : " + message);
                            }
                        })));
    }
}
