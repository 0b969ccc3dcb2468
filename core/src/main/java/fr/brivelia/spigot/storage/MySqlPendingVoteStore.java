/*
 * Keeps each player's pending vote count in MySQL through a HikariCP pool: connect builds the pool
 * from VoteConfig and creates both tables, then fetchAndClear and peek read from it and report
 * through callbacks instead of return values. Whether the global table or the per-server table is
 * used is read from the config on each call, so a reload switches scope without reconnecting.
 * connect must run before fetchAndClear or peek; until then, or if building the pool threw, they
 * report an SQLException through onError. testConnection opens its own short-lived connection
 * outside the pool, and close shuts the pool down.
 */
package fr.brivelia.spigot.storage;

import fr.brivelia.libs.hikari.HikariConfig;
import fr.brivelia.libs.hikari.HikariDataSource;
import fr.brivelia.spigot.VoteConfig;
import fr.brivelia.spigot.BriveLiaSpigot;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * MySQL implementation of the pending vote storage.
 */
public class MySqlPendingVoteStore implements PendingVoteStore {

    /**
     * Driver class under the fr.brivelia.libs prefix; both the pool and testConnection load it by
     * this name.
     */
    private static final String DRIVER_CLASS = "fr.brivelia.libs.mysql.cj.jdbc.Driver";

    private final BriveLiaSpigot plugin;
    private final VoteConfig config;
    /**
     * Null until connect builds the pool, and stays null if building it throws; isConnected and
     * close both depend on that.
     */
    private HikariDataSource dataSource;

