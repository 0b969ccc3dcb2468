/*
 * Keeps per-player pending vote counters in pending-votes.yml inside the plugin data directory,
 * without a YAML library. Each addPendingVote runs on a single daemon thread. Under a lock it
 * parses the whole file with line regexes, increments the player's count and rewrites the whole
 * file. The layout save writes is exactly what load's three patterns recognise.
 */
package fr.brivelia.velocity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Variante YAML (sans base de donnees) du stockage des votes en attente
 * ("storage.type=yaml" dans config.properties). Ce fichier local n'est pas
 * partage entre plusieurs reseaux Velocity distincts : dans ce cas, preferez MySQL.
 */
public class YamlPendingVoteStore implements PendingVoteStore {

    /**
     * Lines must match exactly: a two-space indent for the UUID key, and four spaces for name and
     * votes. Any other line, including the players: header, is ignored by load.
     */
    private static final Pattern UUID_LINE = Pattern.compile("^ {2}([0-9a-fA-F-]{36}):$");
    private static final Pattern NAME_LINE = Pattern.compile("^ {4}name: (.+)$");
    private static final Pattern VOTES_LINE = Pattern.compile("^ {4}votes: (\\d+)$");

    private final Path file;
    private final Logger logger;
    private final ReentrantLock lock = new ReentrantLock();
    private final Executor asyncExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BriveLia-YamlStore");
        t.setDaemon(true);
        return t;
    });

    public YamlPendingVoteStore(Path dataDirectory, Logger logger) {
        this.file = dataDirectory.resolve("pending-votes.yml");
        this.logger = logger;
    }

    @Override
    public CompletableFuture<Void> addPendingVote(UUID uuid, String playerName) {
        return CompletableFuture.runAsync(() -> {
            lock.lock();
            try {
                // The whole read-modify-write runs under the lock, so two votes cannot both read
                // the same count and lose one increment.
                Map<UUID, Entry> data = load();
                Entry entry = data.get(uuid);
                if (entry == null) {
                    entry = new Entry(playerName, 0);
                    data.put(uuid, entry);
                }
                // The name is replaced on every vote, so the latest name given is the one written.
                entry.name = playerName;
                entry.votes++;
                save(data);
            } catch (IOException e) {
                logger.error("Erreur stockage YAML du vote en attente pour {}", playerName, e);
                throw new CompletionException(e);
            } finally {
                lock.unlock();
            }
        }, asyncExecutor);
    }

    private Map<UUID, Entry> load() throws IOException {
        Map<UUID, Entry> result = new LinkedHashMap<>();
        if (!Files.exists(file)) {
            return result;
        }

        UUID currentUuid = null;
        String currentName = null;
        Integer currentVotes = null;

        // A record is completed by flush when the next UUID line or the end of input is reached.
        // For example, a UUID line followed by name: abc and votes: 3 yields Entry(abc, 3).
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            Matcher uuidMatcher = UUID_LINE.matcher(line);
            if (uuidMatcher.matches()) {
                flush(result, currentUuid, currentName, currentVotes);
                currentUuid = UUID.fromString(uuidMatcher.group(1));
                currentName = null;
                currentVotes = null;
                continue;
            }

            Matcher nameMatcher = NAME_LINE.matcher(line);
            if (nameMatcher.matches()) {
                currentName = nameMatcher.group(1);
                continue;
            }

            Matcher votesMatcher = VOTES_LINE.matcher(line);
            if (votesMatcher.matches()) {
                // The pattern admits only digits, but a value beyond int range makes parseInt
                // throw. That fails the vote's future without going through the IOException log.
                currentVotes = Integer.parseInt(votesMatcher.group(1));
            }
        }

        flush(result, currentUuid, currentName, currentVotes);
        return result;
    }

    private void flush(Map<UUID, Entry> result, UUID uuid, String name, Integer votes) {
        // A record missing its name or votes line is dropped, so the next save removes it from the
        // file.
        if (uuid != null && name != null && votes != null) {
            result.put(uuid, new Entry(name, votes));
        }
    }

    private void save(Map<UUID, Entry> data) throws IOException {
        StringBuilder sb = new StringBuilder("players:\n");
        for (Map.Entry<UUID, Entry> e : data.entrySet()) {
            sb.append("  ").append(e.getKey()).append(":\n");
            sb.append("    name: ").append(e.getValue().name).append("\n");
            sb.append("    votes: ").append(e.getValue().votes).append("\n");
        }

        Files.createDirectories(file.getParent());
        // Each save rewrites the complete file, replacing the old content. LinkedHashMap keeps
        // players in file order, with new players added at the end.
        Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        // Rien a fermer : pas de pool de connexion, et le thread d'ecriture
        // est un thread daemon.
    }

    private static class Entry {
        String name;
        int votes;

        Entry(String name, int votes) {
            this.name = name;
            this.votes = votes;
        }
    }
}
