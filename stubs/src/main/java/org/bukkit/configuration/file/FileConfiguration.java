// Stand-in for the Bukkit API (no registry serves it): a configuration tree of nested maps, read
// and written with dotted paths ("a.b.c").
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FileConfiguration {
    protected final Map<String, Object> root = new LinkedHashMap<>();

    /**
     * An empty path gives null here, where Bukkit returns the section itself.
     */
    public Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> section)) {
                return null;
            }
            node = section.get(key);
        }
        return node;
    }

    /** A null value removes the path; missing sections on the way are created. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.get(keys[i]);
            // Runs for a null value too, so removing an absent path leaves empty sections behind,
            // where Bukkit returns without creating them.
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                section.put(keys[i], child);
            }
            section = (Map<String, Object>) child;
        }
        if (value == null) {
            section.remove(keys[keys.length - 1]);
        } else {
            section.put(keys[keys.length - 1], value);
        }
    }

    public boolean isSet(String path) {
        return get(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof Map;
    }

    /** Every path in file order; with deep, the sections' own paths come before their keys. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(root, "", deep, keys);
        return keys;
    }

    private static void collectKeys(Map<?, ?> section, String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<?, ?> entry : section.entrySet()) {
            String path = prefix + entry.getKey();
            keys.add(path);
            if (deep && entry.getValue() instanceof Map<?, ?> child) {
                collectKeys(child, path + ".", true, keys);
            }
        }
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    /** Empty when the path holds no list; elements that are not scalars are skipped. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (element instanceof String || element instanceof Number || element instanceof Boolean) {
                    result.add(String.valueOf(element));
                }
            }
        }
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (element instanceof Map<?, ?> map) {
                    result.add(map);
                }
            }
        }
        return result;
    }
}
