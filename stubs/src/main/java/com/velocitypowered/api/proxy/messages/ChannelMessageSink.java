// Stand-in for the Velocity API (no registry serves it).
package com.velocitypowered.api.proxy.messages;

public interface ChannelMessageSink {
    boolean sendPluginMessage(MinecraftChannelIdentifier identifier, byte[] data);
}
