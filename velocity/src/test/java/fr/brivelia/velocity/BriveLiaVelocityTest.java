/*
 * Each test builds a fresh host through start, which writes any given configs before the plugins
 * load. It then drives the host with console lines through run and checks the captured output, the
 * proxy's config and pending-votes files, or rows read back through sql. Every printed line lands
 * in the shared out list, so run notes the list's size first and copies only what was added. The
 * AfterEach hook stops whatever host is still set, and tests that restart stop the current one
 * themselves before calling start again.
 */
package fr.brivelia.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Runs the Velocity plugin on the stand-in host, with the Spigot plugin on lobby where the votes
 * reach the backend: one test per job, then the rules they rest on. MySQL cases use the MariaDB of
 * scripts/mariadb.sh.
 */
class BriveLiaVelocityTest {
    /**
     * Key the assertions expect for Alex, both in the YAML file and as a string in the player_uuid
     * column.
     */
    static final UUID ALEX = Host.offlineUuid("Alex");
    /**
     * Credentials match the ones the sql helper logs in with, so both read the same brivelia
     * database.
     */
    static final String PROXY_MYSQL = "storage.type=mysql\nmysql.user=brivelia\nmysql.password=brivelia\n";
    static final String BACKEND_YAML = "storage:\n  type: yaml\nvoteparty:\n  broadcast:\n    enabled: false\n";
    /**
     * A later test derives its per-server backend config by replacing the exact substring "type:
     * mysql\n" here, so that text must stay.
     */
    static final String BACKEND_MYSQL = "storage:\n  type: mysql\nmysql:\n  user: brivelia\n  password: brivelia\n";

    @TempDir
    Path work;
    /**
     * Copy-on-write, because lines can arrive from other threads, such as the store's BriveLia-DB
     * workers or the UUID lookup's completion, while run reads a slice.
     */
    final List<String> out = new CopyOnWriteArrayList<>();
    Host host;

    @BeforeAll
    static void shortPoolTimeout(@TempDir Path dir) throws Exception {
        // A pool that cannot connect gives up after one second instead of thirty.
        Path properties = Files.writeString(dir.resolve("hikari.properties"), "connectionTimeout=1000\n");
        // Set before any pool exists, because Hikari reads the file named by
        // hikaricp.configurationFile when a HikariConfig is built, so the proxy's store picks up
        // the one-second timeout.
        System.setProperty("hikaricp.configurationFile", properties.toString());
    }

    Path proxyFolder() {
        return work.resolve("proxy/plugins/brivelia");
    }

    /** Starts the backend (when given its config.yml) and the proxy; a config.properties given is written first. */
    void start(String proxyConfig, String backendConfig) throws Exception {
        // A new Host on every call, so a restart after stop reads the files left in work, which is
        // how the merge case sees its older config.
        host = new Host(work, out::add);
        if (backendConfig != null) {
            Path folder = Files.createDirectories(work.resolve("lobby/plugins/BriveLia"));
            Files.writeString(folder.resolve("config.yml"), backendConfig);
            host.loadSpigot(getClass().getClassLoader());
        }
        // Written before loadVelocity: VoteConfig copies the bundled default only when no file
        // exists, so a file written here is kept and only gets missing blocks appended.
        if (proxyConfig != null) {
            Files.createDirectories(proxyFolder());
            Files.writeString(proxyFolder().resolve("config.properties"), proxyConfig);
        }
        host.loadVelocity(getClass().getClassLoader());
    }

    /** Runs console lines and returns what they printed. */
    List<String> run(String... lines) throws Exception {
        int from = out.size();
        for (String line : lines) {
            host.run(line);
        }
        return new ArrayList<>(out.subList(from, out.size()));
    }

    String pendingVotesFile() throws Exception {
        return Files.readString(proxyFolder().resolve("pending-votes.yml"));
    }

