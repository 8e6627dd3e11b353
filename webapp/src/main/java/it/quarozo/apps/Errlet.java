/*
 * Renders the container's error page for a failed request. ErrletHelper reads the error details of
 * the request, and any exception is logged with the requested URI. The method then writes an
 * ISO-8859-1 HTML page. The message, exception type and servlet each appear only when the helper
 * has them, while the URI row is always written. Every value passes through Text.tohtml before it
 * reaches the page.
 */
package it.quarozo.apps;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Error page of the web application (the error-page location of web.xml): an HTML page with the
 * status, the message, the exception type, the servlet and the URI of the failed request.
 */
public class Errlet extends HttpServlet {
	protected static Log log = LogFactory.getLogger(Errlet.class);

	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ErrletHelper h = new ErrletHelper(req, resp);
		if (h.exceptionAvailable())
			log.error("Errlet.service(): error on " + h.getRequestedURI() + ":", h.getException());
		PrintWriter w = h.getWriter("text/html; charset=ISO-8859-1");
		w.write("<!DOCTYPE html>\n<html><head><meta charset=\"ISO-8859-1\"/><title>Errore</title></head><body>\n");
		// The status code, when present, joins the heading, so a failed verb of the apps servlet
		// shows "Errore 500".
		w.write("<h1>Errore" + (h.statusCodeAvailable() ? " " + Text.tohtml(h.getStatusCode(), true) : "") + "</h1>\n");
		if (h.messageAvailable())
			w.write("<p class=\"message\">" + Text.tohtml(h.getMessage(), true) + "</p>\n");
		w.write("<table>\n");
		if (h.exceptionTypeAvailable())
			w.write("<tr><th>Eccezione</th><td>" + Text.tohtml(h.getExceptionType(), true) + "</td></tr>\n");
		if (h.complainingServletAvailable())
			w.write("<tr><th>Servlet</th><td>" + Text.tohtml(h.getComplainingServlet(), true) + "</td></tr>\n");
		w.write("<tr><th>URI</th><td>" + Text.tohtml(h.getRequestedURI(), true) + "</td></tr>\n");
		w.write("</table>\n</body></html>\n");
	}
}
