/*
 * Keeps offline-vote counts in pending-votes.yml in the plugin data folder, at
 * players.<uuid>.votes. Every operation holds one lock and reloads the whole file from disk, so
 * the read-reset-save in fetchAndClear cannot interleave with another call on this instance.
 * Callbacks run synchronously on the caller's thread, with the lock still held.
 */
package fr.brivelia.spigot.storage;

import fr.brivelia.spigot.BriveLiaSpigot;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Local YAML storage for pending votes.
 */
public class YamlPendingVoteStore implements PendingVoteStore {

    private final File file;
    /**
     * A single lock serializes reads, writes and the folder check for this instance.
     */
    private final ReentrantLock lock = new ReentrantLock();

    public YamlPendingVoteStore(BriveLiaSpigot plugin) {
        this.file = new File(plugin.getDataFolder(), "pending-votes.yml");
    }

    @Override
    public void fetchAndClear(UUID uuid, IntConsumer onResult, Consumer<Exception> onError) {
        lock.lock();
        try {
            // A missing file loads as an empty configuration, so an unknown player reads as 0
            // votes.
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            String path = "players." + uuid;
            int votes = yaml.getInt(path + ".votes", 0);
            // The file is written only when there is something to clear, so a 0 count causes no
            // disk write.
            if (votes > 0) {
                yaml.set(path + ".votes", 0);
                yaml.save(file);
            }
            onResult.accept(votes);
        } catch (IOException e) {
            onError.accept(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void peek(UUID uuid, IntConsumer onResult, Consumer<Exception> onError) {
        lock.lock();
        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            // Peek never saves and throws no IOException, so onError is not called here.
            onResult.accept(yaml.getInt("players." + uuid + ".votes", 0));
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void testConnection(BiConsumer<Boolean, String> callback) {
        lock.lock();
        try {
            File parent = file.getParentFile();
            // This reports true when the parent folder exists or can be created. The YAML file
            // itself is not opened.
            boolean writable = parent.exists() || parent.mkdirs();
            callback.accept(writable, writable
                    ? "Stockage local YAML actif : " + file.getPath()
                    : "Impossible d'ecrire dans " + file.getPath());
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        // Aucune ressource persistante.
    }
}
