package it.quarozo.apps;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implements a helper class to be used by Errlet's <code>doPost(···)</code> or <code>doGet(···)</code> methods.
 */
public class ErrletHelper 
{
    /**
     * Filled once by the constructor from the servlet error attributes; each stays null when its
     * attribute is absent.
     */
    private String httpStatusCode, message, exceptionType, offendingURI, complainingServlet;
    private Throwable thrownException;
    private HttpServletResponse output;

    /**
     * Get the request URI that caused the original error.
     *
     * @return A String containing the URI.
     */
    public final String getRequestedURI() 
    {
        return offendingURI;
    }

    /**
     * Checks if the servlet that caused the error is available.
     *
     * @return <code>true</code> if the name of the servlet is available.
     */
    public final boolean complainingServletAvailable() 
    {
        // An empty servlet name counts as unavailable, while statusCodeAvailable() checks only for
        // null.
        if (complainingServlet != null && complainingServlet.length() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Get the servlet that caused the error.
     *
     * @return A String containing the servlet name or <code>null</code> if the name is not available.
     */
    public final String getComplainingServlet() 
    {
        return complainingServlet;
    }

    /**
     * Checks if the HTTP status code is available.
     *
     * @return <code>true</code> if the status code is available.
     */
    public final boolean statusCodeAvailable() 
    {
        if (httpStatusCode != null) 
        {
            return true;
        }
        return false;
    }

    /**
     * Get the HTTP status code.
     *
     * @return A String containing the HTTP status code or an empty String if it is not available.
     */
    public final String getStatusCode() 
    {
        return (httpStatusCode != null ? httpStatusCode : "");
    }

    /**
     * Checks if an error message is available.
     *
     * @return <code>true</code> if an error message is available.
     */
    public final boolean messageAvailable() 
    {
        // Either source is enough, so this can return true while getMessage() returns "" (for
        // example, an exception with a null message and no message attribute).
        if (thrownException == null && message == null) 
        {
            return false;
        }
        return true;
    }

    /**
     * Get the error message.
     *
     * @return A String containing the error message or an empty String if it is not available.
     */
    public final String getMessage() 
    {
        // The exception's own message wins. The message attribute is used only when the exception
        // is missing or its message is null or empty.
        String tMsg = (thrownException != null && thrownException.getMessage() != null ? thrownException.getMessage() : "");

        if (message != null && tMsg.length() == 0) 
        {
            tMsg = message;
        }
        return tMsg;
    }

    /**
     * Checks if the exception type is available.
     *
     * @return <code>true</code> if the exception type is available.
     */
    public final boolean exceptionTypeAvailable() 
    {
        if (exceptionType == null && thrownException == null) 
        {
            return false;
        }
        return true;
    }

    /**
     * Get the exception type.
     *
     * @return A String containing the exception type or an empty String if no exception type is available.
     */
    public final String getExceptionType() 
    {
        // An explicit exception_type attribute takes precedence over the class of the thrown
        // exception.
        if (exceptionType != null) 
        {
            return exceptionType;
        }
        if (thrownException != null) 
        {
            return thrownException.getClass().getName();
        }
        return "";
    }

    /**
     * Checks if an exception is available.
     *
     * @return <code>true</code> if an exception is available.
     */
    public final boolean exceptionAvailable() 
    {
        if (thrownException != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Get the exception thrown by the servlet that caused the error.
     *
     * @return A Throwable or <code>null</code> if no exception is available.
     */
    public final Throwable getException() 
    {
        return thrownException;
    }

    /**
     * Get a PrintWriter to send the response content to.
     *
     * @param cType The content type for response's header
     * @return A PrintWriter to write the response content to.
     */
    public final PrintWriter getWriter(final String cType) throws IOException
    {
        // Per the Servlet API, the content type (and its charset) must be set before getWriter()
        // for the writer to use it, so keep this order.
        output.setContentType(cType);
        return output.getWriter();
    }

    /**
     * Set up the error handler taking data from the request atributes.
     *
     * @param rq The servlet request which caused the error.
     * @param rs The servlet response so it can write the errlet output stream.
     *
     */
    public ErrletHelper(HttpServletRequest rq, HttpServletResponse rs) 
    {
        output = rs;
        offendingURI = getOffendingURI(rq);
        // Attributes are turned into text with toString(), so an Integer status 404 becomes "404".
        httpStatusCode = getAttribute(rq, "javax.servlet.error.status_code");
        message = getAttribute(rq, "javax.servlet.error.message");
        exceptionType = getAttribute(rq, "javax.servlet.error.exception_type");
        complainingServlet = getAttribute(rq, "javax.servlet.error.servlet_name");
        thrownException = (Throwable) rq.getAttribute("javax.servlet.error.exception");

        // A Class stored as exception_type prints as "class java.io.IOException"; dropping the
        // 6-character "class " prefix leaves "java.io.IOException".
        if (exceptionType != null && exceptionType.startsWith("class "))
        {
            exceptionType = exceptionType.substring(6);
        }
    }

    // Helper method: gets a named attribute from the specified request object
    // Returns null if the attribute can't be found.
    private String getAttribute(HttpServletRequest req, String name) 
    {
        Object obj = req.getAttribute(name);

        return (obj != null ? obj.toString() : null);
    }

    // Worker method: gets the original request URI from the specified request.
    private String getOffendingURI(HttpServletRequest rq) 
    {
        Object obj = rq.getAttribute("javax.servlet.error.request_uri");

        // Falls back to the current request's URI when no error URI attribute is present.
        return (obj != null ? obj.toString() : rq.getRequestURI());
    }
} // class ErrletHelper
