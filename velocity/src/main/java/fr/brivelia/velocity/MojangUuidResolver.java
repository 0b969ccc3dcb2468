package fr.brivelia.velocity;

import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;

/**
 * Resolves a player's UUID from his name through Mojang's profile API, so that a vote can be
 * stored for a player who is not online.
 */
public class MojangUuidResolver {

    /**
     * The system property brivelia.mojang-api replaces Mojang's address; the name is appended to it.
     */
    private final String apiUrl = System.getProperty("brivelia.mojang-api",
            "https://api.mojang.com/users/profiles/minecraft/");
    private final Logger logger;
    private final HttpClient httpClient = HttpClient.newHttpClient();

    public MojangUuidResolver(Logger logger) {
        this.logger = logger;
    }

    /**
     * Completes exceptionally, after logging the error, when the API does not know the name
     * (any status but 200) or cannot be reached.
     */
    public CompletableFuture<UUID> resolve(String playerName) {
        HttpRequest request = HttpRequest.newBuilder(
                URI.create(apiUrl + URLEncoder.encode(playerName, StandardCharsets.UTF_8))).GET().build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        throw new IllegalStateException("joueur inconnu de l'API Mojang (HTTP " + response.statusCode() + ")");
                    }
                    // The API gives the UUID as 32 hex digits without dashes.
                    String id = JsonParser.parseString(response.body()).getAsJsonObject().get("id").getAsString();
                    return UUID.fromString(id.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})",
                            "$1-$2-$3-$4-$5"));
                })
                .whenComplete((uuid, error) -> {
                    if (error != null) {
                        logger.error("Impossible de resoudre l'UUID de {} : {}", playerName,
                                error.getCause() != null ? error.getCause().getMessage() : error.getMessage());
                    }
                });
    }
}
