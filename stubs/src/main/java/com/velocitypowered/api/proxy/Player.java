// Stand-in for the Velocity API (no registry serves it): a player connected to the proxy, whose
// chat is printed to the host's output.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

public class Player implements CommandSource {
    private final String username;
    private final UUID uniqueId;
    private final ServerConnection currentServer;
    private final Consumer<String> out;

    public Player(String username, UUID uniqueId, ServerConnection currentServer, Consumer<String> out) {
        this.username = username;
        this.uniqueId = uniqueId;
        this.currentServer = currentServer;
        this.out = out;
    }

    public String getUsername() {
        return username;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Optional<ServerConnection> getCurrentServer() {
        return Optional.ofNullable(currentServer);
    }

    @Override
    public void sendMessage(Component message) {
        out.accept("[" + username + "] " + ((TextComponent) message).content());
    }
}
