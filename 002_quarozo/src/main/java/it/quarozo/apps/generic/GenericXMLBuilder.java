/*
 * Contract for filling an XMLDocumento from a request and response, and writing extra attributes.
 */
package it.quarozo.apps.generic;

import java.io.IOException;
import java.io.Writer;

public interface GenericXMLBuilder {
	public void buildXML(Request rq,Response rsp,XMLDocumento xml)throws Exception;
	public void sendAttributes(Writer w) throws IOException;
}
