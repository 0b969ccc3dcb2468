/*
 * Holds the shared API instance that BriveLiaAPI.get returns; the field is volatile so a value set
 * on one thread is seen by readers on others.
 */
package fr.brivelia.spigot.api;

public final class BriveLiaAPIHolder {
    static volatile BriveLiaAPI INSTANCE;

    private BriveLiaAPIHolder() {}

    public static void set(BriveLiaAPI api) {
        INSTANCE = api;
    }

    public static void clear() {
        INSTANCE = null;
    }
}
