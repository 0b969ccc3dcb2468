package fr.brivelia.velocity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Stocke les votes en attente pour un joueur hors-ligne. Deux implementations
 * interchangeables : MySQL et YAML (config.properties : storage.type=yaml, sans BDD).
 */
public interface PendingVoteStore {

    /** Enregistre (ou ajoute) un vote en attente pour ce joueur. */
    CompletableFuture<Void> addPendingVote(UUID uuid, String playerName);

    /** Libere les ressources du stockage (pool de connexions...). */
    void close();
}
