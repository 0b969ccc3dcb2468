/*
 * Each test starts the plugin through Host in a fresh temporary directory, drives it with console
 * lines, player commands and clicks, and compares the printed lines exactly. start writes an
 * optional config first; run and send return only the lines a step added; pending and sql set up
 * YAML and MySQL state; stop shuts the host down after every test. The MySQL tests share one
 * database, so each one clears its table before inserting rows.
 */
package fr.brivelia.spigot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brivelia.spigot.api.BriveLiaAPI;
import fr.brivelia.spigot.storage.MySqlPendingVoteStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Runs the Spigot plugin on the stand-in host, one test per job, then the rules they rest on.
 * MySQL cases use the MariaDB of scripts/mariadb.sh.
 */
class BriveLiaSpigotTest {
    /**
     * Host.offlineUuid gives the UUID the host assigns to Steve when he joins, so YAML entries and
     * table rows keyed on it belong to him.
     */
    static final UUID STEVE = Host.offlineUuid("Steve");
    static final String YAML = "storage:\n  type: yaml\n";
    /**
     * Keeps the default host, port and database and sets the same credentials that the sql helper
     * connects with.
     */
    static final String MYSQL = "storage:\n  type: mysql\nmysql:\n  user: brivelia\n  password: brivelia\n";

    @TempDir
    Path work;
    /**
     * A thread-safe list, since the host appends through out::add while run and send copy slices
     * of it.
     */
    final List<String> out = new CopyOnWriteArrayList<>();
    Host host;

    @BeforeAll
    static void shortPoolTimeout(@TempDir Path dir) throws Exception {
        // A pool that cannot connect gives up after one second instead of thirty.
        Path properties = Files.writeString(dir.resolve("hikari.properties"), "connectionTimeout=1000\n");
        // HikariConfig reads the file named by this system property when it is constructed, so
        // every pool built in this class gets the one-second timeout; the wrong-password start
        // waits on it while creating its tables.
        System.setProperty("hikaricp.configurationFile", properties.toString());
    }

    Path folder() {
        // The folder where the plugin keeps config.yml, pending-votes.yml and voteparty.yml in
        // these tests.
        return work.resolve("lobby/plugins/BriveLia");
    }

    /** Starts the plugin; a config given is written first, and the plugin merges the defaults into it. */
    void start(String config) throws Exception {
        // With null no file is written, and the plugin saves its bundled config.yml, which the
        // first test compares byte for byte.
        if (config != null) {
            Files.createDirectories(folder());
            Files.writeString(folder().resolve("config.yml"), config);
        }
        host = new Host(work, out::add);
        host.loadSpigot(getClass().getClassLoader());
    }

    /** Runs console lines and returns what they printed. */
    List<String> run(String... lines) throws Exception {
        int from = out.size();
        for (String line : lines) {
            host.run(line);
        }
        // The copy detaches the result from out, which keeps growing.
        return new ArrayList<>(out.subList(from, out.size()));
    }

    void pending(String name, int votes) throws Exception {
        Files.createDirectories(folder());
        // Overwrites pending-votes.yml with a single player. Tests write it both before start and
        // between commands, and the next claim reads the new count.
        Files.writeString(folder().resolve("pending-votes.yml"), "players:\n  " + Host.offlineUuid(name)
                + ":\n    name: " + name + "\n    votes: " + votes + "\n");
    }

