/*
 * Opens the main vote menu for a player who runs the command, passing the config and vote party to
 * MainMenuGui. Any other sender gets a red refusal. Clicks in that menu are handled by
 * VoteMenuListener, which recognises it by its MainMenuHolder.
 */
package fr.brivelia.spigot.command;

import fr.brivelia.spigot.VoteConfig;
import fr.brivelia.spigot.gui.MainMenuGui;
import fr.brivelia.spigot.voteparty.VoteParty;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Commande ouvrant le menu principal de vote du joueur.
 */
public class VoteMenuCommand implements CommandExecutor {

    private final VoteConfig config;
    private final VoteParty voteParty;

    public VoteMenuCommand(VoteConfig config, VoteParty voteParty) {
        this.config = config;
        this.voteParty = voteParty;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (sender instanceof Player player) {
            MainMenuGui.open(player, config, voteParty);
        } else {
            sender.sendMessage(ChatColor.RED + "Commande reservee aux joueurs.");
        }
        // Returning true in both branches keeps Bukkit from showing usage text.
        return true;
    }
}
