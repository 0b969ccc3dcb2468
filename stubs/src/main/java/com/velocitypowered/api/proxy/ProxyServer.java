// Stand-in for the Velocity API (no registry serves it): the proxy as a plugin sees it.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ProxyServer {
    private final ChannelRegistrar channelRegistrar = new ChannelRegistrar();
    private final CommandManager commandManager = new CommandManager();
    private final Map<String, Player> players = new ConcurrentHashMap<>();

    public ChannelRegistrar getChannelRegistrar() {
        return channelRegistrar;
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }

    /** Names match ignoring case. */
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(username.toLowerCase(Locale.ROOT)));
    }

    /**
     * Velocity's ProxyServer has no addPlayer or removePlayer; here the host fills the player map
     * itself.
     */
    public void addPlayer(Player player) {
        players.put(player.getUsername().toLowerCase(Locale.ROOT), player);
    }

    public void removePlayer(String username) {
        players.remove(username.toLowerCase(Locale.ROOT));
    }
}
