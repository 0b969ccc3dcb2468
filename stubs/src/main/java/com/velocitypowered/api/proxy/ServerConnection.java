// Stand-in for the Velocity API (no registry serves it): a player's link to a backend server;
// plugin messages go to whatever the host plugged in for that server.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.ServerInfo;

public class ServerConnection implements ChannelMessageSink {
    private final ServerInfo serverInfo;
    private final ChannelMessageSink backend;

    public ServerConnection(ServerInfo serverInfo, ChannelMessageSink backend) {
        this.serverInfo = serverInfo;
        this.backend = backend;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    @Override
    public boolean sendPluginMessage(MinecraftChannelIdentifier identifier, byte[] data) {
        return backend.sendPluginMessage(identifier, data);
    }
}