    /**
     * Opens its own connection for each call. It returns the update count for a change, otherwise
     * the first column of the first row, or -1 when there is no row; a SUM over no rows is NULL,
     * which getInt reads as 0.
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

    @AfterEach
    void stop() throws Exception {
        // host is null when a test has already stopped it in order to read the files written on
        // stop.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    void firstStartWritesTheBundledConfigAndStopSavesTheVotePartyAndClosesTheStore() throws Exception {
        start(null);
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            assertEquals(new String(bundled.readAllBytes()), Files.readString(folder().resolve("config.yml")));
        }
        // With no storage.type set, the default is MySQL, so this needs the database running.
        assertTrue(out.contains("[BriveLia/INFO] Stockage des votes en attente : MySQL."));
        MySqlPendingVoteStore store = (MySqlPendingVoteStore) ((BriveLiaSpigot) host.getSpigotPlugin()).getPendingVoteStore();
        assertTrue(store.isConnected());
        host.stop();
        // Stopping the host closes the pool.
        assertFalse(store.isConnected());

        start("storage:\n  type: yaml\nvoteparty:\n  votes-requis: 7\n");
        String merged = Files.readString(folder().resolve("config.yml"));
        // Only the missing keys are merged in: the given type and threshold stay, and claim-empty
        // comes from the defaults.
        assertTrue(merged.contains("type: yaml") && merged.contains("votes-requis: 7") && merged.contains("claim-empty:"));
        assertTrue(out.contains("[BriveLia/INFO] Stockage des votes en attente : fichier YAML local (pending-votes.yml)."));
        pending("Steve", 2);
        run("join Steve", "Steve /claim");
        // The file is deleted first, so the assertion below sees only what stop wrote: the 2
        // claimed votes.
        Files.delete(folder().resolve("voteparty.yml"));
        host.stop();
        host = null;
        assertEquals("current-votes: 2\n", Files.readString(folder().resolve("voteparty.yml")));
    }

    @Test
    void claimWithYamlRewardsEachVoteAndClears() throws Exception {
        pending("Steve", 2);
        start(YAML + "rewards:\n  broadcast:\n    enabled: true\n");
        // Each pending vote runs the reward command once, so 2 votes give two dispatches. Then
        // come the progress broadcast, the claim message and the vote broadcast, which the config
        // turned on.
        assertEquals(List.of("[dispatch] give Steve diamond 1", "[dispatch] give Steve diamond 1",
                "[broadcast] [Vote] 2/100 votes avant le prochain VoteParty !",
                "[Steve] [Vote] Vous avez recupere 2 vote(s) en attente !",
                "[broadcast] [Vote] Steve vient de voter, merci a lui !"), run("join Steve", "Steve /claim"));
        // The entry is kept with 0 votes, so a second claim finds nothing.
        assertTrue(Files.readString(folder().resolve("pending-votes.yml")).contains("votes: 0"));
        assertEquals(List.of("[Steve] [Vote] Vous n'avez aucun vote en attente."), run("Steve /claim"));
        assertEquals(List.of("[console] Cette commande est reservee aux joueurs."), run("console claim"));
        run("console vote stop");
        pending("Steve", 1);
        // Maintenance blocks the claim even with a vote pending.
        assertEquals(List.of("[Steve] [Vote] Le systeme de vote est actuellement en maintenance."), run("Steve /claim"));
    }

    @Test
    void claimWithMysqlGlobalScope() throws Exception {
        start(MYSQL);
        // Rows left by earlier runs would change the counts, so the table is emptied first.
        sql("DELETE FROM nb_votes_attente");
        sql("INSERT INTO nb_votes_attente (player_uuid, player_name, nombre_votes) VALUES (?, ?, ?)", STEVE.toString(), "Steve", 3);
        List<String> lines = run("join Steve", "Steve /claim");
        assertEquals(3, lines.stream().filter("[dispatch] give Steve diamond 1"::equals).count());
        assertTrue(lines.contains("[Steve] [Vote] Vous avez recupere 3 vote(s) en attente !"));
        // The row is reset to 0, not deleted, as fetchAndClear does.
        assertEquals(0, sql("SELECT nombre_votes FROM nb_votes_attente WHERE player_uuid = ?", STEVE.toString()));
    }

    @Test
    void claimWithMysqlPerServerScopeTakesOnlyThisServersVotes() throws Exception {
        start(MYSQL.replace("type: mysql\n", "type: mysql\n  pending-votes-scope: per-server\n") + "server-name: lobby\n");
        sql("DELETE FROM nb_votes_attente_serveur");
        for (String server : List.of("lobby", "survival")) {
            sql("INSERT INTO nb_votes_attente_serveur (player_uuid, server_name, player_name, nombre_votes) VALUES (?, ?, ?, ?)",
                    STEVE.toString(), server, "Steve", 2);
        }
        // Steve has 2 votes on lobby and 2 on survival; only the 2 on lobby are claimed.
        assertTrue(run("join Steve", "Steve /claim").contains("[Steve] [Vote] Vous avez recupere 2 vote(s) en attente !"));
        // What remains is the survival row alone.
        assertEquals(2, sql("SELECT SUM(nombre_votes) FROM nb_votes_attente_serveur WHERE player_uuid = ?", STEVE.toString()));
        assertEquals(2, sql("SELECT nombre_votes FROM nb_votes_attente_serveur WHERE server_name = ?", "survival"));
    }

    @Test
    void voteAdminCommand() throws Exception {
        start(YAML);
        run("join Steve op", "join Alex");
        assertEquals(List.of("[Steve] [Vote] Mode maintenance active."), run("Steve /vote stop"));
        // Subcommands match regardless of case, so START works.
        assertEquals(List.of("[Steve] [Vote] Mode maintenance desactive."), run("Steve /vote START"));
        assertEquals(List.of("[Steve] [Vote] Test du stockage en cours...",
                "[Steve] [Vote] Stockage local YAML actif : " + folder().resolve("pending-votes.yml")), run("Steve /vote testdb"));
        // An extra argument, or a subcommand that does not exist such as reload, gets the usage
        // line.
        assertEquals(List.of("[Steve] Usage: /vote <stop|start|testdb>"), run("Steve /vote stop now"));
        assertEquals(List.of("[Steve] Usage: /vote <stop|start|testdb>"), run("Steve /vote reload"));
        assertEquals(List.of("[Alex] Vous n'avez pas la permission d'utiliser cette commande."), run("Alex /vote stop"));
    }

    @Test
    void testdbWithMysqlReportsLatencyOrFailure() throws Exception {
        start(MYSQL);
        assertTrue(run("console vote testdb").get(1).matches(
                "\\[console] \\[Vote] Connexion reussie en \\d+ ms \\(127\\.0\\.0\\.1:3306/brivelia\\)"));
        host.stop();
        start(MYSQL.replace("password: brivelia", "password: wrong"));
        List<String> lines = run("console vote testdb");
        // The failure text is the driver's own message after "Echec : ".
        assertTrue(lines.get(1).startsWith("[console] [Vote] Echec : Access denied for user 'brivelia'"), lines.toString());
    }

    @Test
    void voteGuiShowsProgressAndSitesAndSendsTheClickedLink() throws Exception {
        Files.createDirectories(folder());
        Files.writeString(folder().resolve("voteparty.yml"), "current-votes: 150\n");
        start(YAML + "voteparty:\n  broadcast:\n    enabled: false\n");
        run("join Steve");
        // 150 stored votes with 100 required show as 100/100, and the default config's two sites
        // fill slots 9 and 10.
        assertEquals(List.of("[open Steve] BriveLia", "  4: NETHER_STAR VoteParty | Progression : 100/100",
                "  9: PAPER Site de vote 1 | Clique pour voter", "  10: DIAMOND Site de vote 2 | Clique pour voter"),
                run("Steve /votegui"));
        // Before the sites, past them, in the player's own inventory: nothing, and nothing taken.
        assertEquals(List.of(), run("click Steve 4", "click Steve 8", "click Steve 11", "click Steve 30"));
        // The menu closes first, then the link is sent as a clickable message.
        assertEquals(List.of("[close Steve]", "[Steve] [Vote] Clique sur le lien pour voter : https://example.com/vote/2"
                + " [open_url: https://example.com/vote/2]"), run("click Steve 10"));
    }

    @Test
    void siteWithoutUrlIsDisplayOnly() throws Exception {
        start(YAML + "gui:\n  vote-sites:\n  - name: Affiche\n");
        run("join Steve", "Steve /votegui");
        // A site given only a name gets an empty url, and clicking it does nothing.
        assertEquals(List.of(), run("click Steve 9"));
    }

    @Test
    void voteMenuAndItsMenus() throws Exception {
        pending("Steve", 2);
        start(YAML + "voteparty:\n  broadcast:\n    enabled: false\n");
        run("join Alex");
        // Alex is not an op, so slot 15 is neither shown nor clickable.
        assertFalse(run("Alex /votemenu").stream().anyMatch(line -> line.startsWith("  15:")));
        assertEquals(List.of(), run("click Alex 15"));

        assertEquals(List.of("[open Steve] BriveLia - Menu", "  4: PLAYER_HEAD Steve | VoteParty : 0/100",
                "  11: PAPER Voter | Ouvre les sites de vote", "  13: CHEST Mes votes en attente | Recupere tes votes en attente",
                "  15: REDSTONE Administration | Mode maintenance"), run("join Steve op", "Steve /votemenu"));
        assertEquals("[open Steve] BriveLia", run("click Steve 11").get(0));

        run("Steve /votemenu");
        // The claim menu opens with a loading item in slot 13, which is replaced once the pending
        // count arrives.
        assertEquals(List.of("[open Steve] BriveLia - Reclamer", "  13: CLOCK Chargement...",
                "[update Steve] 13: CHEST 2 vote(s) en attente | Clique pour les recuperer"), run("click Steve 13"));
        run("console vote stop");
        assertEquals(List.of("[close Steve]", "[Steve] [Vote] Le systeme de vote est actuellement en maintenance."),
                run("click Steve 13"));
        // The first click on 13 opens the claim menu and the second one claims.
        run("console vote start", "Steve /votemenu", "click Steve 13");
        assertTrue(run("click Steve 13").contains("[Steve] [Vote] Vous avez recupere 2 vote(s) en attente !"));
        run("Steve /votemenu");
        assertEquals("[update Steve] 13: BARRIER Aucun vote en attente | Vote pour en obtenir", run("click Steve 13").get(2));

        run("Steve /votemenu", "click Steve 15");
        // Slot 13 of the admin menu switches maintenance on and redraws itself.
        assertEquals(List.of("[Steve] [Vote] Mode maintenance active.",
                "[update Steve] 13: LEVER Maintenance : ACTIVEE | Clique pour basculer le mode maintenance"), run("click Steve 13"));
        assertTrue(host.getSpigotPlugin() instanceof BriveLiaSpigot plugin && plugin.getMaintenanceState().isStopped());
    }

    @Test
    void directVoteRewardsTheOnlinePlayerOnly() throws Exception {
        start(YAML + "rewards:\n  broadcast:\n    enabled: true\n");
        run("join Steve");
        // Steve is online, so he gets the reward, the thanks and both broadcasts, and the
        // VoteParty goes up to 1/100.
        assertEquals(List.of("[dispatch] give Steve diamond 1", "[Steve] [Vote] Merci pour ton vote !",
                "[broadcast] [Vote] Steve vient de voter, merci a lui !",
                "[broadcast] [Vote] 1/100 votes avant le prochain VoteParty !"), send(STEVE, "Steve"));
        // Alex has no player online, so nothing is printed.
        assertEquals(List.of(), send(Host.offlineUuid("Alex"), "Alex"));
    }

    /** Delivers what the proxy sends on brivelia:vote through Steve's connection; returns what it printed. */
    List<String> send(UUID uuid, String name) throws Exception {
        int from = out.size();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // The UUID and then the name, each as a writeUTF string, in the order the vote channel
        // reads them.
        data.writeUTF(uuid.toString());
        data.writeUTF(name);
        Bukkit.getServer().getMessenger().dispatchIncomingMessage(Bukkit.getPlayer(STEVE), "brivelia:vote", bytes.toByteArray());
        host.settle();
        return new ArrayList<>(out.subList(from, out.size()));
    }

