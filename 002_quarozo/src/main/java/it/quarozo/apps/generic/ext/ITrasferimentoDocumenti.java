/*
 * Contract for building an XMLDocumento from an XML string and saving it through a Connessione
 * with a lock value.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.XMLDocumento;

import org.dom4j.DocumentException;

public interface ITrasferimentoDocumenti 
{
	public XMLDocumento buildDocument(String s_xmlData) throws DocumentException;
	
	public String  saveDocument(Connessione connessione, int physdoc, XMLDocumento theDocument, String iu, String theLock) throws Exception;
}
