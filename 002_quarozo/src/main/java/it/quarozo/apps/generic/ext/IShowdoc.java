/*
 * Contract for showing a document: writing attributes and content to a Writer, executing, and
 * turning a Doc into an XMLDocumento.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.application.IResponse;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.db.Doc;

import java.io.IOException;
import java.io.Writer;

public interface IShowdoc 
{
	public void showdocSendAttributes(Writer w) throws IOException;
	public IResponse showdocExec() throws Exception;
	public void showdocSendContent(Writer w) throws Exception;
	public XMLDocumento loadDocument(Doc extrawayDoc) throws Exception;
}
