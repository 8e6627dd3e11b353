/*
 * Loads class-path resources as streams and parses them into Properties, logging success or
 * failure of each lookup instead of throwing.
 */
package it.quarozo.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Resource {

	protected static final Log log = LogFactory.getLogger(Resource.class);

	public Properties loadProperties(String fileName) {
		return this.loadProperties(null, fileName);
	}

	public Properties loadProperties(Properties target, String fileName) {
		final InputStream is = this.getStream(fileName);
		// A given target is filled in place, so several files can be layered, with a later file's
		// keys replacing earlier ones.
		Properties properties = target != null ? target : new Properties();
		if (is == null)
			log.info(" ==> unable to load " + fileName);
		else {
			try {
				properties.load(is);
			} catch (IOException e1) {
				log.error(" ==> error loading " + fileName, e1);
			}
			try {
				is.close();
			} catch (IOException e) {
				;
			}
		}
		return properties;
	}

	public InputStream getStream(String fileName) {
		InputStream result = null;
		// The name is tried as given and then, unless it starts with a slash, with "./" and "/"
		// prefixes, all through Resource's class loader. The caller must close the returned
		// stream.
		if ((result = Resource.class.getClassLoader().getResourceAsStream(fileName)) == null && !fileName.startsWith("/")
				&& (result = Resource.class.getClassLoader().getResourceAsStream("./" + fileName)) == null
				&& (result = Resource.class.getClassLoader().getResourceAsStream("/" + fileName)) == null)
			log.info("getStream() failed on '" + fileName + "'");
		if (result != null)
			log.info("getStream() succeded on '" + fileName + "'");
		return result;
	}

}
