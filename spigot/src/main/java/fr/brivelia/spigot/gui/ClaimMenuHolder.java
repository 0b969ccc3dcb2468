package fr.brivelia.spigot.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marqueur du menu de reclamation. Porte l'inventaire (pour reconnaitre la
 * fenetre ouverte dans les callbacks) et le nombre de votes charge de facon
 * asynchrone (-1 tant qu'il n'est pas connu).
 */
public class ClaimMenuHolder implements InventoryHolder {

    public static final int ITEM_SLOT = 13;

    private Inventory inventory;
    /**
     * -1 means the count is not yet known. It is volatile because it is read in the click handler
     * on the main thread.
     */
    private volatile int pendingVotes = -1;

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public int getPendingVotes() {
        return pendingVotes;
    }

    public void setPendingVotes(int pendingVotes) {
        this.pendingVotes = pendingVotes;
    }
}
