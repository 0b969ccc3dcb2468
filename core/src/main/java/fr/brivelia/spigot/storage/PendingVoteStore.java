package fr.brivelia.spigot.storage;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Stores votes received while a player was offline.
 */
public interface PendingVoteStore {

    void fetchAndClear(UUID uuid, IntConsumer onResult, Consumer<Exception> onError);

    /**
     * Peek sans effacer (utilisé par le PlaceholderAPI).
     */
    void peek(UUID uuid, IntConsumer onResult, Consumer<Exception> onError);

    void testConnection(BiConsumer<Boolean, String> callback);

    void close();
}
