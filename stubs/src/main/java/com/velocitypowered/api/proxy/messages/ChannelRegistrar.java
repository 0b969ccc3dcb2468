// Stand-in for the Velocity API (no registry serves it).
package com.velocitypowered.api.proxy.messages;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelRegistrar {
    private final Set<String> channels = ConcurrentHashMap.newKeySet();

    public void register(MinecraftChannelIdentifier... identifiers) {
        for (MinecraftChannelIdentifier identifier : identifiers) {
            channels.add(identifier.getId());
        }
    }

    /**
     * Velocity's ChannelRegistrar offers no such query.
     */
    public boolean isRegistered(String id) {
        return channels.contains(id);
    }
}
