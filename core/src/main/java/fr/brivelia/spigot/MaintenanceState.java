/*
 * Holds a single stopped flag in an AtomicBoolean, so threads can read and set it without locking.
 */
package fr.brivelia.spigot;

import java.util.concurrent.atomic.AtomicBoolean;

public class MaintenanceState {
	private final AtomicBoolean stopped = new AtomicBoolean(false);

	public boolean isStopped() {
		return this.stopped.get();
	}

	public void setStopped(boolean stopped) {
		this.stopped.set(stopped);
	}
}
