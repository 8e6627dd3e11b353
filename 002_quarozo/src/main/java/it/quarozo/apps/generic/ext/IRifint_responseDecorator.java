/*
 * Underscore-prefixed twin of IRifint_response that BaseRifint_response casts its decorated target
 * to. Every method mirrors one there, with the same parameters and exceptions.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.application.IResponse;
import it.quarozo.apps.generic.XmlDoc;

import java.io.IOException;
import java.io.Writer;

public interface IRifint_responseDecorator 
{
	public IResponse _loadDocument(XmlDoc xmlDoc) throws Exception;
	public IResponse _saveDocument(XmlDoc xmlDoc) throws Exception;
	public void _rifint_responseSendAttributes(Writer w) throws IOException;
	public IResponse _rifint_responseExec() throws Exception;
	public Object[] _transfDocsConstructorArgs() throws IOException;
	public Object[] _transfFascConstructorArgs(String checkNomi) throws IOException;
}
