/*
 * Answers PlaceholderAPI requests under the "brivelia" identifier for vote-party progress,
 * maintenance state and a player's pending votes, matching params without regard to case.
 * Vote-party and maintenance values are read live on each request. Pending counts come from an
 * in-memory cache keyed by UUID string. Each request returns the cached value and schedules a
 * background peek of the store to refresh it, so the answer lags one refresh behind. persist()
 * returning true keeps the expansion registered when PlaceholderAPI reloads.
 */
package fr.brivelia.spigot.placeholder;

import fr.brivelia.spigot.MaintenanceState;
import fr.brivelia.spigot.VoteConfig;
import fr.brivelia.spigot.BriveLiaSpigot;
import fr.brivelia.spigot.storage.PendingVoteStore;
import fr.brivelia.spigot.voteparty.VoteParty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

/**
 * PlaceHolderAPI expansion exposing BriveLia values. Pending vote counts
 * are cached and refreshed asynchronously from the pending vote store.
 */
public class BriveLiaPlaceholders extends PlaceholderExpansion {

    private final BriveLiaSpigot plugin;
    private final VoteConfig config;
    private final PendingVoteStore pendingVoteStore;
    private final VoteParty voteParty;
    private final MaintenanceState maintenanceState;
    /**
     * Concurrent because async refresh tasks write it while request threads read it.
     */
    private final Map<String, Integer> pendingVotesCache = new ConcurrentHashMap<>();

    public BriveLiaPlaceholders(BriveLiaSpigot plugin,
                                   VoteConfig config,
                                   PendingVoteStore pendingVoteStore,
                                   VoteParty voteParty,
                                   MaintenanceState maintenanceState) {
        this.plugin = plugin;
        this.config = config;
        this.pendingVoteStore = pendingVoteStore;
        this.voteParty = voteParty;
        this.maintenanceState = maintenanceState;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "brivelia";
    }

    @Override
    public @NotNull String getAuthor() {
        return "BriveLia";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        switch (params.toLowerCase()) {
            case "voteparty_current":
                return String.valueOf(voteParty.getCurrentVotes());
            case "voteparty_required":
                return String.valueOf(config.getVotePartyVotesRequired());
            case "voteparty_remaining":
                // Clamped at zero, so overshooting shows nothing left: required 50 and current 53
                // gives max(0, -3) = 0.
                return String.valueOf(Math.max(0, config.getVotePartyVotesRequired() - voteParty.getCurrentVotes()));
            case "maintenance":
                return String.valueOf(maintenanceState.isStopped());
            case "pending":
                // Without a player context there is no UUID to look up, so "0" is returned.
                return player == null ? "0" : String.valueOf(getPendingVotesCached(player));
            default:
                // Null tells PlaceholderAPI this expansion does not handle the parameter.
                return null;
        }
    }

    /**
     * Returns the last cached value (0 if none) and triggers an asynchronous
     * refresh from the pending vote store.
     */
    private int getPendingVotesCached(OfflinePlayer player) {
        final String key = player.getUniqueId().toString();
        Integer cached = pendingVotesCache.get(key);
        // A task is scheduled on every request, not only on a cache miss. The empty error handler
        // drops failures, so the last good value stays cached.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
                pendingVoteStore.peek(player.getUniqueId(), votes -> pendingVotesCache.put(key, votes), ex -> {}));
        // The first request for a player returns 0 even when votes are pending; later requests see
        // the refreshed count.
        return cached != null ? cached : 0;
    }
}
