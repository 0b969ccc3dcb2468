// Stand-in for the Velocity API (no registry serves it).
package com.velocitypowered.api.proxy.server;

public final class ServerInfo {
    private final String name;

    public ServerInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
