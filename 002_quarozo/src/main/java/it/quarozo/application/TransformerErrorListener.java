/*
 * Routes JAXP transformation problems to an optional log: warnings are only logged so the
 * transformation goes on, while errors and fatal errors are logged and then rethrown to stop it.
 */
package it.quarozo.application;

import it.quarozo.util.Log;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * This class is used to signal error coming from a JAXP transformation (XSL)
 */
public class TransformerErrorListener implements ErrorListener {

    //
    // the log object
    //
    private Log log = null;

    /**
     * The logger may be null; each callback then skips logging but still keeps its throw
     * behaviour.
     */
    public TransformerErrorListener(Log logger) {
        log = logger;
    }

    /* (non-Javadoc)
     * @see javax.xml.transform.ErrorListener#warning(javax.xml.transform.TransformerException)
     */
    public void warning(TransformerException exception) throws TransformerException {
        if (log != null) {
            log.warn("TransformerErrorListener.warning():", exception);
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.transform.ErrorListener#error(javax.xml.transform.TransformerException)
     */
    public void error(TransformerException exception) throws TransformerException {
        if (log != null) {
            log.error("TransformerErrorListener.error():", exception);
        }
        // Rethrowing turns a recoverable error into a stop instead of letting the transformer
        // continue.
        throw exception;
    }

    /* (non-Javadoc)
     * @see javax.xml.transform.ErrorListener#fatalError(javax.xml.transform.TransformerException)
     */
    public void fatalError(TransformerException exception) throws TransformerException {
        if (log != null) {
            log.fatal("TransformerErrorListener.fatalError():", exception);
        }
        // Rethrown after logging so the caller of the transformation receives the original
        // exception.
        throw exception;
    }

}
