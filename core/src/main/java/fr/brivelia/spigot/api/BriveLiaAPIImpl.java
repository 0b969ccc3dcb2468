/*
 * Implements the API. Vote-party progress comes from VoteParty, the required count from
 * VoteConfig, and maintenance status from MaintenanceState. Pending votes are read from
 * PendingVoteStore on an async task, and the result is handed back on the main server thread.
 */
package fr.brivelia.spigot.api;

import fr.brivelia.spigot.MaintenanceState;
import fr.brivelia.spigot.VoteConfig;
import fr.brivelia.spigot.BriveLiaSpigot;
import fr.brivelia.spigot.storage.PendingVoteStore;
import fr.brivelia.spigot.voteparty.VoteParty;

import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

public class BriveLiaAPIImpl implements BriveLiaAPI {
    private final BriveLiaSpigot plugin;
    private final VoteConfig config;
    private final PendingVoteStore pendingVoteStore;
    private final VoteParty voteParty;
    private final MaintenanceState maintenanceState;

    public BriveLiaAPIImpl(BriveLiaSpigot plugin,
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
    public int getVotePartyCurrentVotes() {
        return this.voteParty.getCurrentVotes();
    }

    @Override
    public int getVotePartyRequiredVotes() {
        // The requirement is read from the config on each call, not cached here.
        return this.config.getVotePartyVotesRequired();
    }

    @Override
    public boolean isMaintenanceEnabled() {
        // Maintenance is the stopped flag that the admin stop and start subcommands toggle.
        return this.maintenanceState.isStopped();
    }

    @Override
    public void getPendingVotes(UUID playerUuid, Consumer<Integer> callback) {
        // The store lookup runs off the main thread. Both the success and error paths pass the
        // callback through runTask, so the caller's code runs on the main server thread, where
        // Bukkit objects may be used.
        Bukkit.getScheduler().runTaskAsynchronously(this.plugin, () ->
                this.pendingVoteStore.peek(playerUuid, pending ->
                                Bukkit.getScheduler().runTask(this.plugin, () -> callback.accept(pending)),
                        exception -> {
                            // A storage error is logged and reported to the caller as 0 pending
                            // votes.
                            this.plugin.getLogger().severe("Erreur API getPendingVotes: " + exception.getMessage());
                            Bukkit.getScheduler().runTask(this.plugin, () -> callback.accept(0));
                        }));
    }
}
