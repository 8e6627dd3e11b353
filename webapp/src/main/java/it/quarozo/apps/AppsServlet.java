package it.quarozo.apps;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Host of the it.quarozo.apps framework: each request runs the verb of the parameter "verbo"
 * (Appl) on the archive of the parameter "db", else on defaultDb. Errors go to the container as
 * ServletException, shown by the error page of web.xml (Errlet).
 * <p>
 * Init parameters: appString (default "generic"), the key segment of it.quarozo.apps.properties;
 * defaultDb (default "xdocwaydoc"); packageName (optional), the sub-package of it.quarozo.apps
 * holding the verbs of the application. The mapping must be at least two levels deep inside the
 * context (e.g. /application/apps/engine/*): %realPath% is the folder of the request.
 */
public class AppsServlet extends HttpServlet {
	/**
	 * One logger for every instance of the servlet.
	 */
	protected static Log log = LogFactory.getLogger(AppsServlet.class);

	private String appString;
	private String defaultDb;
	private String packageName;

	public void init() throws ServletException {
		// A blank init parameter counts as absent, so an empty appString still falls back to
		// "generic".
		appString = initParameter("appString", "generic");
		defaultDb = initParameter("defaultDb", "xdocwaydoc");
		packageName = initParameter("packageName", null);
	}

	private String initParameter(String name, String defaultValue) {
		String value = getInitParameter(name);
		// Both null and "" give the default. For packageName the default is null, which selects
		// the Appl constructor without a package.
		return (value == null || value.length() == 0) ? defaultValue : value;
	}

	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// first, so that the request encoding can still be set
		JRequest jr = new JRequest(req, resp, getServletContext());
		// Stays null when the Request constructor throws; the finally block relies on that to
		// decide what to close.
		Request r = null;
		try {
			r = new Request(jr, appString, defaultDb);
			// Only when constructing the Request left it unconnected does it connect to highwayDb
			// before any verb runs.
			if (!r.connected)
				r.connect(r.highwayDb);
			if (packageName == null)
				new Appl(r);
			else
				new Appl(r, packageName);
		} catch (Exception e) {
			// Every exception, runtime ones included, is logged here and wrapped. Its message
			// becomes the one the Errlet page shows.
			log.error("AppsServlet.service(): got exception:", e);
			throw new ServletException(e.getMessage(), e);
		} finally {
			// Exactly one of the two is closed: the Request once it exists, else the JRequest
			// alone.
			try {
				if (r != null)
					r.close();
				else
					jr.close();
			} catch (SQLException e) {
				// A failure while closing is only logged, so it never replaces the exception
				// thrown from the try block.
				log.error("AppsServlet.service(): error closing the request:", e);
			}
		}
	}
}
