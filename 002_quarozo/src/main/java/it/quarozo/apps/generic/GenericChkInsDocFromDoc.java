/*
 * Contract for checking, building and updating an XMLDocumento produced from another document,
 * given its recipients.
 */
package it.quarozo.apps.generic;

import java.util.Vector;

public interface GenericChkInsDocFromDoc {
	public boolean canCreateXML(Request rq,XMLDocumento doc,String codice_app);
	public XMLDocumento buildXML(Request rq,XMLDocumento doc,Vector vDestinatari);
	public int modifyExistentDoc(Request rq,XMLDocumento newDoc,Vector vDestinatari);
}
