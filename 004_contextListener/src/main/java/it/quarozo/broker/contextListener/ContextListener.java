/*
 * Servlet lifecycle listener that logs startup and, on shutdown, raises the destroyed flags of two
 * helper classes and has a new Broker invalidate the host.
 */
package it.quarozo.broker.contextListener;

import it.quarozo.broker.Broker;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ContextListener implements ServletContextListener {
	
    public final static String versionString = "it.quarozo.broker.contextListener 1.0.3.6";
    protected static Log log = LogFactory.getLogger(Class.class);
    
	public void contextInitialized(ServletContextEvent sce)	{
		log.info(versionString + " started");
	}
	
	public void contextDestroyed(ServletContextEvent sce) {
		log.info(versionString + " shutting down");
		
		// Separate try blocks let a failure here still reach the broker shutdown below.
		try	{
			it.quarozo.application.ContextListenerHelper.contextDestroyed = true;
		}
		catch (Throwable t) {
			log.error(t.getMessage());
		}
		
		try {
			it.quarozo.broker.ContextListenerHelper.contextDestroyed = true;
			// Invalidation runs only if the broker was initialized.
			if (it.quarozo.broker.ContextListenerHelper.brokerInitialized) {
				Broker broker = new Broker();
				broker.invalidateHost();
			}
		}
		catch (Throwable t) {
			log.error(t.getMessage());
		}
	}

}
