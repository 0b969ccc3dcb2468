/*
 * Public plugin API for vote-party progress, maintenance status and pending-vote lookups, reached
 * through the static get accessor.
 */
package fr.brivelia.spigot.api;

import java.util.UUID;
import java.util.function.Consumer;

public interface BriveLiaAPI {
    int getVotePartyCurrentVotes();
    int getVotePartyRequiredVotes();
    boolean isMaintenanceEnabled();
    void getPendingVotes(UUID playerUuid, Consumer<Integer> callback);

    /**
     * Returns null until BriveLiaAPIHolder.set has been called, and again after clear.
     */
    static BriveLiaAPI get() {
        return BriveLiaAPIHolder.INSTANCE;
    }
}
