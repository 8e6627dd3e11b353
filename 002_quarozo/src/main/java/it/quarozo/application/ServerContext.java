package it.quarozo.application;

import java.io.InputStream;
import java.util.Set;

import javax.servlet.ServletContext;

/**
 * Contains the elements of the servlet context that need to be regnerated
 * in a context different from the servlet one.
 * Used in the Xsl files duringo Xsl Transformations
 */

public class ServerContext implements IServerContext {

    /**
     * May be null when used outside a servlet, e.g. during XSL transformations; every method then
     * returns null.
     */
    private ServletContext sc = null;

    /**
     * Construct the Context
     * the servlet context
     * @param context
     */
    ServerContext(ServletContext context) {
        // Package-private, so only classes in this package create instances.
        sc = context;
    }

    /**
     * Return the file specified by path converted in the file's repository
     * path accordingly with the istance container/server characteristics
     * @param path	relative path of the file to be converted
     * @return String with repository path or null 
     */
    public String realPath(String path) {
        return sc != null ? sc.getRealPath(path) : null;
    }

    /**
     * Return the input stream to read a resource
     * @param name name of the resource
     * @return IputStream to read the resource
     */
    public InputStream containerResource(String name) {
        return sc != null ? sc.getResourceAsStream(name) : null;
    }

    /**
     * Returns a set of Strings containing the paths of all the resources within the web application
     * whose longest sub-path matches the supplied path
     * @param path The partial path used to match the resources, which must start with /
     * @return A Set of paths to the resources
     */
    public Set resourcePaths(String path) {
        // The path must start with "/"; the container lists the entries directly under it, with
        // directory entries ending in "/".
        return sc != null ? sc.getResourcePaths(path) : null;
    }

    /**
     * Return the the value of the application attribute object
     * @param name of the attribute
     * @return the attribute object
     */
    public Object attribute(String name) {

        // senza contesto non ci sono attributi
        return sc != null ? sc.getAttribute(name) : null;
    }
}
