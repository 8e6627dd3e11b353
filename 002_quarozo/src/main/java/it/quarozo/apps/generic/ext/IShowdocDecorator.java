/*
 * Underscore-prefixed twin of IShowdoc; BaseShowdoc casts its decorated target to this type before
 * each forwarded call.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.application.IResponse;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.db.Doc;

import java.io.IOException;
import java.io.Writer;

public interface IShowdocDecorator 
{
	public void _showdocSendAttributes(Writer w) throws IOException;
	public IResponse _showdocExec() throws Exception;
	public void _showdocSendContent(Writer w) throws Exception;
	public XMLDocumento _loadDocument(Doc extrawayDoc) throws Exception;
}
