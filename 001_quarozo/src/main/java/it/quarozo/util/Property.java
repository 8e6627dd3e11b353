/*
 * Reads one properties file from the class path when constructed and serves its entries singly,
 * with an optional default, or as numbered series gathered into a map or a list. The constructor's
 * load goes through the overriding loadProperties and getStream below. A file that cannot be found
 * or read leaves the set empty or partial, so lookups then return null or the default.
 */
package it.quarozo.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Property extends Resource {
    private Properties properties = null;

    public Property(String preferencesPropertiesFileName) {
	this.properties = this.loadProperties(preferencesPropertiesFileName);
	return;
    }

    public Map loadMap(String pfx) {
	return this.loadMap(pfx, null);
    }

    public Map loadMap(String pfx, Map map) {
	Map result = map == null ? new HashMap() : map;
	int index = 1;
	String key;
	String name;
	// Keys are probed as "1.pfx", "2.pfx" and so on, and the loop stops at the first missing
	// index. For example, with 1.color=red and 1.color.value=#f00 the map gets red mapped to #f00,
	// while a gap at 2 hides any entry at 3. A missing ".value" entry puts null.
	while ((key = this.properties.getProperty(name = index++ + "." + pfx)) != null)
	    result.put(key, this.properties.getProperty(name + ".value"));
	return result;
    }

    public List loadList(String pfx) {
	return this.loadList(pfx, null);
    }

    public List loadList(String pfx, List list) {
	// Uses the same numbering as loadMap; values are appended in index order to the given list or
	// to a new one.
	List result = list == null ? new ArrayList() : list;
	int index = 1;
	String value;
	while ((value = this.properties.getProperty(index++ + "." + pfx)) != null)
	    result.add(value);
	return result;
    }

    public String getAttribute(String key) {
	return this.properties.getProperty(key, null);
    }

    public String getAttribute(String key, String defaultValue) {
	return this.properties.getProperty(key, defaultValue);
    }

    @Override
    public InputStream getStream(String fileName) {
	InputStream result = null;
	if ((result = Resource.class.getClassLoader().getResourceAsStream(fileName)) == null && !fileName.startsWith("/")
		&& (result = Resource.class.getClassLoader().getResourceAsStream("./" + fileName)) == null
		&& (result = Resource.class.getClassLoader().getResourceAsStream("/" + fileName)) == null)
	    log.info("getStream() failed on '" + fileName + "'");
	if (result != null)
	    log.info("getStream() succeded on '" + fileName + "'");
	return result;
    }

    @Override
    public Properties loadProperties(String propertiesFileName) {
	final Properties properties = new Properties();
	// The stream is closed here after loading; a failed read is logged and whatever was parsed
	// before it is kept.
	final InputStream is = this.getStream(propertiesFileName);
	if (is == null)
	    log.info(" ==> unable to load " + propertiesFileName);
	else {
	    try {
		properties.load(is);
	    } catch (final IOException e1) {
		log.error(" ==> error loading " + propertiesFileName, e1);
	    }
	    try {
		is.close();
	    } catch (final IOException e) {
		;
	    }
	}
	return properties;
    }
}
