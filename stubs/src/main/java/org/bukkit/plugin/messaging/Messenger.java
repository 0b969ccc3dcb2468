// Stand-in for the Bukkit API (no registry serves it): plugin channels and their listeners.
package org.bukkit.plugin.messaging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private final Map<String, PluginMessageListener> incoming = new ConcurrentHashMap<>();

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.put(channel, listener);
    }

    /** Nothing here sends to the proxy, so an outgoing channel needs no record. */
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
    }

    /** A message on a channel that no listener registered is dropped. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        PluginMessageListener listener = incoming.get(channel);
        if (listener != null) {
            listener.onPluginMessageReceived(channel, source, message);
        }
    }
}
