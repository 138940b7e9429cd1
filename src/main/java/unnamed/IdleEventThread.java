/*
 * Walks the shared listener vector once on its own thread, sending each listener an "Idle Event"
 * with null arguments.
 */
package unnamed;

import java.util.Vector;

/**
 * Thread that sends an idle event to each listener while the checker is
 * running.
 */
final class IdleEventThread extends Thread {
    private final Vector listeners;
    private final MapRenderThread checker;

    IdleEventThread(MapRenderThread checker, String tag, Vector listeners) {
        super(tag);
        this.checker = checker;
        this.listeners = listeners;
    }

    public final void run() {
        for (int i = 0; i < listeners.size(); i++) {
            try {
                // The check runs for each listener, so a stop mid-loop skips the rest, and a
                // listener that throws doesn't block later ones.
                if (checker.isRunning()) {
                    ((ResultListener) listeners.elementAt(i))
                            .event("Idle Event", null, null, null);
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
