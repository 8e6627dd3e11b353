/*
 * Contract for building an XMLDocumento from an XML string and saving one through a Connessione,
 * which returns a String.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.XMLDocumento;

import org.dom4j.DocumentException;

public interface IAssegnaTuttiFascicolo 
{
	public XMLDocumento _buildDocument(String s_xmlData) throws DocumentException;
	public String  _saveDocument(Connessione connessione, int physdoc, XMLDocumento theDocument, String iu, String theLock) throws Exception;
}