    @Test
    void votePartyTriggersAtTheThresholdAndKeepsTheSurplusAcrossRestarts() throws Exception {
        String config = YAML + "voteparty:\n  votes-requis: 3\n";
        pending("Steve", 4);
        start(config);
        List<String> lines = run("join Steve", "Steve /claim");
        assertEquals(List.of("[broadcast] [Vote] 3/3 votes avant le prochain VoteParty !",
                "[broadcast] [Vote] VoteParty declenche ! Profitez des recompenses !",
                "[dispatch] say VoteParty atteint !"), lines.subList(4, 7));
        host.stop();
        start(null);
        // start(null) keeps the config on disk, so 4 votes minus the 3 used leave 1 after the
        // restart.
        assertEquals(List.of("[papi Steve] 1"), run("papi Steve %brivelia_voteparty_current%"));
    }

    @Test
    void apiGivesTheStateWhileEnabled() throws Exception {
        pending("Steve", 2);
        start(YAML);
        run("console vote stop");
        BriveLiaAPI api = BriveLiaAPI.get();
        assertNotNull(api);
        assertSame(api, Bukkit.getServer().getServicesManager().load(BriveLiaAPI.class));
        // 0 of the default 100 votes, with maintenance on after vote stop.
        assertEquals(List.of(0, 100, true), List.of(api.getVotePartyCurrentVotes(), api.getVotePartyRequiredVotes(), api.isMaintenanceEnabled()));
        AtomicInteger pending = new AtomicInteger(-1);
        AtomicReference<Thread> thread = new AtomicReference<>();
        api.getPendingVotes(STEVE, votes -> {
            pending.set(votes);
            thread.set(Thread.currentThread());
        });
        host.settle();
        assertEquals(2, pending.get());
        // The callback runs on the test's own thread, not on the one that read the store.
        assertSame(Thread.currentThread(), thread.get());
        host.stop();
        host = null;
        // After stop the static accessor and the registered service are both cleared.
        assertNull(BriveLiaAPI.get());
        assertNull(Bukkit.getServer().getServicesManager().load(BriveLiaAPI.class));
    }

