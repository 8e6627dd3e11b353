/*
 * Opens a named classpath resource, first trying the name with a leading slash, then the bare
 * name.
 */
package it.quarozo.broker;

class InfoProperties {
    public InfoProperties() {
    }

    public java.io.InputStream readProperties(String baseName) {
        java.io.InputStream in =
            getClass().getClassLoader().getResourceAsStream("/"+baseName);
        if(in != null) return in;
        return getClass().getClassLoader().getResourceAsStream(baseName);
    }
}
