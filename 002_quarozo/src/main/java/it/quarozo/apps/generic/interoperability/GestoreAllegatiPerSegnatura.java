package it.quarozo.apps.generic.interoperability;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.XMLDocumento;

/**
 * Implementations decide where segnatura attachments are read from and how undeclared attachments
 * are stored into the document.
 */
public interface GestoreAllegatiPerSegnatura {
	
	/**
	 * Recupera un allegato da una struttura qualsivoglia
	 * 
	 * @param path	Path completo in struttura dell'allegato
	 * @param encoding	Encoding per il dom4j in caso di lanci di eccezioni
	 * @return	Contenuto dell'allegato in binario
	 * @throws Exception
	 */
	public byte[] recuperaAllegato(String path, String encoding) throws Exception;
	
	/**
	 * Aggiunge gli allegati non dichiarati nella segnatura alla sezione annessi del documento
	 * 
	 * @param xmlDoc	Documento xml
	 * @param connessione Connessione da utilizzare per le query e l'inserimento degli allegati in struttura
	 * @throws Exception
	 */
	public void aggiungiAllegatiNonDichiarati( XMLDocumento xmlDoc, Connessione connessione ) throws Exception;
}
