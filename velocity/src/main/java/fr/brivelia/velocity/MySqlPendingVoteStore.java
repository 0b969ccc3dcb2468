/*
 * Stores pending votes in MySQL, counting them in one of two tables chosen by the pending-votes
 * scope. connect must run first: it builds a Hikari pool from VoteConfig and tries to create both
 * tables. Each addPendingVote runs on a four-thread daemon pool. It re-checks the pool and table
 * state, then upserts a counter row, and the returned future fails when the write cannot be made.
 */
package fr.brivelia.velocity;

import fr.brivelia.libs.hikari.HikariConfig;
import fr.brivelia.libs.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

public class MySqlPendingVoteStore implements PendingVoteStore {

    private final VoteConfig config;
    private final Logger logger;
    /**
     * Daemon threads do not keep the JVM alive. close shuts only the Hikari pool, not this
     * executor.
     */
    private final Executor asyncExecutor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "BriveLia-DB");
        t.setDaemon(true);
        return t;
    });
    private HikariDataSource dataSource;
    /**
     * Volatile because createTableIfNotExists writes it from whichever thread runs it, while
     * executor threads read it. It stays false after a failed attempt, so the next vote retries
     * table creation.
     */
    private volatile boolean tablesCreated;

    public MySqlPendingVoteStore(VoteConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    /**
     * Errors are logged, not thrown. If the pool cannot be built, dataSource stays null and every
     * later addPendingVote logs and fails its future.
     */
    public void connect() {
        try {
            HikariConfig hikariConfig = new HikariConfig();
            hikariConfig.setJdbcUrl(config.getJdbcUrl());
            hikariConfig.setUsername(config.getUser());
            hikariConfig.setPassword(config.getPassword());
            hikariConfig.setMaximumPoolSize(config.getPoolSize());
            hikariConfig.setPoolName("BriveLia-Velocity-Pool");
            hikariConfig.setDriverClassName("fr.brivelia.libs.mysql.cj.jdbc.Driver");
            // -1 : on n'echoue pas si MySQL est momentanement injoignable au
            // demarrage.
            hikariConfig.setInitializationFailTimeout(-1);

            // These are driver-side prepared statement cache settings. The upsert SQL strings are
            // constant, so repeated votes can reuse their prepared statements.
            hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
            hikariConfig.addDataSourceProperty("prepStmtCacheSize", "250");
            hikariConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

            this.dataSource = new HikariDataSource(hikariConfig);
            // If MySQL is unreachable here, the failure is logged inside and no table is created
            // by this call. The pool itself stays open, and the next vote tries again.
            createTableIfNotExists();
        } catch (Exception e) {
            logger.error("Connexion MySQL impossible au demarrage (Velocity). Verifiez config.properties.", e);
        }
    }

    public boolean isConnected() {
        // False both before a successful connect (null pool) and after close.
        return dataSource != null && !dataSource.isClosed();
    }

    /**
     * Cree les deux tables necessaires, peu importe le mode (global ou per-server)
     * choisi par le serveur.
     *  - nb_votes_attente : un compteur global par joueur (mode "global").
     *  - nb_votes_attente_serveur : un compteur par (joueur, serveur) (mode "per-server").
     */
    private void createTableIfNotExists() {
        String globalSql = "CREATE TABLE IF NOT EXISTS nb_votes_attente ("
                + "player_uuid VARCHAR(36) NOT NULL PRIMARY KEY,"
                + "player_name VARCHAR(16) NOT NULL,"
                + "nombre_votes INT DEFAULT 0"
                + ")";
        String perServerSql = "CREATE TABLE IF NOT EXISTS nb_votes_attente_serveur ("
                + "player_uuid VARCHAR(36) NOT NULL,"
                + "server_name VARCHAR(64) NOT NULL,"
                + "player_name VARCHAR(16) NOT NULL,"
                + "nombre_votes INT DEFAULT 0,"
                + "PRIMARY KEY (player_uuid, server_name)"
                + ")";

        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {
            // Both tables are created regardless of scope, so changing pending-votes.scope later
            // needs no schema change.
            statement.execute(globalSql);
            statement.execute(perServerSql);
            // Set only when both statements succeed. If the second one fails, IF NOT EXISTS lets
            // both run again harmlessly on the next vote.
            tablesCreated = true;
        } catch (SQLException e) {
            logger.error("Impossible de creer les tables de votes en attente", e);
        }
    }

    @Override
    public CompletableFuture<Void> addPendingVote(UUID uuid, String playerName) {
        // The future fails when the write is skipped or fails, after the error is logged, so
        // callers can use it to confirm storage.
        return CompletableFuture.runAsync(() -> {
            if (!isConnected()) {
                logger.error("Impossible d'enregistrer le vote en attente pour {} : pool MySQL indisponible", playerName);
                // Thrown inside runAsync, so the returned future completes exceptionally instead
                // of the caller receiving the exception.
                throw new IllegalStateException("pool MySQL indisponible");
            }
            if (!tablesCreated) {
                createTableIfNotExists();
            }
            // VoteConfig already falls back to global when per-server has no listed servers. The
            // per-server path therefore always has at least one server to write.
            if (config.isPerServerScope()) {
                addPendingVotePerServer(uuid, playerName);
            } else {
                addPendingVoteGlobal(uuid, playerName);
            }
        }, asyncExecutor);
    }

    private void addPendingVoteGlobal(UUID uuid, String playerName) {
        // Upsert keyed on player_uuid. A first vote inserts a row with 1, and later ones add 1 and
        // refresh the stored name, so two votes for one UUID leave nombre_votes at 2.
        String sql = "INSERT INTO nb_votes_attente (player_uuid, player_name, nombre_votes) VALUES (?, ?, 1) "
                + "ON DUPLICATE KEY UPDATE nombre_votes = nombre_votes + 1, player_name = VALUES(player_name)";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, playerName);
            statement.executeUpdate();
        } catch (SQLException e) {
            logger.error("Erreur lors de l'insertion du vote en attente pour {}", playerName, e);
            // Wrapped in CompletionException so the async future fails with the SQL error as its
            // cause.
            throw new CompletionException(e);
        }
    }

    private void addPendingVotePerServer(UUID uuid, String playerName) {
        String sql = "INSERT INTO nb_votes_attente_serveur (player_uuid, server_name, player_name, nombre_votes) "
                + "VALUES (?, ?, ?, 1) "
                + "ON DUPLICATE KEY UPDATE nombre_votes = nombre_votes + 1, player_name = VALUES(player_name)";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // One batched upsert per configured direct-vote server. With servers lobby and survie,
            // one vote adds 1 to both the (uuid, lobby) and (uuid, survie) rows; the names are
            // already lowercased by VoteConfig.
            for (String server : config.getDirectVoteServers()) {
                statement.setString(1, uuid.toString());
                statement.setString(2, server);
                statement.setString(3, playerName);
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            logger.error("Erreur lors de l'insertion du vote en attente (per-server) pour {}", playerName, e);
            throw new CompletionException(e);
        }
    }

    @Override
    public void close() {
        if (dataSource != null) {
            // Closes the pool only; later addPendingVote calls then fail through the isConnected
            // check.
            dataSource.close();
        }
    }
}
