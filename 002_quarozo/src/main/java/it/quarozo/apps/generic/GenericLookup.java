/*
 * Contract for lookups that return an XMLDocumento for given ids.
 */
package it.quarozo.apps.generic;

import java.util.Properties;

public interface GenericLookup {
	public XMLDocumento execLookupCall(String ids)throws Exception;
	public void setLookupProperties(Properties p);
	public Properties getLookupProperties();
}