    @Test
    void placeholders() throws Exception {
        pending("Steve", 2);
        // pending has created the folder, which writeString needs.
        Files.writeString(folder().resolve("voteparty.yml"), "current-votes: 40\n");
        start(YAML);
        String line = "papi Steve %brivelia_voteparty_current% %brivelia_voteparty_required% %brivelia_voteparty_remaining% "
                + "%brivelia_maintenance% %brivelia_pending% %brivelia_other%";
        // The pending count is the cached one, refreshed in the background for the next request.
        assertEquals(List.of("[papi Steve] 40 100 60 false 0 %brivelia_other%",
                "[papi Steve] 40 100 60 false 2 %brivelia_other%"), run(line, line));
    }

    @Test
    void configMergeAddsOnlyMissingLeavesAndKeepsLists() throws Exception {
        // A user-given list replaces the default sites entirely, and an empty lore stays empty.
        start(YAML + "messages:\n  claim-empty: Rien\ngui:\n  vote-sites:\n  - name: Seul\n    url: https://a.example\n"
                + "  progress-item:\n    lore: []\n");
        String merged = Files.readString(folder().resolve("config.yml"));
        assertTrue(merged.contains("claim-empty: Rien") && merged.contains("claim-success:"));
        assertFalse(merged.contains("Site de vote"));
        assertTrue(merged.contains("lore: []"));
        // The progress item has no lore, and the site "Seul" shows no lore either.
        assertEquals(List.of("[open Steve] BriveLia", "  4: NETHER_STAR VoteParty", "  9: PAPER Seul"),
                run("join Steve", "Steve /votegui"));
    }

