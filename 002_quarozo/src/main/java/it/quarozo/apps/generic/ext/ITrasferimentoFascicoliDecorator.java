/*
 * Mirrors the build and save pair of ITrasferimentoFascicoli under underscore-prefixed names,
 * added on top of IDecorator; parameters and checked exceptions match one for one.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.XMLDocumento;

import org.dom4j.DocumentException;

public interface ITrasferimentoFascicoliDecorator extends IDecorator {
	public XMLDocumento _buildDocument(String strDoc) throws DocumentException;
	public String _saveDocument(Connessione c, int db_oldver,
			XMLDocumento newdoc, String errMsg, String importBookname
		) throws Exception;
}
