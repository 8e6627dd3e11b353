/*
 * Opens a named resource through this class's class loader as a stream.
 */
package it.quarozo.apps;

import java.io.InputStream;

class	InfoProperties
    {
	public InfoProperties()
		{
		}

    public InputStream readProperties(String propName)
    	{
        String pathProperties="/"+propName;
        return getClass().getClassLoader().getResourceAsStream(pathProperties);
    	}
    }
