// Stand-in for the Bukkit API (no registry serves it): the backend server "lobby" as a plugin sees
// it. Everything a player or a console would see goes to the host's output, one line each.
package org.bukkit;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final Consumer<String> out;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Messenger messenger = new Messenger();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public Server(Consumer<String> out) {
        this.out = out;
    }

    /** Prints one line of the host's output, colour codes stripped. */
    public void print(String line) {
        out.accept(ChatColor.stripColor(line));
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public void addPlayer(Player player) {
        players.put(player.getUniqueId(), player);
    }

    public void removePlayer(UUID id) {
        players.remove(id);
    }

    /**
     * Bukkit's Server has no such method; commands there come from plugin.yml.
     */
    public void registerCommand(PluginCommand command) {
        commands.put(command.getName(), command);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /** Runs the command of the plugin that owns it; a console command that no plugin owns is printed. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            if (sender == console) {
                print("[dispatch] " + commandLine);
            } else {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
            }
            return false;
        }
        // Gives the executor's own answer, whereas Bukkit's dispatch returns true for any known
        // command.
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * Prints one line and counts every player as a recipient, where Bukkit messages each player
     * and counts only holders of bukkit.broadcast.user.
     */
    public int broadcastMessage(String message) {
        print("[broadcast] " + message);
        return players.size();
    }
}
