/*
 * Writes one-line diagnostic messages to a supplied Writer or to a new writer over System.err. A
 * message can be prefixed by a method or class name and ": ", or, through mark, by a timestamp and
 * the current thread's name. Every line ends with nl and is flushed, and any failure while writing
 * is swallowed. reThrow turns any Throwable into an SQLException.
 */
package it.quarozo.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.Timestamp;

public class Trace {
	public static void out(String mesg) {
		// A new OutputStreamWriter wraps System.err on each call; emitln flushes it, so nothing
		// stays buffered after the message.
		out(errWriter(), mesg);
	}
	
	public static void out(Writer w, String mesg) {
		// Any Throwable raised while writing, including a NullPointerException from a null writer,
		// is swallowed, so tracing cannot break the caller.
		try {
			emitln(w, mesg);
		} catch(Throwable ignored) {
			/* ignore */
		}
	}
	
	public static void out(String method, String mesg) {
		out(errWriter(), method, mesg);
	}
	
	public static void out(Writer w, String method, String mesg) {
		try {
			emit(w, method);
			emit(w, ':');
			emit(w, ' ');
			emitln(w, mesg);
		} catch(Throwable ignored) {
			/* ignore */
		}
	}
	
	public static void out(Object caller, String mesg) {
		out(caller.getClass().getName(), mesg);
	}
	
	public static void out(Writer w, Object caller, String mesg) {
		out(w, caller.getClass().getName(), mesg);
	}
	
	public static void out(Method method, String mesg) {
		out(errWriter(), method, mesg);
	}
	
	public static void out(Writer w, Method method, String mesg) {
		out(w, method.getName(), mesg);
	}
	
	public static synchronized void mark(String mesg) {
		mark(errWriter(), mesg);
	}
	
	/**
	 * Both mark overloads lock on the Trace class, so two mark calls never interleave their
	 * pieces; the out overloads take no lock. Timestamp.toString gives the yyyy-mm-dd
	 * hh:mm:ss.fffffffff form.
	 */
	public static synchronized void mark(Writer w, String mesg) {
		try {
			emit(w, timestampOfNow());
			emit(w, ' ');
			emit(w, Thread.currentThread().getName());
			emit(w, ' ');
			emitln(w, mesg);
		} catch(Throwable ignored) {
			/* ignore */
		}
	}
	
	private static void emit(Writer w, char c) throws IOException {
		w.write(c);
	}
	
	private static void emit(Writer w, String s) throws IOException {
		w.write(s);
	}
	
	private static void emitln(Writer w, String s) throws IOException {
		w.write(s);
		w.write(nl);
		w.flush();
	}
	
	private static String timestampOfNow() {
		return new Timestamp(System.currentTimeMillis()).toString();
	}
	
	private static Writer errWriter() {
		return new OutputStreamWriter(System.err);
	}
	
	/**
	 * emitln writes this through Writer.write(int) as a single character; 10 is the line-feed
	 * code, used when the property is absent or not a decimal integer.
	 */
	private static int nl = Integer.getInteger("line.separator", 10);
	
// reThrow:
// se t e' una SQLException, restituisce t stesso
// altrimenti crea una traduzione di t e stampa lo stack di t

	public static SQLException reThrow(Object from, String message, Throwable t) {
		// Any SQLException, subclasses included, is returned unchanged and its stack is not printed.
		if (t instanceof SQLException)
			return (SQLException) t;
		// Message is the caller's class name, the text and t.toString() joined by spaces, with
		// SQLState "unknown" and vendor code -1.
		SQLException e = new SQLException(
	"" + from.getClass().getName() + " " + message + " " + t.toString(), "unknown", -1);
		t.printStackTrace();
		return e;
	}
	
}
