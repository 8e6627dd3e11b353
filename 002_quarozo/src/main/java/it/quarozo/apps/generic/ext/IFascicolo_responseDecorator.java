/*
 * Underscore-prefixed twin of IFascicolo_response; BaseFascicolo_response casts its decorated
 * target to this type.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.application.IResponse;
import it.quarozo.apps.generic.XmlDoc;

import java.io.IOException;

public interface IFascicolo_responseDecorator 
{
	public IResponse _loadDocument(XmlDoc xmlDoc) throws Exception;
	public IResponse _saveDocument(XmlDoc xmlDoc) throws Exception;
	public Object[] _addAllConstructorArgs() throws IOException;
}
