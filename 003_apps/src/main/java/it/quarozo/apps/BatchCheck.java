/*
 * Starts, and reports on, a background quality-check job tracked by a ServerObserver. When init
 * gets no observerId, it registers a new observer titled from jobTitle or the database name and
 * starts a batchCheckThread; with an id, it only records it. sendContent writes the observer's
 * title, start date, status, warnings, exceptions, and either progress or stop date, so a client
 * can poll using the returned observerId.
 */
package it.quarozo.apps;

import it.quarozo.broker.Broker;
import it.quarozo.broker.ServerObserver;
import it.quarozo.util.Text;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BatchCheck extends Response {

	private static final int BatchCheck_BASEERROR = 1800;
	static final int BatchCheck_CREATEDOCUMENT = BatchCheck_BASEERROR;
	static final int BatchCheck_CREATETHREAD = BatchCheck_BASEERROR+1;

	public static final String observerIdTupleName = "observerId";

	/**
	 * The tag name is written as given; only the content is HTML-escaped.
	 */
	private void writeElement(Writer w, String name, String content) throws IOException {
		w.write(new StringBuilder().append("<").append(name).append(">\n").toString());
		w.write(Text.tohtml(content).toString());
		w.write(new StringBuilder().append("\n</").append(name).append(">\n").toString());
	}

	@Override
	protected void sendContent(Writer w) throws IOException, SQLException {
		// With no valid observer (id -1 or 0) the body stays empty. This also covers a failed
		// thread start, because init resets the id to -1.
		if (theObserverId > 0) {
		ServerObserver o = request.broker.getObserver(theObserverId);
		writeElement(w, "title", o.title);
		writeElement(w, "startDate", new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(o.start));
		if (o.jobStatus != null)
			writeElement(w, "status", o.jobStatus.toString());
		if (o.warnings != null)
			writeElement(w, "warnings", o.warnings.toString());
		if (o.exceptions != null)
			writeElement(w, "exceptions", o.exceptions.toString());
		// Unlike the other fields, the content is written raw, without escaping.
		if (o.content != null)
			w.write(o.getContent());
		// A null stop date means the job is still running, so progress is shown instead.
		if (o.stop == null)
			writeElement(w, "progress", o.getProgressString());
		else
			writeElement(w, "stopDate", new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(o.stop));
		}
	}

	@Override
	protected void sendAttributes(Writer w) throws IOException {
		super.sendAttributes(w);
		sendAttribute(w, "observerId", Integer.toString(theObserverId));
	}

	int theObserverId = -1;
	ServerObserver observer;

	@Override
	public void init(Request request) throws SQLException, UnsupportedEncodingException {
		super.init(request);

		theObserverId = request.readIntParameter(observerIdTupleName,-1);
		if (theObserverId == -1) {

			// Holds the shared observers lock across registration and thread start. If the thread
			// cannot start, the observer is removed and the id reset to -1 before rethrowing with
			// code 1801.
			synchronized (Broker.observers) {

				String theTitle = request.readStringParameter("jobTitle","");
				theObserverId = request.broker.storeObserver(observer = new ServerObserver(new Date(), theTitle.length() > 0 ? theTitle : "Controllo qualit\u00e0 " + request.highwayDb));

				observer.storeStatus("");

				try {
					new batchCheckThread(observer, request).start();
				} catch(Throwable t) {
					request.broker.removeObserver(theObserverId);
					theObserverId = -1;
					throw new SQLException(t.getMessage(), "Unknown", BatchCheck_CREATETHREAD);
				}
			}
		}
	}
}