    @Test
    void votePartyFiresOncePerFullThreshold() throws Exception {
        pending("Steve", 5);
        start(YAML + "voteparty:\n  votes-requis: 2\n");
        List<String> lines = run("join Steve", "Steve /claim");
        // 5 votes with 2 required fire the party twice and leave 1.
        assertEquals(2, lines.stream().filter("[dispatch] say VoteParty atteint !"::equals).count());
        assertEquals("current-votes: 1\n", Files.readString(folder().resolve("voteparty.yml")));
    }

    @Test
    void perServerScopeWithoutServerNameClaimsNothing() throws Exception {
        // per-server scope with no server-name set.
        start(MYSQL.replace("type: mysql\n", "type: mysql\n  pending-votes-scope: per-server\n"));
        sql("DELETE FROM nb_votes_attente_serveur");
        sql("INSERT INTO nb_votes_attente_serveur (player_uuid, server_name, player_name, nombre_votes) VALUES (?, ?, ?, ?)",
                STEVE.toString(), "", "Steve", 2);
        List<String> lines = run("join Steve", "Steve /claim");
        // The claim is refused: the error is logged, and the player sees the maintenance message.
        assertTrue(lines.get(0).startsWith("[BriveLia/SEVERE] Erreur reclamation pour Steve: "), lines.toString());
        assertEquals("[Steve] [Vote] Le systeme de vote est actuellement en maintenance.", lines.get(1));
        // The row stored under an empty server name still holds its 2 votes.
        assertEquals(2, sql("SELECT nombre_votes FROM nb_votes_attente_serveur WHERE player_uuid = ?", STEVE.toString()));
    }
}
