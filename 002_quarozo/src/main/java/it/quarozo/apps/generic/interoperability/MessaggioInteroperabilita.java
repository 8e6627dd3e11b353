/*
 * Wraps one parsed interoperability XML message and offers XPath helpers over it. getInstance
 * decodes the raw bytes, rewrites some percent-escapes, parses with external entities and external
 * DTD loading turned off, and returns a Segnatura when the root is Segnatura, otherwise this base
 * type. The root element's name decides which XPath prefix the identifier and address accessors
 * use. aggiornaDocumentoOriginale finds the matching reference inside a stored document and
 * records this message there as a new interoperabilita attachment, unless one with the same info
 * already exists.
 */
package it.quarozo.apps.generic.interoperability;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.apps.generic.XmlReplacer;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class MessaggioInteroperabilita {
	/**
	 * Attachment file names; Segnatura.xml is also matched as the title of a reference's
	 * interoperabilita child in aggiornaDocumentoOriginale.
	 */
	public static final String SegnaturaFileName = "Segnatura.xml";
	public static final String AggiornamentoConfermaFileName = "AggiornamentoConferma.xml";
	public static final String NotificaEccezioneFileName = "NotificaEccezione.xml";
	public static final String ConfermaRicezioneFileName = "Conferma.xml";
	public static final String AnnullamentoProtocollazioneFileName = "Annullamento.xml";
	
	public static final String SEGNATURA_MAP_NOME_STRUTTURA = "*NOME_STRUTTURA*";
	public static final String SEGNATURA_MAP_NOME_PERSONA = "*NOME_PERSONA*";
	public static final String SEGNATURA_MAP_COD_UFF = "*COD_UFF*";
	public static final String SEGNATURA_MAP_COD_PERSONA = "*COD_PERSONA*";
	public static final String SEGNATURA_MAP_OPER = "*OPER*";
	public static final String SEGNATURA_MAP_UFF_OPER = "*UFF_OPER*";
	public static final String SEGNATURA_MAP_OPERATORE = "*OPERATORE*";
	public static final String SEGNATURA_MAP_COD_AMM_AOO = "*COD_AMM_AOO*";
	/**
	 * Status strings returned by aggiornaDocumentoOriginale, which returns null when it adds a
	 * notification.
	 */
	public static final String DOC_ORIG_MSG_PRESENTE = "msg already inserted";
	public static final String DOC_ORIG_MITT_NON_TROVATO = "sender not found";
	
	protected static Log log = LogFactory.getLogger( MessaggioInteroperabilita.class );
	
	protected Document messaggioXML;
	/**
	 * Charset used by getBytes, taken from the XML declaration, or UTF-8 when there is none.
	 */
	protected String messaggioEncoding;
	
	/**
	 * The encoding must be a charset name the JVM knows, or UnsupportedEncodingException is thrown
	 * before any parsing.
	 */
	public static MessaggioInteroperabilita getInstance( byte[] messaggio, String encoding )
		throws UnsupportedEncodingException, DocumentException {
		
		log.debug( "MessaggioInteroperabilita.getInstance(byte[], String): encoding: " + encoding );
		
		String messaggioStr = new String( messaggio, encoding );
		// %26 is turned into the entity &amp; before the general unescape below, so the ampersand
		// ends up as an XML entity.
		messaggioStr = XmlReplacer.replaceString(messaggioStr, "%26", "&amp;");
		// Encoded NUL sequences are dropped entirely.
		messaggioStr = XmlReplacer.replaceString( messaggioStr, "%00", "" );
		messaggioStr = GenericUtils.unescapeURLEncodedString( messaggioStr );
		log.debug( "MessaggioInteroperabilita.getInstance(byte[], String): parsing:\r\n\n" + messaggioStr + "\n" );
		
		Document domMessaggio = parseMessaggio( messaggioStr );

		// The root element's name alone chooses the returned type.
		if ( domMessaggio.getRootElement().getName().equals( "Segnatura" ) ) {
			log.debug( "MessaggioInteroperabilita.getInstance(byte[], String): creating instance of 'it.quarozo.apps.generic.interoperability.Segnatura'" );
			return new Segnatura( domMessaggio );
		} else {
			log.debug( "MessaggioInteroperabilita.getInstance(byte[], String): creating instance of 'it.quarozo.apps.generic.interoperability.MessaggioInteroperabilita'" );	
			return new MessaggioInteroperabilita( domMessaggio );
		}
	}
	
	/**
	 * Disables external general entities, external parameter entities and external DTD loading
	 * before reading; a reader that rejects one of these features surfaces as DocumentException.
	 */
	private static Document parseMessaggio( String text ) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			reader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			reader.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		} catch ( SAXException e ) {
			throw new DocumentException( e.getMessage(), e );
		}
		Document result = reader.read( new StringReader( text ) );
		// When the parsed document reports no encoding, it is read from the declaration. Example:
		// <?xml version="1.0" encoding="ISO-8859-1"?> yields ISO-8859-1; text without an encoding
		// attribute leaves it null.
		if ( result.getXMLEncoding() == null ) {
			Matcher m = Pattern.compile( "^\\s*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([^\"']+)[\"']" ).matcher( text );
			if ( m.find() )
				result.setXMLEncoding( m.group( 1 ) );
		}
		return result;
	}
	
	/**
	 * Protected: instances come from getInstance or from subclasses.
	 */
	protected MessaggioInteroperabilita( Document messaggio ) {
		messaggioXML = messaggio;
		messaggioEncoding = messaggio.getXMLEncoding();
		if ( messaggioEncoding == null )
			messaggioEncoding = "UTF-8";
		
		log.debug( "MessaggioInteroperabilita(): instance created" );
	}
	
	public byte[] getBytes() throws UnsupportedEncodingException {
		// Serializes the current tree, so changes made to it are included, and encodes the result
		// with messaggioEncoding.
		return messaggioXML.asXML().getBytes( messaggioEncoding );
	}
	
	public String getEncoding() {
		return messaggioEncoding;
	}
	
	public Document toDom4jDocument() {
		return messaggioXML;
	}
	
	/**
	 * Paths are evaluated against the whole message document.
	 */
	public Node selectSingleNode( String xpath ) {
		return messaggioXML.selectSingleNode( xpath );
	}
	
	public List selectNodes( String xpath ) {
		return messaggioXML.selectNodes( xpath );
	}
	
	/**
	 * Text is trimmed; defVal is returned only when nothing matches, so a present but empty node
	 * gives an empty string.
	 */
	public String getNodeText( String xpath, String defVal ) {
		Node n = messaggioXML.selectSingleNode( xpath );
		if ( n != null )
			return n.getText().trim();
		else
			return defVal;
	}
	
	/**
	 * A null separator counts as empty. A separator follows each non-empty text that is not at the
	 * last node position. Example: texts "a", "", "b" with "," give "a,b".
	 */
	public String concatNodesText( String xpath, String separator ) {
		if ( separator == null )
			separator = "";
		
		StringBuffer sb = new StringBuffer();
		List nodes = messaggioXML.selectNodes( xpath );
		for ( int j=0; j < nodes.size(); j++ ) {
			Node node = (Node)nodes.get( j );
			String txt = node.getText().trim();
			if ( txt.length() > 0 ) {
				sb.append( txt );
				if ( j < nodes.size()-1 )
					sb.append( separator );
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Joins the trimmed text of each xpath, putting the separator only between non-empty values;
	 * missing nodes count as empty. Example: values "A", "", "B" with "-" give "A-B".
	 */
	public String concatXpaths( String[] xpaths, String separator ) {
		if ( separator == null )
			separator = "";
		
		String result = "";
		for( int j=0; j < xpaths.length; j++ ) {
			String xpathVal = this.getNodeText( xpaths[j], "" );
			
			result += (result.length() > 0 && xpathVal.length() > 0) ? separator : "";
			result += xpathVal;
		}
		
		return result;
	}
	
	/**
	 * This base type reports no draft-creation error and always returns null.
	 */
	public String getErroreCreaBozzaInArrivo() {
		return null;
	}
	
	/**
	 * The root-name checks are exact and case-sensitive, so a message matches at most one of them.
	 */
	public boolean isSegnatura() {
		return messaggioXML.getRootElement().getName().equals( "Segnatura" );
	}
	
	public boolean isAnnullamentoProtocollazione() {
		return messaggioXML.getRootElement().getName().equals( "AnnullamentoProtocollazione" );
	}
	
	public boolean isConfermaRicezione() {
		return messaggioXML.getRootElement().getName().equals( "ConfermaRicezione" );
	}
	
	public boolean isAggiornamentoConferma() {
		return messaggioXML.getRootElement().getName().equals( "AggiornamentoConferma" );
	}
	
	public boolean isNotificaEccezione() {
		return messaggioXML.getRootElement().getName().equals( "NotificaEccezione" );
	}
	
	/**
	 * Prefix for the Identificatore, Origine and Destinazione paths: "//" for
	 * AnnullamentoProtocollazione, "//Intestazione/" for Segnatura, "//MessaggioRicevuto/" for any
	 * other root.
	 */
	private String getRoot4XPath() {
		String rootElement;
		if ( this.isAnnullamentoProtocollazione() ) {
			rootElement = "//";
		} else if ( this.isSegnatura() ) {
			rootElement = "//Intestazione/";
		} else {
			rootElement = "//MessaggioRicevuto/";
		}
		
		return rootElement;
	}
	
	/**
	 * Example: on a ConfermaRicezione the path is
	 * //MessaggioRicevuto/Identificatore/CodiceAmministrazione; the result is an empty string when
	 * the node is absent.
	 */
	public String codiceAmministrazione() {
		return getNodeText( getRoot4XPath()+"Identificatore/CodiceAmministrazione", "" );
	}
	
	public String codiceAOO() {
		return getNodeText( getRoot4XPath()+"Identificatore/CodiceAOO", "" );
	}
	
	public String numeroRegistrazione() {
		return getNodeText( getRoot4XPath()+"Identificatore/NumeroRegistrazione", "" );
	}
	
	public String dataRegistrazione() {
		return getNodeText( getRoot4XPath()+"Identificatore/DataRegistrazione", "" );
	}

	
	public String indirizzoTelematicoOrigine() {
		return getNodeText( getRoot4XPath()+"Origine/IndirizzoTelematico", "" );
	}
	
	public String indirizzoTelematicoDestinazione() {
		return getNodeText( getRoot4XPath()+"Destinazione/IndirizzoTelematico", "" );
	}

	/**
	 * Questo metodo viene utilizzato unicamente per la segnatura XML.
	 * 
	 * @throws NullPointerException
	 * @throws Exception
	 */
	public XMLDocumento creaBozzaInArrivo( Connessione connessione, String docRoot, GestoreAllegatiPerSegnatura allegati,
			Hashtable<String, String> params ) throws NullPointerException, Exception {
		// This base type always logs and throws, whatever the arguments.
		log.info( "MessaggioInteroperabilita.creaBozzaInArrivo(): invalid call for this message type!" );
		throw new Exception( "Invalid call for this message type!" );
	}
	
	/**
	 * Aggiunge al documento in struttura <code>originale</code> la notifica di avvenuta 
	 * ricezione (conferma, annullamento, notifica eccezione).
	 * Se mittente e' valorizzato uguale a <code>wsi-rif_pos-</code> aggiunge la notifica al 
	 * posizionamento indicato nel destNumber, se e' valorizzato uguale a <code>wsi-destint_pos-</code>
	 * aggiunge la notifica alla trasmissione interna indicata nel destNumber, altrimenti aggiunge la 
	 * notifica al riferimento esterno individuato da mittente.<br><br>
	 * 
	 * @param originale	Documento della struttura al quale aggiungere la notifica
	 * @param connessione
	 * @param mittente	Indica rif. externo, trasmissione interna oppure un posizionamento
	 * 						(ex, in, ctx)
	 * @param interopInfo	Tipo di messaggio inserito nella notifica (conferma, annullamento, aggiornamento conferma, 
	 * 						notifica eccezione); si utilizza per identificare univocamente la notifica
	 * @param attachTitle	Titolo dell'allegato nella notifica
	 * @param attachContent	Byte[] contenente la notifica da archiviare nel documento di struttura
	 * @return null				Documento aggiornato
	 * 		   DOC_ORIG_MSG_PRESENTE	Notifica gia' presente nel documento, nulla e' da fare.
	 * 		   DOC_ORIG_MITT_NON_TROVATO	Errore, il mittente del messaggio non e' stato riconosciuto
	 * 									nel documento della struttura
	 * @throws Exception
	 */
	public String aggiornaDocumentoOriginale(Document originale, Connessione connessione, String mittente,
			String interopInfo, String attachTitle, byte[] attachContent ) throws Exception {
		log.info( "MessaggioInteroperabilita.aggiornaDocumentoOriginale(): updating original document" );
		log.debug( "MessaggioInteroperabilita.aggiornaDocumentoOriginale(): using connection: " + connessione );
		log.debug( "MessaggioInteroperabilita.aggiornaDocumentoOriginale(): mittente: " + mittente );
		log.debug( "MessaggioInteroperabilita.aggiornaDocumentoOriginale(): interopInfo: " + interopInfo );
		log.debug( "MessaggioInteroperabilita.aggiornaDocumentoOriginale(): attachTitle: " + attachTitle );
		log.debug( "MessaggioInteroperabilita.aggiornaDocumentoOriginale(): attachment's size: "
				+ ( attachContent != null ? attachContent.length : 0 ) );
		log.debug( "MessaggioInteroperabilita.aggiornaDocumentoOriginale(): original document is:\r\n\n" + 
				originale.asXML() + "\n" );
		
		
		Element el = null;
		// References are searched among rif_esterni/rif unless the sender names an internal
		// destination.
		String baseXpath = "//rif_esterni/rif";
		
		// Positional senders select the reference by index; any other sender is matched on the
		// certified email address.
		if ( mittente.startsWith( "wsi-rif_pos-" ) || mittente.startsWith( "wsi-destint_pos-" ) ) {
			// start skips the prefix, which is 12 characters for "wsi-rif_pos-" and 16 for
			// "wsi-destint_pos-"; the index runs to the first space or to the end. Example:
			// "wsi-rif_pos-2 x" yields "2", giving
			// //rif_esterni/rif[2][interoperabilita/@title='Segnatura.xml'].
			int start = mittente.startsWith( "wsi-rif_pos-" ) ? 12 : 16;
			int end = mittente.indexOf( " " );
			if ( mittente.startsWith( "wsi-destint_pos-" ) )
				baseXpath = "//extra/interop_webservice/dest_int";
			
			if ( end == -1 )
				end = mittente.length();
			
			// Both forms also require an interoperabilita child whose title is Segnatura.xml.
			el = (Element)originale.selectSingleNode( baseXpath + "[" + mittente.substring( start, end )
					+ "]" 
					+ "[interoperabilita/@title='" + MessaggioInteroperabilita.SegnaturaFileName + "']" );
		} else {
			el = (Element)originale.selectSingleNode( baseXpath + "[interoperabilita/@title='" + MessaggioInteroperabilita.SegnaturaFileName
					+ "']"
					+ "[email_certificata/@addr=\"" + mittente + "\"]"
					);
		}
		
		// Fallback: when nothing matched and baseXpath selects exactly one node, that node is used
		// whatever its title or address; with zero or several nodes the sender counts as not
		// found.
		if( el == null ) {
			List l = originale.selectNodes( baseXpath );
			if( l.size() == 1 ) {
				el = (Element)l.get( 0 );
			}
		}
		
		if ( el != null ) {
			log.debug( "MessaggioInteroperabilita.aggiornaDocumentoOriginale(): sender \"" + mittente + "\" found" );
			
			// Notifications are deduplicated by their info value, so each reference holds at most
			// one notification of each type.
			List notifiche = el.selectNodes( "./interoperabilita[@info='"+interopInfo+"']" );
			// The stored attachment is attachContent, or this message's own serialized bytes when
			// that is null; the name the broker returns is recorded on the new element.
			if ( notifiche.size() == 0 ) {
				// archiviazione notifica di avvenuta ricezione
				String name = connessione.getBroker().addAttach(connessione.getConnection(), connessione.getDb(), 
							attachContent != null ? attachContent : this.getBytes(),
							attachTitle
				);
				
				// Only originale in memory is changed here; this method does not write it back to
				// the database.
				Element el1 = DocumentHelper.createElement( "interoperabilita" );
				el1.addAttribute( "name", name );
				el1.addAttribute( "title", attachTitle );
				// Date and time are stored as yyyyMMdd and HH:mm:ss strings in the JVM's default
				// time zone.
				el1.addAttribute( "data", new SimpleDateFormat( "yyyyMMdd" ).format( new Date() ) );
				el1.addAttribute( "ora", new SimpleDateFormat( "HH:mm:ss" ).format( new Date() ) );
				el1.addAttribute( "info", interopInfo );
				
				el.add( el1 );
			} else {
				String nome;
				String cod;
				String rifType;
				
				// Used only for the log: internal destinations keep name and code in attributes,
				// external references in a nome child, with "unknown" when that child is missing.
				if( el.getName().equals( "dest_int" ) ) {
					nome = el.attributeValue( "nome_persona", "" );
					cod = el.attributeValue( "cod_persona", "" );
					rifType = "int. dest.";
				} else {
					Element nomeEl = el.element( "nome" );
					nome = nomeEl != null ? nomeEl.getText() : "unknown";
					cod = nomeEl != null ? nomeEl.attributeValue( "cod" ) : "unknown";
					rifType = "rif.";
				}
				
				log.info( "MessaggioInteroperabilita.aggiornaDocumentoOriginale(): "+rifType+" \"" 
						+ nome + "\" (" 
						+ cod + "): msg of type '"
						+ interopInfo + "' already inserted" 
				);
				
				return MessaggioInteroperabilita.DOC_ORIG_MSG_PRESENTE;
			}
		} else {
			log.error( "MessaggioInteroperabilita.aggiornaDocumentoOriginale(): update failed - sender \"" + mittente + "\" not found!" );
			
			return MessaggioInteroperabilita.DOC_ORIG_MITT_NON_TROVATO;
		}
		
		// null signals that a new notification was added.
		return null;
	}
	
	public String asXML() {
		return messaggioXML.asXML();
	}
	
	/**
	 * An existing node has its text replaced; otherwise the path and content go to
	 * XMLDocumento.insertXPath on a wrapper built from messaggioXML. A node that is found must be
	 * an element, because it is cast to Element.
	 */
	public void setNodeContent( String xPath, String content ) throws Exception {
		Element nomeDestEl = (Element)messaggioXML.selectSingleNode( xPath );
		if ( nomeDestEl == null ) {
			XMLDocumento tmpDoc = new XMLDocumento( messaggioXML, false );
			tmpDoc.insertXPath( xPath, content );
		} else {
			nomeDestEl.setText( content );
		}
	}
}
