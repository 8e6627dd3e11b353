/*
 * Forwards document building and saving to the decorated object, which must also implement
 * IAssegnaTuttiFascicoloDecorator. The constructor takes a long list of connection, user, rights
 * and host settings but keeps none of them, so the forwarding target comes only from a later
 * decorate call.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.apps.code.PersonalRights;
import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.Repertori;
import it.quarozo.apps.generic.XMLDocumento;

import java.util.Vector;

import org.dom4j.DocumentException;

public class BaseAssegnaTuttiFascicolo 
extends Decorator 
implements IAssegnaTuttiFascicoloDecorator
{

	/**
	 * Every argument is ignored and decorated stays null here, so calling either method before
	 * decorate ends in a NullPointerException.
	 */
	public BaseAssegnaTuttiFascicolo(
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
			String specificAppName,
			Vector fascicoliSpeciali,
			String httpWebServerHost,
			String httpWebServerHost1,
			String currentURL,
			String wfActive,
			String transformJava,
			String packageName,
			String mantieniRPADocInFasc,
			String diritto,
			xData extras,
			String mansioni,
			String multiSocieta)
	{
	}
	
	public XMLDocumento _buildDocument(String s_xmlData) throws DocumentException 
	{
		// The cast throws ClassCastException if the decorated object does not implement
		// IAssegnaTuttiFascicoloDecorator.
		return ((IAssegnaTuttiFascicoloDecorator)decorated)._buildDocument(s_xmlData);
	}

	public String _saveDocument(Connessione connessione, int physdoc, XMLDocumento theDocument, String iu, String theLock) throws Exception 
	{
		return ((IAssegnaTuttiFascicoloDecorator)decorated)._saveDocument(connessione, physdoc, theDocument, iu, theLock);
	}
	
}