    public MySqlPendingVoteStore(BriveLiaSpigot plugin, VoteConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    public void connect() {
        try {
            HikariConfig hikariConfig = new HikariConfig();
            // The URL and credentials are read once here, so a later reload does not change the
            // pool's host, port, database or user.
            hikariConfig.setJdbcUrl("jdbc:mysql://" + config.getMysqlHost() + ":" + config.getMysqlPort()
                    + "/" + config.getMysqlDatabase()
                    + "?useSSL=false&autoReconnect=true&characterEncoding=utf8");
            hikariConfig.setUsername(config.getMysqlUser());
            hikariConfig.setPassword(config.getMysqlPassword());
            // Caps how many connections the pool opens at once; the default from VoteConfig is 5.
            hikariConfig.setMaximumPoolSize(config.getMysqlPoolSize());
            hikariConfig.setPoolName("BriveLia-Spigot-Pool");
            hikariConfig.setDriverClassName(DRIVER_CLASS);
            // With -1 the pool starts without a first connection, so an unreachable server does
            // not throw here; the failure then shows up in createTableIfNotExists, which waits up
            // to the pool's connectionTimeout before logging it.
            hikariConfig.setInitializationFailTimeout(-1);
            // Connector/J settings for a client-side cache of prepared statements: up to 250
            // statements, each up to 2048 characters of SQL.
            hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
            hikariConfig.addDataSourceProperty("prepStmtCacheSize", "250");
            hikariConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

            // The tables are created right after the pool is built, so the first fetch finds them.
            dataSource = new HikariDataSource(hikariConfig);
            createTableIfNotExists();
        } catch (Exception e) {
            // Le plugin reste actif malgre l'echec de connexion.
            plugin.getLogger().severe("Connexion MySQL impossible au demarrage: " + e.getMessage());
            plugin.getLogger().severe("Corrigez config.yml puis utilisez /vote testdb, ou redemarrez le plugin.");
        }
    }

    /**
     * @return true when the connection pool is usable.
     */
    public boolean isConnected() {
        // True as soon as the pool object exists and is open, whether or not the database has
        // answered yet; close makes it false.
        return dataSource != null && !dataSource.isClosed();
    }

    /**
     * Connects directly through DriverManager with 3-second connect and socket timeouts instead of
     * waiting on the pool. It reads the config on each call, so after config.yml is edited and
     * reloaded it tests the new values while the pool keeps the old ones.
     */
    @Override
    public void testConnection(BiConsumer<Boolean, String> callback) {
        // URL avec timeouts courts
        String url = "jdbc:mysql://" + config.getMysqlHost() + ":" + config.getMysqlPort()
                + "/" + config.getMysqlDatabase()
                + "?useSSL=false&connectTimeout=3000&socketTimeout=3000";
        long start = System.currentTimeMillis();
        try {
            // Loading the class registers the driver with DriverManager, which getConnection then
            // finds through the jdbc:mysql URL.
            Class.forName(DRIVER_CLASS);
            try (Connection connection = DriverManager.getConnection(url, config.getMysqlUser(), config.getMysqlPassword())) {
                // The clock starts before the driver is loaded, so the first call's latency can
                // include class loading; the connection is closed as soon as the message is sent.
                long latency = System.currentTimeMillis() - start;
                callback.accept(true, "Connexion reussie en " + latency + " ms ("
                        + config.getMysqlHost() + ":" + config.getMysqlPort()
                        + "/" + config.getMysqlDatabase() + ")");
            }
        } catch (Exception e) {
            // Only the exception message is passed on, for example the server's access denied text
            // when the password is wrong.
            callback.accept(false, e.getMessage());
        }
    }

    /**
     * Both tables are created whatever the scope, so switching storage.pending-votes-scope needs
     * no setup, and IF NOT EXISTS makes a repeated connect harmless. The global table has one row
     * per player UUID; the per-server table has one row per UUID and server name.
     */
    private void createTableIfNotExists() {
        // Table globale (mode network)
        String globalSql = "CREATE TABLE IF NOT EXISTS nb_votes_attente ("
                + "player_uuid VARCHAR(36) NOT NULL PRIMARY KEY,"
                + "player_name VARCHAR(16) NOT NULL,"
                + "nombre_votes INT DEFAULT 0)";

        // Table par serveur (mode per-server)
        String perServerSql = "CREATE TABLE IF NOT EXISTS nb_votes_attente_serveur ("
                + "player_uuid VARCHAR(36) NOT NULL,"
                + "server_name VARCHAR(64) NOT NULL,"
                + "player_name VARCHAR(16) NOT NULL,"
                + "nombre_votes INT DEFAULT 0,"
                + "PRIMARY KEY (player_uuid, server_name))";

        // A failure here is only logged: the pool stays open, so isConnected still reports true
        // and later queries fail with their own SQLException.
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(globalSql);
            statement.execute(perServerSql);
        } catch (SQLException e) {
            plugin.getLogger().severe("Impossible de creer les tables de votes en attente: " + e.getMessage());
        }
    }

    @Override
    public void fetchAndClear(UUID uuid, IntConsumer onResult, Consumer<Exception> onError) {
        // dataSource is null when building the pool threw, so the error goes to onError before any
        // query is run.
        if (!isConnected()) {
            onError.accept(new SQLException("Pool MySQL indisponible (echec de connexion au demarrage)"));
            return;
        }
        // The scope is read on every call, so a config reload takes effect for the next claim.
        if (config.isPerServerScope()) {
            fetchAndClearPerServer(uuid, onResult, onError);
        } else {
            fetchAndClearGlobal(uuid, onResult, onError);
        }
    }

