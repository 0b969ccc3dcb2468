// Stand-in for the Bukkit API (no registry serves it): one provider per service class.
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServicesManager {
    private final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();
    private final Map<Class<?>, Plugin> owners = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Replaces any earlier provider and ignores priority; Bukkit keeps several providers and
        // chooses by priority.
        providers.put(service, provider);
        owners.put(service, plugin);
    }

    public void unregisterAll(Plugin plugin) {
        owners.forEach((service, owner) -> {
            if (owner == plugin) {
                owners.remove(service);
                providers.remove(service);
            }
        });
    }

    public <T> T load(Class<T> service) {
        return service.cast(providers.get(service));
    }
}
