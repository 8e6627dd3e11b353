/*
 * Servlet context listener that logs the web application's start. When the context is destroyed,
 * it asks the failed-email queue to stop its sender thread.
 */
package it.quarozo.apps.generic.tomcat.listeners;

import it.quarozo.apps.generic.queues.FailedEmailQueue;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ContextListener implements ServletContextListener {
	
	private static final String versionString = "it.quarozo.apps.generic.tomcat.listeners.ContextListener 1.0.0.0";
	private static Log log = LogFactory.getLogger(ContextListener.class);
	public void contextInitialized(ServletContextEvent event) {
        log.info("ContextListener.contextInitialized(): " + versionString + " started");
	}

	public void contextDestroyed(ServletContextEvent event) {
        log.info("ContextListener.contextDestroyed(): " + versionString + " shutting down");
        log.info("ContextListener.contextDestroyed(): stopping current FailedEmailQueueThread...");
        FailedEmailQueue feq = FailedEmailQueue.getInstance();
        // Skips the stop when getInstance returns null.
        if(feq != null) feq.stopSenderThread();
	}
}
