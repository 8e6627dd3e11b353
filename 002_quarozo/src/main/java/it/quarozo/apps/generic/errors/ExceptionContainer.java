/*
 * Wraps a Throwable and the Context it arose in as one throwable object; both are stored as given,
 * nulls included, and are only read back afterwards.
 */
package it.quarozo.apps.generic.errors;

import it.quarozo.application.Context;

public class ExceptionContainer extends Throwable {

	
	private static final long serialVersionUID = 1L;

	private Throwable exception;
	private Context context;
	
	public ExceptionContainer(Throwable _exception, Context _context) {
		exception = _exception;
		context = _context;
	}
	
	public Throwable getException() {
		return exception;
	}

	public Context getContext() {
		return context;
	}

}
