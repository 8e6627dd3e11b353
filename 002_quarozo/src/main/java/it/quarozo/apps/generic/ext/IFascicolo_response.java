/*
 * Contract for loading and saving an XmlDoc as responses, and for supplying an array of
 * constructor arguments.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.application.IResponse;
import it.quarozo.apps.generic.XmlDoc;

import java.io.IOException;

public interface IFascicolo_response 
{
	public IResponse loadDocument(XmlDoc xmlDoc) throws Exception;
	public IResponse saveDocument(XmlDoc xmlDoc) throws Exception;
	public Object[] addAllConstructorArgs() throws IOException;
}
