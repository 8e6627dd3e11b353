package it.quarozo.application;

import java.io.InputStream;
import java.net.URL;

public class LoaderResource {
    
    /**
     * returns a stream to read a resource 
     * @param resource
     * @return null or the stream
     */
    public InputStream open(String resource) {
        // ok, getResourceAsStream() return null or the stream
        return this.getClass().getClassLoader().getResourceAsStream(resource);
    }
    
    /**
     * Return the URL of a resource 
     * @param resource
     * @return null or the URL
     */    
    public URL getResourceURL(String resource) {
        // Both methods resolve names through the class loader that loaded this class, so names are
        // absolute and take no leading slash.
        return this.getClass().getClassLoader().getResource(resource);
    }
}
