package it.quarozo.apps.generic;

import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MyResolver  implements EntityResolver {
	
	public MyResolver()	{
		// The constructor's lookup result is thrown away.
		resolveEntity("","");

	}
	public InputSource resolveEntity (String publicId, String systemId)
	{	
		// A classpath lookup with this absolute path will most likely give a null stream; in that
		// case null is returned so the parser falls back to its default entity resolution.
		InputStream in= this.getClass().getResourceAsStream("C:/ExampleVendor/java/Tomcat 4.1/webapps/xway/application/xdocway/error.dtd"); 
	  	
		if (in == null) {
			return null;
		}
		return new InputSource(in);
	}
}
