/*
 * Process-wide volatile flags for global sync; only this package can change them, while any code
 * may read them.
 */
package de.eltetix.rainbowtimer.sync;

/** Shared runtime authority for global sync. */
public final class GlobalSyncMode {
    private static volatile boolean active;
    private static volatile boolean host;

    private GlobalSyncMode() {}

    public static boolean isActive() { return active; }
    public static boolean isHost() { return active && host; }
    /**
     * Local edits are allowed when sync is off or this side is the host.
     */
    public static boolean canMutate() { return !active || host; }
    public static boolean suppressLocalStorage() { return active; }

    /**
     * host is written before active, so a reader that sees active as true also sees the new host
     * value.
     */
    static void activate(boolean asHost) { host = asHost; active = true; }
    static void deactivate() { active = false; host = false; }
}
