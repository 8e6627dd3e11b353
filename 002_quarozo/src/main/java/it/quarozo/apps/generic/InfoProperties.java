package it.quarozo.apps.generic;

import java.io.InputStream;

class  InfoProperties {
    public InfoProperties() {
    }

    public  InputStream readProperties(String filename) {
        String completo = "/" + filename;
        // the leading slash makes the path absolute for Class, not ClassLoader, lookups
        return this.getClass().getResourceAsStream(completo);
    }
}
