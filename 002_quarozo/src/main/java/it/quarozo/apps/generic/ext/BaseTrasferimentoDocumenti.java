/*
 * Forwards building an XMLDocumento from an XML string, and saving it through a Connessione, to
 * the decorated object cast to ITrasferimentoDocumentiDecorator.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.apps.code.PersonalRights;
import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.Repertori;
import it.quarozo.apps.generic.XMLDocumento;

import org.dom4j.DocumentException;

public class BaseTrasferimentoDocumenti 
extends Decorator 
implements ITrasferimentoDocumentiDecorator
{

	/**
	 * The body is empty even though it declares throws Exception: none of these settings is
	 * stored, and decorated remains null until decorate is called.
	 */
	public BaseTrasferimentoDocumenti(
			Connessione connessione,
			String cod_sede,
			String codUff,
			String codPersona,
			String doceditUOR,
			String operatore,
			String specificAppCode,
			String specificDbCode,
			String groups,
			String personalRightsEnc,
			PersonalRights personalRights,
			Repertori repManager,
			String checkRPAM,
			String httpWebServerHost,
			String httpWebServerHost1,
			String currentURL,
			String wfActive,
			String transformJava,
			String packageName,
			String appName,
			xData extras,
			String mansioni,
			String multiSocieta
	) throws Exception 
	{
	}
	
	public XMLDocumento _buildDocument(String s_xmlData) throws DocumentException 
	{
		return ((ITrasferimentoDocumentiDecorator)decorated)._buildDocument(s_xmlData);
	}

	/**
	 * physdoc, iu and theLock reach the target untouched; the returned string is whatever the
	 * target produces.
	 */
	public String _saveDocument(
			Connessione connessione, 
			int physdoc, 
			XMLDocumento theDocument, 
			String iu,
			String theLock
	) throws Exception 
	{
		return ((ITrasferimentoDocumentiDecorator)decorated)._saveDocument(connessione, physdoc, theDocument, iu, theLock);
	}
	
}
