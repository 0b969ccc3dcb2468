/*
 * Loads the proxy's config.properties from the plugin data directory into typed settings used by
 * the store and command classes. load copies the bundled default file on first run and appends any
 * default blocks whose keys are absent. It then parses the storage, MySQL, direct-vote server and
 * pending-vote scope settings, using code defaults for missing keys. The getters return fields set
 * by load, so load must run first; after an IOException those fields keep their prior values.
 */
package fr.brivelia.velocity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class VoteConfig {

    private final Path dataDirectory;
    private final Logger logger;
    private final Properties properties = new Properties();

    private String storageType;
    private String host;
    private int port;
    private String database;
    private String user;
    private String password;
    private int poolSize;
    // Empty until loaded, so a config that cannot be read leaves every server taking direct votes.
    private Set<String> directVoteServers = Set.of();
    private String pendingVotesScope;

    public VoteConfig(Path dataDirectory, Logger logger) {
        this.dataDirectory = dataDirectory;
        this.logger = logger;
    }

    public void load() {
        try {
            Files.createDirectories(dataDirectory);
            Path configFile = dataDirectory.resolve("config.properties");

            // Runs only on first run, so an existing file is never overwritten. If the bundled
            // resource is missing, no file is created; the read below then throws, and load only
            // logs the error.
            if (!Files.exists(configFile)) {
                try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.properties")) {
                    if (in != null) {
                        Files.copy(in, configFile);
                    }
                }
            }

            // Ajoute automatiquement les nouvelles cles (avec leur explication)
            // quand le plugin est mis a jour, sans toucher aux valeurs existantes.
            mergeMissingConfigKeys(configFile);

            try (InputStream in = Files.newInputStream(configFile)) {
                properties.load(in);
            }

            storageType = properties.getProperty("storage.type", "mysql");
            host = properties.getProperty("mysql.host", "127.0.0.1");
            // A non-numeric port or pool size makes Integer.parseInt throw NumberFormatException,
            // which the IOException handler does not catch.
            port = Integer.parseInt(properties.getProperty("mysql.port", "3306"));
            database = properties.getProperty("mysql.database", "brivelia");
            user = properties.getProperty("mysql.user", "root");
            password = properties.getProperty("mysql.password", "");
            poolSize = Integer.parseInt(properties.getProperty("mysql.pool-size", "5"));

            String serversRaw = properties.getProperty("direct-vote.servers", "");
            // Values are split on commas, trimmed, stripped of blanks and lowercased, so " Lobby ,
            // ,Survie" becomes {lobby, survie]. isDirectVoteServer lowercases its argument to
            // match.
            directVoteServers = Arrays.stream(serversRaw.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .map(s -> s.toLowerCase(Locale.ROOT))
                    .collect(Collectors.toSet());

            pendingVotesScope = properties.getProperty("pending-votes.scope", "global");

            // The MySQL per-server path writes one row per listed server, so an empty list would
            // store nothing; the scope falls back to global instead.
            if (isPerServerScope() && directVoteServers.isEmpty()) {
                logger.warn("pending-votes.scope=per-server mais direct-vote.servers est vide : bascule sur 'global'. "
                        + "Renseignez direct-vote.servers pour utiliser le mode per-server.");
                pendingVotesScope = "global";
            }
        } catch (IOException e) {
            logger.error("Impossible de charger la configuration Velocity", e);
        }
    }

    /**
     * Ajoute au config.properties existant les blocs du config.properties
     * embarque dont aucune cle n'y est encore presente, en conservant les
     * valeurs deja en place. Le texte de la cle et de son explication est
     * repris tel quel depuis la ressource du plugin : pour ajouter une
     * nouvelle option, il suffit donc de la decrire (commentaires + cle)
     * dans cette ressource, sans rien changer ici.
     */
    private void mergeMissingConfigKeys(Path configFile) throws IOException {
        String defaultsText;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.properties")) {
            if (in == null) return;
            defaultsText = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        Properties existing = new Properties();
        try (InputStream in = Files.newInputStream(configFile)) {
            existing.load(in);
        }

        // Blocks are separated by a blank line (whitespace allowed, LF or CRLF), which keeps a key
        // and the comment lines above it together as one unit.
        String[] blocks = defaultsText.split("\\r?\\n\\s*\\r?\\n");
        StringBuilder toAppend = new StringBuilder();

        for (String block : blocks) {
            List<String> keysInBlock = new ArrayList<>();
            for (String line : block.split("\\r?\\n")) {
                String trimmed = line.trim();
                // Comment lines are skipped, and only key=value lines with a non-empty key count.
                // Lines using ':' or a space as separator are not detected as keys here.
                if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                    int eq = trimmed.indexOf('=');
                    if (eq > 0) keysInBlock.add(trimmed.substring(0, eq).trim());
                }
            }

            // A block is appended only when none of its keys exist. For a block with keys a and b
            // where a is already set, nothing is added, so b stays absent and load uses its code
            // default. Blocks with no keys, such as comment-only blocks, are never copied.
            if (!keysInBlock.isEmpty() && keysInBlock.stream().noneMatch(existing::containsKey)) {
                toAppend.append(block.stripTrailing()).append(System.lineSeparator())
                        .append(System.lineSeparator());
            }
        }

        if (toAppend.length() > 0) {
            String addition = System.lineSeparator()
                    + "# --- nouvelles options ajoutees par une mise a jour du plugin (voir description ci-dessous) ---"
                    + System.lineSeparator() + System.lineSeparator()
                    + toAppend;
            // APPEND leaves the user's existing text and values untouched. Keys added here are
            // read by the properties.load call that follows in load.
            Files.writeString(configFile, addition, StandardOpenOption.APPEND);
            logger.info("config.properties mis a jour avec les nouvelles options manquantes (valeurs existantes conservees).");
        }
    }

    public boolean isMysqlStorage() {
        // Any value other than yaml, including a missing or null one, selects MySQL.
        return !"yaml".equalsIgnoreCase(storageType);
    }

    public boolean isDirectVoteServer(String serverName) {
        // Si direct-vote.servers est vide, on considere que tous les serveurs
        // du reseau sont actifs (comportement par defaut / installation simple).
        return directVoteServers.isEmpty() || directVoteServers.contains(serverName.toLowerCase(Locale.ROOT));
    }

    public boolean isPerServerScope() {
        return "per-server".equalsIgnoreCase(pendingVotesScope);
    }

    public Set<String> getDirectVoteServers() {
        return directVoteServers;
    }

    public String getJdbcUrl() {
        return "jdbc:mysql://" + host + ":" + port + "/" + database
                + "?useSSL=false&autoReconnect=true&characterEncoding=utf8";
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public int getPoolSize() {
        return poolSize;
    }
}