    /**
     * Returns the update count for a statement without results (rows removed by a DELETE), or else
     * the first column of the first row, and -1 when the query finds no row.
     */
    static int sql(String statement, Object... values) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/brivelia", "brivelia", "brivelia");
             PreparedStatement prepared = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                prepared.setObject(i + 1, values[i]);
            }
            if (!prepared.execute()) {
                return prepared.getUpdateCount();
            }
            try (ResultSet result = prepared.getResultSet()) {
                return result.next() ? result.getInt(1) : -1;
            }
        }
    }

    /** Connections of the user brivelia, this query's own included. */
    static int connections() throws Exception {
        return sql("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = ?", "brivelia");
    }

    @AfterEach
    void stop() throws Exception {
        // Null when a test already stopped and cleared it, so the host is never stopped twice.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    void startWritesAndMergesTheConfigRegistersChannelAndCommandAndShutdownClosesTheStore() throws Exception {
        start(null, null);
        String bundled;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.properties")) {
            bundled = new String(in.readAllBytes());
        }
        // Byte-for-byte equality also shows that the merge appended nothing to a file already
        // holding every key.
        assertEquals(bundled, Files.readString(proxyFolder().resolve("config.properties")));
        assertTrue(out.contains("[brivelia/INFO] Stockage des votes en attente : MySQL."));
        assertTrue(host.getProxy().getChannelRegistrar().isRegistered("brivelia:vote"));
        assertEquals(List.of("[proxy] Usage: brivelia vote <pseudo>"), run("proxy brivelia"));
        host.stop();

        // The storage block is there and one key of the MySQL block: only the other two blocks are appended.
        String older = "storage.type=yaml\nmysql.host=db.example\n";
        start(older, null);
        String[] blocks = bundled.split("\n\n");
        // The header starts with a line separator that follows older's own final newline. The last
        // block is stripped because the code strips its trailing text before adding two
        // separators.
        assertEquals(older + System.lineSeparator()
                + "# --- nouvelles options ajoutees par une mise a jour du plugin (voir description ci-dessous) ---"
                + System.lineSeparator() + System.lineSeparator() + blocks[2] + "\n\n" + blocks[3].strip() + "\n\n",
                Files.readString(proxyFolder().resolve("config.properties")));
        // The kept storage.type=yaml wins over the bundled default, so the YAML store is chosen.
        assertTrue(out.contains("[brivelia/INFO] Stockage des votes en attente : fichier YAML local (pending-votes.yml)."));
        host.stop();

        Files.delete(proxyFolder().resolve("config.properties"));
        start(PROXY_MYSQL, null);
        // More than the helper's own connection means the store's pool holds connections to
        // MariaDB.
        assertTrue(connections() > 1);
        host.stop();
        // Cleared so the AfterEach hook does not stop this host again.
        host = null;
        // Back to only the helper's own connection, so stopping the host closed every pool
        // connection.
        assertEquals(1, connections());
    }

    @Test
    void voteForAPlayerOnADirectServerReachesHisBackend() throws Exception {
        start("storage.type=yaml\ndirect-vote.servers=lobby\n", BACKEND_YAML);
        // The command names steve in lowercase, yet the expected lines use Steve, the online
        // player's own name.
        assertEquals(List.of("[brivelia/INFO] Vote direct envoye a lobby pour le joueur Steve",
                "[dispatch] give Steve diamond 1", "[Steve] [Vote] Merci pour ton vote !"),
                run("join Steve", "proxy brivelia vote steve"));
    }

    @Test
    void voteForAnAbsentPlayerIsStoredInYaml() throws Exception {
        start("storage.type=yaml\ndirect-vote.servers=lobby\n", BACKEND_YAML);
        // Bob is on survival, which is not listed, so his vote is stored like an absent player's.
        // Alex's two votes end as votes: 2.
        run("join Bob survival", "proxy brivelia vote Alex", "proxy brivelia vote Alex");
        assertEquals(List.of("[brivelia/INFO] Bob est sur survival (pas dans direct-vote.servers) : vote stocke en base au lieu d'un envoi direct.",
                "[brivelia/INFO] Vote stocke en base de donnees pour Bob (hors ligne)"), run("proxy brivelia vote Bob"));
        assertEquals("players:\n  " + ALEX + ":\n    name: Alex\n    votes: 2\n  " + Host.offlineUuid("Bob")
                + ":\n    name: Bob\n    votes: 1\n", pendingVotesFile());
    }

    @Test
    void voteStoredInMysqlGlobalIsClaimedOnLobby() throws Exception {
        start(PROXY_MYSQL, BACKEND_MYSQL);
        // Cleared first because the table lives on in the shared database between tests.
        sql("DELETE FROM nb_votes_attente");
        run("proxy brivelia vote Alex", "proxy brivelia vote Alex");
        // The upsert turns two votes into one row holding 2, not two rows.
        assertEquals(2, sql("SELECT nombre_votes FROM nb_votes_attente WHERE player_uuid = ?", ALEX.toString()));
        assertTrue(run("join Alex", "Alex /claim").contains("[Alex] [Vote] Vous avez recupere 2 vote(s) en attente !"));
    }

    @Test
    void voteStoredPerServerGivesOneRowPerListedServer() throws Exception {
        start(PROXY_MYSQL + "direct-vote.servers=lobby,survival\npending-votes.scope=per-server\n",
                BACKEND_MYSQL.replace("type: mysql\n", "type: mysql\n  pending-votes-scope: per-server\n") + "server-name: lobby\n");
        // Cleared first, for the same reason as the global table.
        sql("DELETE FROM nb_votes_attente_serveur");
        run("proxy brivelia vote Alex");
        // One vote gives a row at 1 for each of lobby and survival.
        assertEquals(2, sql("SELECT COUNT(*) FROM nb_votes_attente_serveur WHERE player_uuid = ? AND nombre_votes = 1", ALEX.toString()));
        assertTrue(run("join Alex", "Alex /claim").contains("[Alex] [Vote] Vous avez recupere 1 vote(s) en attente !"));
        // Claiming on lobby leaves survival's row at 1.
        assertEquals(1, sql("SELECT nombre_votes FROM nb_votes_attente_serveur WHERE server_name = ?", "survival"));
    }

    @Test
    void refusals() throws Exception {
        start("storage.type=yaml\n", BACKEND_YAML);
        assertEquals(List.of("[brivelia/ERROR] Impossible de resoudre l'UUID de a : joueur inconnu de l'API Mojang (HTTP 404)"),
                run("proxy brivelia vote a"));
        // A failed UUID lookup stores nothing, so no pending-votes.yml is created.
        assertFalse(Files.exists(proxyFolder().resolve("pending-votes.yml")));
        // Only the vote subcommand is accepted; any other word prints the usage.
        assertEquals(List.of("[proxy] Usage: brivelia vote <pseudo>"), run("proxy brivelia give Alex"));
        // Sent by a player rather than the console, the command is not found.
        assertEquals(List.of("[Steve] Unknown command."), run("join Steve", "Steve /brivelia vote Steve"));
    }

    @Test
    void directServersAreTrimmedAndLowercasedAndPerServerNeedsThem() throws Exception {
        start("storage.type=yaml\ndirect-vote.servers= Lobby, ,Survival \n", BACKEND_YAML);
        // Bob on SURVIVAL counts as direct because the check lowercases the name. The first line
        // is the host reporting that no backend received the message.
        assertEquals(List.of("[proxy] message brivelia:vote pour Bob perdu : SURVIVAL n'a pas de serveur",
                "[brivelia/INFO] Vote direct envoye a SURVIVAL pour le joueur Bob"), run("join Bob SURVIVAL", "proxy brivelia vote Bob"));
        // hub is not in {lobby, survival}, so Eve's vote is stored instead.
        assertTrue(run("join Eve hub", "proxy brivelia vote Eve").contains("[brivelia/INFO] Vote stocke en base de donnees pour Eve (hors ligne)"));
        host.stop();

        Files.delete(proxyFolder().resolve("config.properties"));
        // Per-server scope with no direct servers logs the warning and falls back to global, so
        // the vote lands in nb_votes_attente.
        start(PROXY_MYSQL + "\npending-votes.scope=per-server\n", null);
        assertTrue(out.contains("[brivelia/WARN] pending-votes.scope=per-server mais direct-vote.servers est vide : bascule sur 'global'. "
                + "Renseignez direct-vote.servers pour utiliser le mode per-server."));
        sql("DELETE FROM nb_votes_attente");
        run("proxy brivelia vote Alex");
        assertEquals(1, sql("SELECT nombre_votes FROM nb_votes_attente WHERE player_uuid = ?", ALEX.toString()));
    }

    @Test
    void yamlStoreReadsBackItsFileAndKeepsTheLatestName() throws Exception {
        UUID broken = UUID.randomUUID();
        Files.createDirectories(proxyFolder());
        Files.writeString(proxyFolder().resolve("pending-votes.yml"), "players:\n  " + ALEX + ":\n    name: AncienNom\n    votes: 3\n  "
                + broken + ":\n    name: SansVotes\n");
        start("storage.type=yaml\n", null);
        run("proxy brivelia vote Alex");
        // Alex goes from 3 to 4 with the latest name replacing AncienNom, and the entry without a
        // votes field is gone after the save.
        assertEquals("players:\n  " + ALEX + ":\n    name: Alex\n    votes: 4\n", pendingVotesFile());
    }
}
