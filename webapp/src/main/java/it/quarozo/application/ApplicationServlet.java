package it.quarozo.application;

import it.quarozo.apps.generic.ApplicationPropertiesReader;
import it.quarozo.apps.generic.Errormsg;
import it.quarozo.apps.generic.LoginException;
import it.quarozo.apps.generic.MultiSocietyException;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;

/**
 * Host of a generic application (it.quarozo.apps.generic.Request). Each request runs the verb of
 * the parameter "verbo" and sends its response; a login shared by several people gets a page to
 * choose the person (posted back with "matricola"), a user of several companies a page to choose
 * the company ("setMultiSoc"), any other error the verb errormsg (or plain text when that fails
 * too).
 * <p>
 * Init parameters: appString (default "generic"), the application; defaultDb (default
 * "xdocwaydoc"), the archive used when the request names none. The mapping must be at least two
 * levels deep inside the context (e.g. /application/generic/engine/*): the stylesheets are read
 * from ../formatter/factory relative to the folder of the request.
 * <p>
 * At start it loads it.quarozo.apps.&lt;appString&gt;.properties into ApplicationPropertiesReader and,
 * unless set, makes the JDK's parser the JVM's SAX parser (system property
 * javax.xml.parsers.SAXParserFactory).
 */
public class ApplicationServlet extends HttpServlet {
	protected static Log log = LogFactory.getLogger(ApplicationServlet.class);

	private String appString;
	private String defaultDb;

	public void init() throws ServletException {
		appString = initParameter("appString", "generic");
		defaultDb = initParameter("defaultDb", "xdocwaydoc");
		// WEB-INF/lib holds two SAX parser factories (saxon-6.5.3's AElfred, xerces): the first one
		// listed would win, and AElfred fails the Jasper report compile (no validation feature)
		if (System.getProperty("javax.xml.parsers.SAXParserFactory") == null)
			System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
		try {
			ApplicationPropertiesReader.getInstance().loadPropertyFile("it.quarozo.apps." + appString + ".properties");
		} catch (Exception e) {
			log.error("ApplicationServlet.init(): unable to load the properties of " + appString + ":", e);
		}
		log.info("ApplicationServlet.init(): application " + appString + ", default archive " + defaultDb);
	}

