/*
 * Forwards XML document building and saving to the decorated object cast to
 * ITrasferimentoMassivoDecorator.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.XMLDocumento;

import org.dom4j.DocumentException;

public class BaseTrasferimentoMassivo 
extends Decorator 
implements ITrasferimentoMassivoDecorator
{

	/**
	 * The connection, operator values and extra data are not kept; only decorate gives this object
	 * a target.
	 */
	public BaseTrasferimentoMassivo(
			Connessione connessione,
			String operatore,
			String codOperatore,
			String codSedeOperatore,
			xData extra
	)
	{
	}
	
	public XMLDocumento _buildDocument(String s_xmlData) throws DocumentException 
	{
		return ((ITrasferimentoMassivoDecorator)decorated)._buildDocument(s_xmlData);
	}

	public String _saveDocument(
			Connessione connessione, 
			int physdoc, 
			XMLDocumento theDocument, 
			String iu,
			String theLock
	) throws Exception 
	{
		return ((ITrasferimentoMassivoDecorator)decorated)._saveDocument(connessione, physdoc, theDocument, iu, theLock);
	}
	
}
