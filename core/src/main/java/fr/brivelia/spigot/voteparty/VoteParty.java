/*
 * Keeps a running vote count stored under current-votes in voteparty.yml in the plugin data
 * folder, and starts a party each time the count reaches the configured threshold. load restores
 * the count; addVotes adds to it, may broadcast progress, fires parties and then writes the file
 * through save.
 */
package fr.brivelia.spigot.voteparty;

import fr.brivelia.spigot.VoteConfig;
import fr.brivelia.spigot.BriveLiaSpigot;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

public class VoteParty {

    private final BriveLiaSpigot plugin;
    private final VoteConfig config;
    private final File storageFile;
    private final AtomicInteger currentVotes = new AtomicInteger(0);

    public VoteParty(BriveLiaSpigot plugin, VoteConfig config) {
        this.plugin = plugin;
        this.config = config;
        this.storageFile = new File(plugin.getDataFolder(), "voteparty.yml");
    }

    public void load() {
        if (!storageFile.exists()) {
            currentVotes.set(0);
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(storageFile);
        // A missing key restores the count as 0.
        currentVotes.set(yaml.getInt("current-votes", 0));
    }

    public void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("current-votes", currentVotes.get());
        try {
            yaml.save(storageFile);
        } catch (IOException e) {
            // A failed write is only logged; the in-memory count keeps its value.
            plugin.getLogger().severe("Impossible de sauvegarder le VoteParty local: " + e.getMessage());
        }
    }

    public void addVotes(int amount) {
        int required = config.getVotePartyVotesRequired();
        int updated = currentVotes.addAndGet(amount);

        if (config.isVotePartyBroadcastEnabled()) {
            // The shown count is capped at the threshold, so 27 votes against 25 shows 25/25.
            Bukkit.broadcastMessage(config.getVotePartyProgressMessage()
                    .replace("%current%", String.valueOf(Math.min(updated, required)))
                    .replace("%required%", String.valueOf(required)));
        }

        // One party per full threshold reached; surplus votes carry over
        while (updated >= required && required > 0) {
            // Example: threshold 25, count 20, add 35 gives 55, two parties, 5 left. A threshold
            // of 0 or less never fires.
            trigger();
            updated = currentVotes.addAndGet(-required);
        }
        save();
    }

    private void trigger() {
        if (config.isVotePartyBroadcastEnabled()) {
            Bukkit.broadcastMessage(config.getVotePartyTriggeredMessage());
        }
        for (String command : config.getVotePartyCommands()) {
            // Each configured command runs as the console sender.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        }
    }

    public int getCurrentVotes() {
        return currentVotes.get();
    }
}
