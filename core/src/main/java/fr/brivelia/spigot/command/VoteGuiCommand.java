/*
 * Opens the vote-party menu for a player sender; any other sender, such as the console, gets a red
 * refusal.
 */
package fr.brivelia.spigot.command;

import fr.brivelia.spigot.VoteConfig;
import fr.brivelia.spigot.gui.VotePartyGui;
import fr.brivelia.spigot.voteparty.VoteParty;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class VoteGuiCommand implements CommandExecutor {
    private final VoteConfig config;
    private final VoteParty voteParty;

    public VoteGuiCommand(VoteConfig config, VoteParty voteParty) {
        this.config = config;
        this.voteParty = voteParty;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // True is returned in both branches, so Bukkit never prints the command's usage text.
        if (sender instanceof Player player) {
            VotePartyGui.open(player, this.config, this.voteParty);
            return true;
        }
        sender.sendMessage(ChatColor.RED + "Commande reservee aux joueurs.");
        return true;
    }
}