	private String initParameter(String name, String defaultValue) {
		String value = getInitParameter(name);
		return (value == null || value.length() == 0) ? defaultValue : value;
	}

	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Context ctx = new Context(req, resp, getServletContext());
		it.quarozo.apps.generic.Request rq = null;
		try {
			rq = new it.quarozo.apps.generic.Request(ctx, appString, defaultDb);
			rq.exec();
		} catch (LoginException e) {
			sendLoginChooser(req, resp, e);
		} catch (MultiSocietyException e) {
			sendSocietyChooser(req, resp, e);
		} catch (Throwable t) {
			log.error("ApplicationServlet.service(): got exception:", t);
			sendError(req, resp, ctx, rq, t);
		} finally {
			try {
				if (rq != null)
					rq.close();
				else
					ctx.close();
			} catch (Exception e) {
				log.error("ApplicationServlet.service(): error closing the request:", e);
			}
		}
	}

	/**
	 * The people sharing the login ("matricola|cognome nome|ufficio"), each a choice that posts
	 * the request again with its matricola.
	 */
	private void sendLoginChooser(HttpServletRequest req, HttpServletResponse resp, LoginException e) throws IOException {
		PrintWriter w = openPage(resp, "Scelta dell'utente");
		w.write("<p>" + Text.tohtml(e.getMessage()) + ". Scegliere la persona:</p>\n");
		w.write("<form method=\"post\" action=\"" + Text.tohtml(e.getURI() != null ? e.getURI() : req.getRequestURI(), true) + "\">\n");
		writeParameters(w, req, "matricola");
		for (int i = 0; i < e.getLoginUsersInfos().size(); i++) {
			String[] user = ((String)e.getLoginUsersInfos().get(i)).split("\\|", -1);
			w.write("<p><label><input type=\"radio\" name=\"matricola\" value=\"" + Text.tohtml(user[0], true) + "\"" + (i == 0 ? " checked=\"checked\"" : "") + "/> "
					+ Text.tohtml(user.length > 1 ? user[1] : user[0], true) + (user.length > 2 && user[2].length() > 0 ? " (" + Text.tohtml(user[2], true) + ")" : "") + "</label></p>\n");
		}
		w.write("<p><input type=\"submit\" value=\"Entra\"/></p>\n</form>\n</body></html>\n");
	}

	/** The companies of the user (/societa_select/societa[@cod]), posted again as setMultiSoc. */
	private void sendSocietyChooser(HttpServletRequest req, HttpServletResponse resp, MultiSocietyException e) throws IOException {
		PrintWriter w = openPage(resp, "Scelta della societ\u00e0");
		w.write("<p>" + Text.tohtml(e.getMessage()) + ":</p>\n");
		w.write("<form method=\"post\" action=\"" + Text.tohtml(e.getURI() != null ? e.getURI() : req.getRequestURI(), true) + "\">\n");
		writeParameters(w, req, "setMultiSoc");
		w.write("<p><select name=\"setMultiSoc\">\n");
		for (Iterator it = e.getMultiSociety().selectNodes("/societa_select/societa").iterator(); it.hasNext();) {
			Element el = (Element)it.next();
			w.write("<option value=\"" + Text.tohtml(el.attributeValue("cod", ""), true) + "\"" + (el.attributeValue("selected") != null ? " selected=\"selected\"" : "") + ">"
					+ Text.tohtml(el.getTextTrim(), true) + "</option>\n");
		}
		w.write("</select> <input type=\"submit\" value=\"Entra\"/></p>\n</form>\n</body></html>\n");
	}

	private PrintWriter openPage(HttpServletResponse resp, String title) throws IOException {
		resp.setContentType("text/html; charset=ISO-8859-1");
		PrintWriter w = resp.getWriter();
		w.write("<!DOCTYPE html>\n<html><head><meta charset=\"ISO-8859-1\"/><title>" + title + "</title></head><body>\n<h1>" + title + "</h1>\n");
		return w;
	}

	/** The parameters of the request as hidden fields, but skip. */
	private void writeParameters(PrintWriter w, HttpServletRequest req, String skip) {
		for (Iterator it = req.getParameterMap().entrySet().iterator(); it.hasNext();) {
			Map.Entry p = (Map.Entry)it.next();
			if (p.getKey().equals(skip))
				continue;
			String[] values = (String[])p.getValue();
			for (int i = 0; i < values.length; i++)
				w.write("<input type=\"hidden\" name=\"" + Text.tohtml((String)p.getKey(), true) + "\" value=\"" + Text.tohtml(values[i], true) + "\"/>\n");
		}
	}

	/**
	 * The verb errormsg with the message and the details of t; plain text when errormsg fails
	 * too (it runs the login again) or the request could not be built.
	 */
	private void sendError(HttpServletRequest req, HttpServletResponse resp, Context ctx, it.quarozo.apps.generic.Request rq, Throwable t) throws IOException {
		if (resp.isCommitted())
			return;
		// a verb built by reflection fails as Exception(cause.toString(), InvocationTargetException(cause))
		Throwable cause = (t.getCause() instanceof InvocationTargetException && t.getCause().getCause() != null) ? t.getCause().getCause() : t;
		String msg = cause.getMessage() != null ? cause.getMessage() : cause.toString();
		try {
			resp.reset();
			Errormsg em = (Errormsg)rq.buildResponse("errormsg");
			em.exec(msg, Errormsg.getErrorDetails(req, ctx, t), "", "history");
			em.send();
		} catch (Throwable t2) {
			log.error("ApplicationServlet.sendError(): errormsg failed:", t2);
			if (resp.isCommitted())
				return;
			resp.reset();
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			resp.setContentType("text/plain; charset=ISO-8859-1");
			resp.getWriter().write(msg + "\n");
		}
	}
}