    /** Mode réseau global : lit/remet à zéro depuis nb_votes_attente. */
    private void fetchAndClearGlobal(UUID uuid, IntConsumer onResult, Consumer<Exception> onError) {
        String selectSql = "SELECT nombre_votes FROM nb_votes_attente WHERE player_uuid = ? FOR UPDATE";
        String resetSql  = "UPDATE nb_votes_attente SET nombre_votes = 0 WHERE player_uuid = ?";
        try (Connection connection = dataSource.getConnection()) {
            // The row stays locked from the read to the reset, so a vote added meanwhile waits and is kept.
            connection.setAutoCommit(false);
            // A player with no row counts as 0 votes, and no row is inserted for them.
            int pendingVotes = 0;
            try (PreparedStatement select = connection.prepareStatement(selectSql)) {
                select.setString(1, uuid.toString());
                try (ResultSet resultSet = select.executeQuery()) {
                    if (resultSet.next()) pendingVotes = resultSet.getInt("nombre_votes");
                }
            }
            // The reset is skipped at 0 votes, so a missing or already cleared row costs no write;
            // a claimed row is kept with 0 and never deleted.
            if (pendingVotes > 0) {
                try (PreparedStatement reset = connection.prepareStatement(resetSql)) {
                    reset.setString(1, uuid.toString());
                    reset.executeUpdate();
                }
            }
            // The commit releases the lock before the callback runs; onResult gets the count that
            // was cleared, for example 3 for a row holding 3, which now holds 0.
            connection.commit();
            onResult.accept(pendingVotes);
        } catch (SQLException e) {
            // An SQLException from getting a connection, querying or committing goes to onError
            // instead of onResult.
            onError.accept(e);
        }
    }

    /** Mode par-serveur : lit/remet à zéro uniquement pour server_name = config.getServerName(). */
    private void fetchAndClearPerServer(UUID uuid, IntConsumer onResult, Consumer<Exception> onError) {
        // An empty server-name is refused before any query, so rows stored under an empty server
        // name are never claimed.
        if (config.getServerName().isEmpty()) {
            onError.accept(new SQLException("storage.pending-votes-scope=per-server mais server-name est vide dans config.yml"));
            return;
        }
        // The steps are the same as in the global case, but keyed on the UUID and this server's
        // name, so another server's row for the same player is left untouched.
        String selectSql = "SELECT nombre_votes FROM nb_votes_attente_serveur WHERE player_uuid = ? AND server_name = ? FOR UPDATE";
        String resetSql  = "UPDATE nb_votes_attente_serveur SET nombre_votes = 0 WHERE player_uuid = ? AND server_name = ?";
        try (Connection connection = dataSource.getConnection()) {
            // The row stays locked from the read to the reset, so a vote added meanwhile waits and is kept.
            connection.setAutoCommit(false);
            int pendingVotes = 0;
            try (PreparedStatement select = connection.prepareStatement(selectSql)) {
                select.setString(1, uuid.toString());
                // server-name is read from the config at each use, both for the select and for the
                // reset.
                select.setString(2, config.getServerName());
                try (ResultSet resultSet = select.executeQuery()) {
                    if (resultSet.next()) pendingVotes = resultSet.getInt("nombre_votes");
                }
            }
            if (pendingVotes > 0) {
                try (PreparedStatement reset = connection.prepareStatement(resetSql)) {
                    reset.setString(1, uuid.toString());
                    reset.setString(2, config.getServerName());
                    reset.executeUpdate();
                }
            }
            connection.commit();
            onResult.accept(pendingVotes);
        } catch (SQLException e) {
            onError.accept(e);
        }
    }

    @Override
    public void peek(UUID uuid, IntConsumer onResult, Consumer<Exception> onError) {
        if (!isConnected()) {
            onError.accept(new SQLException("Pool MySQL indisponible (echec de connexion au demarrage)"));
            return;
        }
        // peek neither locks nor resets the row, so the count can change right after it is
        // reported.
        boolean perServer = config.isPerServerScope();
        String sql = perServer
                ? "SELECT nombre_votes FROM nb_votes_attente_serveur WHERE player_uuid = ? AND server_name = ?"
                : "SELECT nombre_votes FROM nb_votes_attente WHERE player_uuid = ?";

        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            if (perServer) statement.setString(2, config.getServerName());
            try (ResultSet resultSet = statement.executeQuery()) {
                // A missing row reads as 0, as in fetchAndClear.
                onResult.accept(resultSet.next() ? resultSet.getInt("nombre_votes") : 0);
            }
        } catch (SQLException e) {
            onError.accept(e);
        }
    }

    @Override
    public void close() {
        // Does nothing when no pool was ever built.
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
