package it.quarozo.broker;

/**
 * Flags shared between the Broker and the web application's context listener.
 */
public class ContextListenerHelper {
	/**
	 * Set by the Broker's static initializer; the listener invalidates the hosts only when it is
	 * true, so that shutdown does not load the Broker just to close nothing.
	 */
	public static volatile boolean brokerInitialized = false;
	/**
	 * Set by the listener at shutdown; from then on released connections are closed instead of
	 * being kept in the pool.
	 */
	public static volatile boolean contextDestroyed = false;
}
