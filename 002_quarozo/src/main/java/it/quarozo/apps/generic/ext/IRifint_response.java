/*
 * Contract for loading and saving an XmlDoc, writing attributes, executing, and building
 * constructor-argument arrays for document and file transfers, the latter taking a checkNomi
 * value.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.application.IResponse;
import it.quarozo.apps.generic.XmlDoc;

import java.io.IOException;
import java.io.Writer;

public interface IRifint_response 
{
	public IResponse loadDocument(XmlDoc xmlDoc) throws Exception;
	public IResponse saveDocument(XmlDoc xmlDoc) throws Exception;
	public void rifint_responseSendAttributes(Writer w) throws IOException;
	public IResponse rifint_responseExec() throws Exception;
	public Object[] transfDocsConstructorArgs() throws IOException;
	public Object[] transfFascConstructorArgs(String checkNomi) throws IOException;
}
