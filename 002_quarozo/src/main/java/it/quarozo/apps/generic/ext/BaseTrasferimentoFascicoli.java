/*
 * Forwards building an XMLDocumento from an XML string, and saving it through a Connessione, to
 * the decorated object cast to ITrasferimentoFascicoliDecorator.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.apps.code.PersonalRights;
import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.XMLDocumento;

import org.dom4j.DocumentException;

public class BaseTrasferimentoFascicoli 
extends Decorator 
implements ITrasferimentoFascicoliDecorator
{

	/**
	 * All arguments are discarded, so the object can do nothing until decorate supplies a target.
	 */
	public BaseTrasferimentoFascicoli(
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
			String packageName,
			String appName,
			String mantieniRPADocInFasc,
			String checkNomi,
			String ClassifFormat,
			xData extras,
			String mansioni
	) throws Exception 
	{
	}
		
	/**
	 * A DocumentException from the target propagates unchanged.
	 */
	public XMLDocumento _buildDocument(String s_xmlData) throws DocumentException 
	{
		return ((ITrasferimentoFascicoliDecorator)decorated)._buildDocument(s_xmlData);
	}

	public String _saveDocument(
			Connessione connessione, 
			int physdoc, 
			XMLDocumento theDocument, 
			String iu,
			String theLock
	) throws Exception 
	{
		return ((ITrasferimentoFascicoliDecorator)decorated)._saveDocument(connessione, physdoc, theDocument, iu, theLock);
	}
	
}
