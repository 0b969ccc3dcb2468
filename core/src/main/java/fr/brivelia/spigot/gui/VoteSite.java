/*
 * Value holder for one vote site: display name, icon material, link URL and lore, read by
 * VotePartyGui when building the menu and by its listener on click.
 */
package fr.brivelia.spigot.gui;

import java.util.List;

import org.bukkit.Material;

public class VoteSite {
    private final String name;
    private final Material material;
    private final String url;
    private final List<String> lore;

    /**
     * The lore list is stored as given, and getLore returns that same reference.
     */
    public VoteSite(String name, Material material, String url, List<String> lore) {
        this.name = name;
        this.material = material;
        this.url = url;
        this.lore = lore;
    }

    public String getName() {
        return this.name;
    }

    public Material getMaterial() {
        return this.material;
    }

    public String getUrl() {
        return this.url;
    }

    public List<String> getLore() {
        return this.lore;
    }
}
