package fr.brivelia.spigot;

import fr.brivelia.spigot.storage.PendingVoteStore;
import fr.brivelia.spigot.voteparty.VoteParty;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Logique de réclamation des votes en attente : chargement asynchrone depuis le
 * stockage, exécution des récompenses sur le thread principal, comptabilisation
 * VoteParty et messages.
 */
public final class ClaimAction {

    private ClaimAction() {
    }

    /**
     * Lance la réclamation en asynchrone : récupère et efface les votes en attente,
     * puis, sur le thread principal, exécute les récompenses, comptabilise le VoteParty
     * et notifie le joueur.
     */
    public static void claim(BriveLiaSpigot plugin,
                             VoteConfig config,
                             PendingVoteStore pendingVoteStore,
                             VoteParty voteParty,
                             Player player) {
        // The store is read off the main thread, and both callbacks hop back with runTask because
        // the Bukkit API (commands, messages) must only be used from the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
                pendingVoteStore.fetchAndClear(player.getUniqueId(),
                        pendingVotes -> Bukkit.getScheduler().runTask(plugin,
                                () -> apply(plugin, config, voteParty, player, pendingVotes)),
                        exception -> Bukkit.getScheduler().runTask(plugin, () -> {
                            plugin.getLogger().severe("Erreur reclamation pour "
                                    + player.getName() + ": " + exception.getMessage());
                            player.sendMessage(config.getMessageMaintenance());
                        })));
    }

    private static void apply(BriveLiaSpigot plugin, VoteConfig config, VoteParty voteParty,
                              Player player, int pendingVotes) {
        // Zero or a negative count from the store is reported as "nothing pending"; no rewards run
        // and the VoteParty counter is untouched.
        if (pendingVotes <= 0) {
            player.sendMessage(config.getMessageClaimEmpty());
            return;
        }

        // Every reward command runs once per pending vote, so 3 pending votes and 2 configured
        // commands dispatch 6 console commands.
        for (int i = 0; i < pendingVotes; i++) {
            for (String cmd : config.getVoteRewardCommands()) {
                String parsed = cmd.replace("%player%", player.getName());
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed);
            }
        }
        // The VoteParty is credited with the whole batch in one call, after all rewards have been
        // dispatched.
        voteParty.addVotes(pendingVotes);

        player.sendMessage(config.getMessageClaimSuccess()
                .replace("%amount%", String.valueOf(pendingVotes)));

        if (config.isVoteBroadcastEnabled()) {
            Bukkit.broadcastMessage(config.getVoteBroadcastMessage()
                    .replace("%player%", player.getName())
                    .replace("%amount%", String.valueOf(pendingVotes)));
        }
    }
}
