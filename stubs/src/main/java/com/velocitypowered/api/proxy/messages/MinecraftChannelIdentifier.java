// Stand-in for the Velocity API (no registry serves it).
package com.velocitypowered.api.proxy.messages;

public final class MinecraftChannelIdentifier {
    private final String namespace;
    private final String name;

    private MinecraftChannelIdentifier(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /**
     * Accepts any namespace and name, unlike Velocity, which throws on an invalid one.
     */
    public static MinecraftChannelIdentifier create(String namespace, String name) {
        return new MinecraftChannelIdentifier(namespace, name);
    }

    public String getId() {
        return namespace + ":" + name;
    }

    @Override
    public String toString() {
        return getId();
    }
}
