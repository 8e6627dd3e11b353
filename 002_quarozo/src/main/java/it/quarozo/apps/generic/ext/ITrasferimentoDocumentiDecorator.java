/*
 * Underscore-prefixed counterpart of ITrasferimentoDocumenti that also extends IDecorator, so
 * implementers accept a target through decorate.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.XMLDocumento;

import org.dom4j.DocumentException;

public interface ITrasferimentoDocumentiDecorator 
extends IDecorator
{
	public XMLDocumento _buildDocument(String s_xmlData) throws DocumentException;	
	public String  _saveDocument(Connessione connessione, int physdoc, XMLDocumento theDocument, String iu, String theLock) throws Exception;
}
