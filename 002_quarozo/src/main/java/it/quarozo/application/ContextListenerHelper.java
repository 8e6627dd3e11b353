/*
 * Holds static application lifecycle flags and a list of registered threads, which removeThreads
 * stops and clears, walking from the end so that removing by index never shifts the entries it has
 * not yet visited.
 */
package it.quarozo.application;

import java.util.ArrayList;

public class ContextListenerHelper {
	public static volatile boolean applicationInitialized = false;
	public static volatile boolean contextDestroyed = false;
	private static volatile ArrayList threads = new ArrayList();

	static void addThread(Thread t) {
		threads.add(t);
	}

	static void removeThread(Thread t) {
		threads.remove(t);
	}

	public static void removeThreads() {
		for (int i = threads.size() - 1; i >= 0; --i) {
			try {
				((Thread) threads.get(i)).stop();
			} catch (Throwable t) {
			}
			threads.remove(i);
		}
	}
}
