package it.quarozo.application;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * Output side of a request: the stream, writer and headers a response writes to, plus container
 * lookups and the HTTP session.
 */
public interface IResponseContext {

    
    /**
     * return an output stream used to send the response to the client
     * @return output stream
     * @throws IOException
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * return a print writer used to send the response to the client
     * @return print writer
     * @throws IOException
     */
    PrintWriter getWriter() throws IOException;

    /**
     * set the content type of the response to send to the client
     * @param contentType
     */
    void setContentType(String contentType);

    /**
     * set a header value
     * @param name of the header
     * @param value of the header
     */
    void setHeader(String name, String value);

    /**
     * set an integer header 
     * @param name
     * @param value
     */
    void setIntHeader(String name, int value);

    String realPath(String path);

    InputStream containerResource(String name);

    Set resourcePaths(String path);

    /**
     * Request.getSession() with no argument always passes true here.
     */
    HttpSession getSession(boolean create);
    
    

}
