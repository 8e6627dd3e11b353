/*
 * Read-only view of the server's files, resource paths and application-wide attributes,
 * implemented by ServerContext.
 */
package it.quarozo.application;

import java.io.InputStream;
import java.util.Set;

public interface IServerContext {
    String realPath(String path);

    InputStream containerResource(String name);

    Set resourcePaths(String path);

    Object attribute(String name);
}
