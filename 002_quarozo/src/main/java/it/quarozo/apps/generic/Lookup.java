/*
 * Finds documents in a structure database and reads people and offices from them. simpleLookup
 * tries an exact match on one or more aliases, then widens to two prefix searches, building each
 * query with getQueryPhrase. extractInternalPeople builds a people query from office, role, rank,
 * name and group filters, always restricted to a sede code. The extractUOR methods read an office
 * and walk its parent links. fullfillPeople flattens a people selection into "%%%"-separated
 * lists. findOut holds the latest selection and finalQueryString collects query clauses between
 * calls, so both are shared state across methods.
 */
package it.quarozo.apps.generic;

import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.broker.ServerConnection;
import it.quarozo.db.Db;
import it.quarozo.db.QueryResult;
import it.quarozo.db.Title;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

public class Lookup
{
	/**
	 * Used for debug traces of the queries and to log each exception before it is wrapped in an
	 * SQLException.
	 */
	private static Log log = LogFactory.getLogger(Lookup.class);

	/**
	 * Every search and metadata call goes through this connection; it is either built by the first
	 * constructor or supplied by the caller.
	 */
	private Connessione connessione ;
	/**
	 * These three are passed unchanged as the last three arguments of every Search call; the
	 * constructors without them leave "", 0 and 0.
	 */
	private String extrawayQOrd = "" ;
	private int extrawayQOpt = 0 ;
	private int extrawayQAdj = 0 ;
	/**
	 * extractInternalPeople builds this clause by clause with +=, so it must be empty when a call
	 * starts; it is reset after the search and in the error path.
	 */
	private String finalQueryString = "" ;
	/**
	 * Replaced by each extract method with a new Selezione; getSelezione hands out whatever the
	 * latest call left here.
	 */
	private Selezione findOut ;
	/**
	 * aDb is the database that connect() switches to: the constructor argument, or getDbStruttur()
	 * of a supplied connection.
	 */
	private String aHost, aDb ;
	private int aPort ;

	/**
	 * Aliases used in "[alias]=" query terms; the struint_ ones and the cod_padre path target
	 * office documents, and the persint_ ones target people.
	 */
	private static final String alias4cgnm = "persint_nomcogn" ;
	private static final String alias4nomeuff = "struint_nome" ;
	private static final String alias4SIcoduff = "struint_coduff" ;
	private static final String alias4SIcodammaoo = "struint_codammaoo" ;
	private static final String alias4codpadre = "xml,/struttura_interna/@cod_padre" ;

	private static final String alias4PIcoduff = "persint_coduff" ;
	private static final String alias4PIcodammaoo = "persint_codammaoo" ;
	private static final String alias4qualifica = "persint_qualifica" ;
	private static final String alias4mansione = "persint_mansione" ;
	private static final String alias4nomegruppo = "XML,/gruppo/nome" ;
	private static final String alias4PIcodruppo = "persint_gruppoappartenenzacod" ;

	/**
	 * True only after the first constructor. It decides whether the finally blocks disconnect the
	 * connection or call restoreConnect on it.
	 */
	private boolean connessioneCreated = false ;

	// Constructors
	public Lookup( String _aHost, int _aPort, String _aDb )
	{
		aHost = _aHost ;
		aPort = _aPort ;
		aDb = _aDb ;
		// This instance owns the connection it builds here, so the extract methods disconnect it
		// when they finish.
		connessione = new Connessione( aHost, aPort, aDb ) ;
		connessioneCreated = true ;
	}
	
	/**
	 * With a borrowed connection, connessioneCreated stays false, so methods restore it rather
	 * than close it.
	 */
	public Lookup( Connessione connessione ) {
		this.connessione = connessione ;
		aDb = connessione.getDbStruttur() ;
	}

    /**
     * Same as the two-argument form, but it also stores the search parameters used by every Search
     * call.
     */
    public Lookup( Connessione connessione, String _extrawayQOrd, int _extrawayQOpt, int _extrawayQAdj ) {
		this.connessione = connessione ;
		this.extrawayQOrd = _extrawayQOrd ;
		this.extrawayQOpt = _extrawayQOpt ;
		this.extrawayQAdj = _extrawayQAdj ;
		aDb = connessione.getDbStruttur() ;
    }

	public QueryResult simpleLookup( String alias, String fieldVal, String extraQuery ) throws IOException, SQLException {
		// Uses the same aliases for the prefix phases as for the exact phase.
		return this.simpleLookup( alias, fieldVal, extraQuery, alias ) ;
	}

	public QueryResult simpleLookup( String alias, String fieldVal, String extraQuery, String alias1 ) throws IOException, SQLException {
		// Skips the extra raw-value term that long keys would otherwise get.
		return simpleLookup( alias, fieldVal, extraQuery, alias1, false ) ;
	}

	/**
	 * Returns the result of the last search it ran. An empty value lists documents by UdType.
	 * Otherwise phase 1 looks for the exact value on alias, phase 2a looks for a quoted prefix on
	 * alias1, and phase 2b looks for an unquoted prefix. Each later phase runs only when the
	 * shared Selezione still counts zero.
	 */
	public QueryResult simpleLookup( String alias, String fieldVal, String extraQuery, String alias1, boolean checkKeyLenght ) throws IOException, SQLException {
		
		// "_PHYSDOC=<n>" selects the physical document n directly
		if ( fieldVal.startsWith( "_PHYSDOC=" ) ) {

			// substring(9) skips the nine characters of "_PHYSDOC="; for example "_PHYSDOC=42"
			// gives 42. Text that is not a number throws NumberFormatException out of the method.
			int pd = Integer.parseInt( fieldVal.substring( 9 ) ) ;
			QueryResult qr = new QueryResult() ;
			Vector v = new Vector() ;
			v.add( new Integer( pd ) ) ;

			// The result is filled straight from the document number, with no query and without
			// the search parameters.
			connessione.getBroker().addToQueryResult( connessione.getConnection(), connessione.getDb(), qr, v ) ;
			return qr ;
		}

		// A value of only blanks is treated as empty, so it takes the UdType branch and does not
		// search for spaces.
		if ( fieldVal.trim().length() == 0 )
			fieldVal = "" ;

		if ( fieldVal.length() == 0 ) {

			// The "_UDTYPE_" marker makes getQueryPhrase build an OR list of the aliases' table
			// names against the UdType field.
			String query = getQueryPhrase( alias, "_UDTYPE_", extraQuery ) ;

			Selezione selezione = new Selezione( connessione, true ) ;
			selezione.Search( query, null, extrawayQOrd, extrawayQOpt, extrawayQAdj ) ;
			return selezione.getQueryResult() ;
		}

		// The value is wrapped as quote, space, value, quote after the "_FIRST_" marker; for
		// example "Rossi" becomes _FIRST_" Rossi". getQueryPhrase removes the marker and decides
		// for each alias whether to keep the leading quote and space.
		String reqFieldVal = "_FIRST_\" " + XmlReplacer.normalizeSpacesAndQuotesForQuery( fieldVal ) + "\"" ;
		// For values longer than 123 characters, the raw value is ANDed inside each alias term
		// after the quoted one.
		if ( checkKeyLenght && fieldVal.length() > 123 )
			reqFieldVal += " AND " + fieldVal ;

		String query = getQueryPhrase( alias, reqFieldVal, extraQuery ) ;

		Selezione selezione = new Selezione( connessione, true ) ;
		selezione.Search( query, null, extrawayQOrd, extrawayQOpt, extrawayQAdj ) ;

		// Phase 2a uses alias1 with the value and a trailing * inside quotes;
		// GenericUtils.nullStoplist then rewrites the query before the search.
		if ( selezione.getCount() == 0 ) { // Fase 2a
			query = getQueryPhrase( alias1, "\"" + XmlReplacer.normalizeSpacesAndQuotesForQuery( fieldVal ) + "*\"", extraQuery ) ;
			query = GenericUtils.nullStoplist( query ) ;
			selezione.Search( query, null, extrawayQOrd, extrawayQOpt, extrawayQAdj ) ;
		}

		// Phase 2b is the same prefix search without quotes around the value.
		if ( selezione.getCount() == 0 ) { // Fase 2b
			query = getQueryPhrase( alias1, XmlReplacer.normalizeSpacesAndQuotesForQuery( fieldVal ) + "*", extraQuery ) ;
			query = GenericUtils.nullStoplist( query ) ;
			selezione.Search( query, null, extrawayQOrd, extrawayQOpt, extrawayQAdj ) ;
		}

		return selezione.getQueryResult() ;
	}

	/**
	 * Splits _alias on commas and builds one term per alias, then joins _radice and extraQuery to
	 * them. Database metadata (alias2path, keyAttributes on "TABELLA") is read from the broker
	 * once, before the loop.
	 */
	private String getQueryPhrase( String _alias, String _radice, String extraQuery) throws IOException, SQLException {

		log.debug("Lookup.getQueryPhrase(): _alias: " + _alias);
		log.debug("Lookup.getQueryPhrase(): _radice: " + _radice);
		log.debug("Lookup.getQueryPhrase(): extraQuery: " + extraQuery);

		// Only the UdType mode starts with a field; its terms are bare names joined by " OR ".
		String query = _radice.startsWith( "_UDTYPE_" ) ? "[UD,/xw/@UdType]=" : "" ;

		String radice = _radice ;
		String pne = "" ;

		Vector aliasVect = Text.split( _alias, "," ) ;

		Db db = connessione.getBroker().getDb( connessione.getConnection(), connessione.getDb() ) ;
		ServerConnection sv = connessione.getBroker().getServerConnection( connessione.getConnection() ) ;

		for ( int i = 0; i < aliasVect.size(); i++ ) {

			String alias = (String)aliasVect.get( i ) ;

			if ( _radice.equals( "_UDTYPE_" ) ) {

				// The table name is the text between the first and second '/' of the alias path;
				// for example "x/abc/y" gives "abc". A path with no second '/' makes substring
				// throw StringIndexOutOfBoundsException.
				pne = db.alias2path( sv, "TABELLA", alias ) ;

				int index = pne.indexOf( "/" ) + 1 ;

				pne = pne.substring( index, pne.indexOf( "/", index ) ) ;
				query += pne + " OR " ;
			}
			else if ( _radice.startsWith( "_FIRST_" ) ) {
				// replaceFirst strips the marker only the first time; later aliases find no
				// marker, so every alias sees the same value.
				radice = radice.replaceFirst( "_FIRST_", "" ) ;

				int keyAttr = db.keyAttributes(sv, "TABELLA", alias);
				int ximDouble = (8 | 0x10);
				// 8 | 0x10 is 24. A keyAttr of 0x18 or 0x1C keeps the value as it is, while 0x08
				// alone goes to the else branch.
				int end_res = (keyAttr & ximDouble);

				// Keys with both attribute bits set take the value as it is;
				// the others drop the leading quote and space of the value.
				if (end_res == ximDouble)
					query += " OR ([" + alias + "]=" + radice + ")";
				else
					query += " OR ([" + alias + "]=\"" + radice.substring( 2 ) + ")";
			}
			else
				query += " OR ([" + alias + "]=" + radice + ")" ;
		}

		// UdType mode cuts the trailing " OR " with lastIndexOf; for example "[UD,/xw/@UdType]=a
		// OR b OR " gives "...=a OR b". The other modes start with " OR (", so substring(4) drops
		// that leading operator.
		if ( _radice.startsWith( "_UDTYPE_" ) )
			query = query.substring( 0, query.lastIndexOf( " OR " ) ) ;
		else
			query = query.substring( 4 ) ;

		if ( extraQuery.length() > 0 ) {

			// An extraQuery that starts with an operator is glued on as is; otherwise both sides
			// are parenthesized and ANDed, for example "(q) AND ([x]=1)".
			if ( extraQuery.startsWith( " AND" ) || extraQuery.startsWith( " OR" ) || extraQuery.startsWith( " ADJ" ) || extraQuery.startsWith( " NOT" ) )
				query += extraQuery ;
			else
				query = "(" + query + ") AND (" + extraQuery + ")" ;
		}

		return query ;
	}

    // The input array "result" receives:
    // Integer - the amount of matches
	// String - nomeUfficio
	// String - codUfficio
	// String - selId (only if the array has 4 elements)
	// A leading "!" on a filter negates it.
	public void extractInternalPeople( final String ufficio, final String mansione, final String qualifica, final String nominativo, final String codsede, Object[] result ) throws SQLException {
		// Runs the full search with no group filter.
		extractInternalPeople( ufficio, mansione, qualifica, nominativo, "", codsede, result ) ;
	}

	/**
	 * Order of steps: strip the negations, require codsede, resolve the office and group by name,
	 * add the filter clauses, restrict to the sede, then search. After the search it either
	 * collects office codes or filters by office, and last it fills result. Every exception,
	 * including the descriptive ones thrown inside, reaches the caller as an SQLException with no
	 * message.
	 */
	public void extractInternalPeople( String ufficio, String mansione, String qualifica, String nominativo, String gruppo, final String codsede, Object[] result ) throws SQLException {

		try {

			boolean negaUfficio = false , negaMansione = false , negaQualifica = false , negaNominativo = false , negaGruppo = false ;

			// Switches to the structure database before any search; the finally block restores a
			// borrowed connection.
			connessione.connect( aDb ) ;
			findOut = new Selezione( connessione ) ;

			String miniquery ;
			Titoli titoli ;

			String cod_uffToFind = "" ;
			String codResponsabileUfficio = null ;

			// A leading "!" sets the negation flag and is removed, so the emptiness checks use the
			// rest. "!" alone leaves an empty filter, which is then skipped.
			if ( ufficio.startsWith( "!" ) ) {
				negaUfficio = true ;
				ufficio = ufficio.substring( 1 ) ;
			}

			if ( mansione.startsWith( "!" ) ) {
				negaMansione = true ;
				mansione = mansione.substring( 1 ) ;
			}

			if ( qualifica.startsWith( "!" ) ) {
				negaQualifica = true ;
				qualifica = qualifica.substring( 1 ) ;
			}

			if ( nominativo.startsWith( "!" ) ) {
				negaNominativo = true ;
				nominativo = nominativo.substring( 1 ) ;
			}

			if ( gruppo.startsWith( "!" ) ) {
				negaGruppo = true ;
				gruppo = gruppo.substring( 1 ) ;
			}

			boolean isCodsede = ( codsede.length() > 0 ) ;
			boolean isUfficio = ( ufficio.length() > 0 ) ;
			boolean isMansione = ( mansione.length() > 0 ) ;
			boolean isQualifica = ( qualifica.length() > 0 ) ;
			boolean isNominativo = ( nominativo.length() > 0 ) ;
			boolean isGruppo = ( gruppo.length() > 0 ) ;

			// Thrown inside the try, so the caller receives it only as the bare SQLException from
			// the catch.
			if ( !isCodsede )
				throw new SQLException( "Codice sede non trovato!" ) ; // Il codice sede e' richiesto.

			if ( isUfficio ) {

				// The office is searched by name in the quote, space, value form, like phase 1 of
				// simpleLookup.
				miniquery = "[" + alias4nomeuff + "]=\" " + XmlReplacer.normalizeSpacesAndQuotesForQuery( ufficio ) + "\"" ;

				int nUffici = findOut.Search( miniquery, null, extrawayQOrd, extrawayQOpt, extrawayQAdj ) ;

				// Zero matches or several matches both abort the call.
				if ( nUffici != 1 )
					throw new SQLException( "Ufficio non univocamente individuato! Numero uffici trovati = " + nUffici ) ;

				titoli = new Titoli( findOut ) ;
				// The first title's text is parsed as XML; ufficio becomes the stored name, and
				// the office code and head matricola are taken from its attributes.
				Vector vt = titoli.getTitles( 0, 1, "" ) ;
				Title titolo = (Title)vt.elementAt( 0 ) ;

				XMLDocumento document = Titoli.buildXMLDoc( titolo.getTitle() ) ;
				ufficio = document.getElementText( "/struttura_interna/nome" ) ;
				cod_uffToFind = document.getAttributeValue( "/struttura_interna/@cod_uff" ) ;
				codResponsabileUfficio = document.getAttributeValue( "/struttura_interna/@cod_responsabile", "" ) ;
			}

			// Only the office given: look for its head
			if ( isUfficio && !isMansione && !isQualifica && !isNominativo && !isGruppo )
				this.finalQueryString = "([xml,/persona_interna/@matricola]=\"" + codResponsabileUfficio + "\")" ;

			// Office with nominativo "*": everybody in the office
			if ( isUfficio && isNominativo && nominativo.equals( "*" ) ) {

				// Each clause gets " AND " only if text is already there, so the first clause has
				// no operator. For example, qualifica "!Dirigente" with nominativo "Rossi" gives
				// NOT ([persint_qualifica]="Dirigente") AND ([persint_nomcogn]="Rossi").
				this.finalQueryString += ( this.finalQueryString.length() > 0 ?
						" AND " : "" ) + ( negaUfficio ? "NOT " : "" ) +
						"([" + alias4PIcoduff + "]=" + cod_uffToFind + ")" ;
			}

			if ( isQualifica ) {

				this.finalQueryString += ( this.finalQueryString.length() > 0 ?
						" AND " : "" ) + ( negaQualifica ? "NOT " : "" ) +
						"([" + alias4qualifica + "]=\"" + XmlReplacer.normalizeSpacesAndQuotesForQuery( qualifica ) + "\")" ;
			}

			// nominativo
			if ( isNominativo && !nominativo.equals( "*" ) ) {

				// "*" is left out here because the office clause above already means everyone in
				// the office.
				this.finalQueryString += ( this.finalQueryString.length() > 0 ?
						" AND " : "" ) + ( negaNominativo ? "NOT " : "" ) +
						"([" + alias4cgnm + "]=\"" + XmlReplacer.normalizeSpacesAndQuotesForQuery( nominativo ) + "\")" ;
			}

			if ( isMansione ) {

				this.finalQueryString += ( this.finalQueryString.length() > 0 ?
						" AND " : "" ) + ( negaMansione ? "NOT " : "" ) +
						"([" + alias4mansione + "]=\"" + XmlReplacer.normalizeSpacesAndQuotesForQuery( mansione ) + "\")" ;
			}

			if ( isGruppo ) {

				// The group must resolve to exactly one document; its /gruppo/@id, not its name,
				// is what people are matched on.
				miniquery = "[" + alias4nomegruppo + "]=\" " + XmlReplacer.normalizeSpacesAndQuotesForQuery( gruppo ) + "\"" ;

				int nGruppi = findOut.Search( miniquery, null, extrawayQOrd, extrawayQOpt, extrawayQAdj ) ;

				if ( nGruppi != 1 )
					throw new SQLException( "Gruppo non univocamente individuato! Numero gruppi trovati = " + nGruppi ) ;

				titoli = new Titoli( findOut ) ;
				Vector vt = titoli.getTitles( 0, 1, "" ) ;
				Title titolo = (Title)vt.elementAt( 0 ) ;

				XMLDocumento document = Titoli.buildXMLDoc( titolo.getTitle() ) ;
				gruppo = document.getAttributeValue( "/gruppo/@id" ) ;

				this.finalQueryString += ( this.finalQueryString.length() > 0 ?
						" AND " : "" ) + ( negaGruppo ? "NOT " : "" ) +
						"([" + alias4PIcodruppo + "]=\"" + gruppo + "\")" ;
			}

			// Every people query is ANDed with the sede code clause.
			this.finalQueryString = restringi2sede( this.finalQueryString, codsede ) ;

			log.debug( "Faccio la seguente ricerca: " + this.finalQueryString ) ;
			// findOut now holds the people selection, replacing the office and group lookups made
			// on it before.
			int howMany = findOut.Search( this.finalQueryString, null, extrawayQOrd, extrawayQOpt, extrawayQAdj ) ;

			// With no office given, the code list is built from each person's office as quoted
			// codes joined by " OR ", for example "A" OR "B", and duplicates are kept.
			if ( cod_uffToFind.length() == 0 ) {

				titoli = new Titoli( findOut ) ;
				Vector vt = titoli.getTitles( 0, howMany, "" ) ;

				for (int t = 0; t < howMany; t++)
                {
					Title titolo = (Title)vt.elementAt( t ) ;

					XMLDocumento document = Titoli.buildXMLDoc( titolo.getTitle() ) ;
					cod_uffToFind += ( cod_uffToFind.length() > 0 ? " OR \"" : "\"" ) + document.getAttributeValue( "/persona_interna/@cod_uff" ) + "\"" ;
				}
			}

			// Office and name given: keep only the office head and the people of the office
			if ( isUfficio && isNominativo && !nominativo.equals( "*" ) ) {

				titoli = new Titoli( findOut ) ;
				Vector vt = titoli.getTitles( 0, howMany, "" ) ;

				// Goes backwards so that removing index i does not shift entries not yet visited.
				for (int i = vt.size() - 1; i >= 0; i--) {

					Title titolo = (Title)vt.elementAt( i ) ;

					XMLDocumento document = Titoli.buildXMLDoc( titolo.getTitle() ) ;
					String cod_uff = document.getAttributeValue( "/persona_interna/@cod_uff" ) ;
					String matricola = document.getAttributeValue( "/persona_interna/@matricola" ) ;

					// A person stays in the selection if they are the office head or belong to the
					// resolved office.
					if ( !matricola.equals( codResponsabileUfficio ) && !cod_uff.equals( cod_uffToFind ) )
						findOut.removeDocFromSelezione( i ) ;
				}

				// Recounts after the removals, so result[0] matches the filtered selection.
				howMany = findOut.getCount() ;
			}

			// Cleared so the next call's += starts from an empty query.
			this.finalQueryString = "" ;

			result[0] = new Integer( howMany ) ;
			// A negated office is returned as empty name and code. Arrays shorter than three
			// elements throw, which the catch turns into an SQLException.
			result[1] = negaUfficio ? "" : ufficio ;
			result[2] = negaUfficio ? "" : cod_uffToFind ;

			if ( result.length == 4 )
				result[3] = findOut.getSelId() ;
		}
		catch ( Exception e ) {
			log.error( e.getMessage(), e );
			// An owned connection is closed only on this error path; a borrowed one is restored in
			// finally either way.
			this.finalQueryString = "" ;
			if ( connessioneCreated )
				connessione.disconnect() ;
			throw new SQLException() ;
		}
		finally
		{
			if ( !connessioneCreated )
				connessione.restoreConnect() ;
		}
	}

	/**
	 * Finds the office with code codUff in the sede and returns "name+cod_padre+cod_resp", for
	 * example "Uff+P1+M7". An empty codUff returns null. Errors keep their message when wrapped.
	 */
	public String extractUORinfo( String codUff, String codsede ) throws SQLException {

		String result = null ;
		String ufficio = "" ;
		String cod_padre = "" ;
		String cod_resp = "" ;

		try {

			connessione.connect( aDb ) ;
			findOut = new Selezione( connessione ) ;

			String miniquery ;
			Titoli titoli ;

			boolean isCodsede = ( codsede.length() > 0 ) ;

			if ( !isCodsede )
				throw new SQLException( "Codice sede non trovato!" ) ; // Il codice sede e' richiesto.

			if ( codUff.length() > 0 ) {

				// Codes are quoted with no leading space, unlike the name searches.
				miniquery = "[" + alias4SIcoduff + "]=\"" + XmlReplacer.normalizeSpacesAndQuotesForQuery( codUff ) + "\"" ;
				miniquery = restringi2sede4structures( miniquery, codsede ) ;

				int nUffici = findOut.Search( miniquery, null, extrawayQOrd, extrawayQOpt, extrawayQAdj ) ;

				if ( nUffici != 1 )
					throw new SQLException( "Ufficio non univocamente individuato! Numero uffici trovati = " + nUffici ) ;

				titoli = new Titoli( findOut ) ;
				Vector vt = titoli.getTitles( 0, 1, "" ) ;
				Title titolo = (Title)vt.elementAt( 0 ) ;

				XMLDocumento document = Titoli.buildXMLDoc( titolo.getTitle() ) ;
				ufficio = document.getElementText( "/struttura_interna/nome" ) ;
				cod_padre = document.getAttributeValue( "/struttura_interna/@cod_padre" ) ;
				// The head defaults to "", so a result can end with "+".
				cod_resp = document.getAttributeValue( "/struttura_interna/@cod_responsabile", "" ) ;
				result = ufficio + "+" + cod_padre + "+" + cod_resp ;
			}
		}
		catch ( Exception e ) {
			log.error( e.getMessage(), e );
			throw new SQLException( e.getMessage() ) ;
		}
		finally {
			if ( connessioneCreated )
				connessione.disconnect() ;
			else
				connessione.restoreConnect() ;
		}

		return result ;
	}

	// Returns the names and the heads of the offices sharing the grandparent of the given parent office;
	// if the parent has no parent itself, the parent alone.
	public ArrayList extractUORuncles( final String codUff, final String codPadre, final String codsede ) throws SQLException {

		// The two lists are parallel: index i of respResult is the head of the office at index i
		// of result.
		ArrayList result = new ArrayList(), respResult = new ArrayList() ;
		ArrayList combinedResult = null ;

		try
        {
			connessione.connect( aDb ) ;
			findOut = new Selezione( connessione ) ;

			String miniquery ;

			// The parent office must be unique within the sede.
			miniquery = "[" + alias4SIcoduff + "]=\"" + XmlReplacer.normalizeSpacesAndQuotesForQuery( codPadre ) + "\"" ;
			miniquery = restringi2sede4structures( miniquery, codsede ) ;

			int nUffici = findOut.Search( miniquery, null, extrawayQOrd, extrawayQOpt, extrawayQAdj ) ;

			if ( nUffici != 1 )
				throw new SQLException( "Ufficio non univocamente individuato! Numero uffici trovati = " + nUffici ) ;

			Titoli titoli = new Titoli( findOut ) ;
			Vector vt = titoli.getTitles( 0, 1, "" ) ;
			Title titolo = (Title)vt.elementAt( 0 ) ;

			XMLDocumento document = Titoli.buildXMLDoc( titolo.getTitle() ) ;
			String nomePadre = document.getElementText( "xml,/struttura_interna/nome" ) ;
			String codNonno = document.getAttributeValue( "/struttura_interna/@cod_padre", "" ) ;
			final String codRespPadre = document.getAttributeValue( "/struttura_interna/@cod_responsabile", "" ) ;

			if ( codNonno.length() > 0 ) {

				// The grandparent code is matched unquoted on the cod_padre path. This finds every
				// child of the grandparent, the parent included.
				miniquery = "[" + alias4codpadre + "]=" + codNonno ;
				miniquery = restringi2sede4structures( miniquery, codsede ) ;

				int nZii = findOut.Search( miniquery, null, extrawayQOrd, extrawayQOpt, extrawayQAdj ) ;

				// At least the parent itself should match, so zero results means the data does not
				// agree with itself.
				if ( nZii < 1 )
					throw new SQLException( "Incongruenza dei risultati! Ci dev'essere almeno un ufficio!" ) ;

				titoli = new Titoli( findOut ) ;
				Vector vz = titoli.getTitles( 0, nZii, "" ) ;

				for (int z = 0; z < vz.size(); z++) {

					Title titoloz = (Title)vz.elementAt( z ) ;

					document = Titoli.buildXMLDoc( titoloz.getTitle() ) ;
					result.add( document.getElementText( "xml,/struttura_interna/nome" ) ) ;
					respResult.add( document.getAttributeValue( "/struttura_interna/@cod_responsabile", "" ) ) ;

					log.debug( "UNCLES: Ho aggiunto " + document.getElementText( "xml,/struttura_interna/nome" ) + "," + document.getAttributeValue( "/struttura_interna/@cod_responsabile", "" ) ) ;
				}
			}
			else {

				// With no grandparent, the parent is the only entry.
				result.add( nomePadre ) ;
				respResult.add( codRespPadre ) ;

				log.debug( "UNCLES: Ho aggiunto " + nomePadre + "," + codRespPadre ) ;
			}

			// The method returns a two-element list holding the names list and then the heads
			// list.
			combinedResult = new ArrayList() ;
			combinedResult.add( result ) ;
			combinedResult.add( respResult ) ;
		}
		catch ( Exception e ) {
			log.error( e.getMessage(), e );
			throw new SQLException( e.getMessage() ) ;
		}
		finally
		{
			if ( connessioneCreated )
				connessione.disconnect() ;
			else
				connessione.restoreConnect() ;
		}

		return combinedResult ;
	}

	/**
	 * Starting from codPadre, it finds that office in the sede, records its name and head, and
	 * moves to its own cod_padre until that is empty. For example B under A under root gives names
	 * [B, A]. An empty codPadre returns two empty lists. The data must end each chain at an office
	 * with no cod_padre.
	 */
	public ArrayList extractUORancestors( String codUff, String codPadre, String codsede ) throws SQLException {

		ArrayList result = new ArrayList(), respResult = new ArrayList() ;
		ArrayList combinedResult = null ;

		try {

			connessione.connect( aDb ) ;
			findOut = new Selezione( connessione ) ;

			String miniquery ;

			String currentCodPadre = codPadre, currentNomeUff = "", currentCodResp = "" ;

			// Walk up the office tree until an office without parent
			while ( codPadre.length() > 0 ) {

				miniquery = "[" + alias4SIcoduff + "]=\"" + XmlReplacer.normalizeSpacesAndQuotesForQuery( codPadre ) + "\"" ;
				miniquery = restringi2sede4structures( miniquery, codsede ) ;

				int nUffici = findOut.Search( miniquery, null, extrawayQOrd, extrawayQOpt, extrawayQAdj ) ;

				if ( nUffici != 1 )
					throw new SQLException( "Ufficio non univocamente individuato! Numero uffici trovati = " + nUffici ) ;

				Titoli titoli = new Titoli( findOut ) ;
				Vector vt = titoli.getTitles( 0, 1, "" ) ;
				Title titolo = (Title)vt.elementAt( 0 ) ;

				XMLDocumento document = Titoli.buildXMLDoc( titolo.getTitle() ) ;
				currentNomeUff = document.getElementText( "/struttura_interna/nome" ) ;
				currentCodPadre = document.getAttributeValue( "/struttura_interna/@cod_padre", "" ) ;
				currentCodResp = document.getAttributeValue( "/struttura_interna/@cod_responsabile", "" ) ;

				result.add( currentNomeUff ) ;
				respResult.add( currentCodResp ) ;

				log.debug( "ANCESTORS: Ho aggiunto " + currentNomeUff + "," + currentCodResp ) ;

				codPadre = currentCodPadre ;
			}

			combinedResult = new ArrayList() ;
			combinedResult.add( result ) ;
			combinedResult.add( respResult ) ;

			// The return runs only after finally has disconnected or restored the connection.
			return combinedResult ;
		}
		catch ( Exception e ) {
			log.error( e.getMessage(), e );
			throw new SQLException( e.getMessage() ) ;
		}
		finally {
			if ( connessioneCreated )
				connessione.disconnect() ;
			else
				connessione.restoreConnect() ;
		}
	}

	/**
	 * Reads every person in interestingSel and returns six lists joined by "%%%": surnames, names,
	 * office names, matricole, office codes and emails, each ';'-separated in selection order. A
	 * non-empty ufficio is repeated for every person; otherwise the office names come from one
	 * search over the distinct codes.
	 */
	public String fullfillPeople( Selezione interestingSel, final String ufficio, final String cod_ufficio ) throws SQLException {

		String result = null ;

		try {

			connessione.connect( aDb ) ;

			// count comes from the query result, and the loop below reads exactly that many
			// titles.
			int count = interestingSel.getQueryResult().elements ;
			Titoli titles = new Titoli( interestingSel ) ;
			Vector titlesAboutPeople = titles.getTitles( 0, count, "" ) ;

			String elencoCognomi = "" ;
			String elencoNomi = "" ;
			String elencoCodpersona = "" ;
			String elencoCoduff = "" ;
			String elencoEmail = "" ;

			for (int n = 0; n < count; n++)
            {
				Title trueTitles = (Title)titlesAboutPeople.elementAt( n ) ;

				XMLDocumento document = Titoli.buildXMLDoc( trueTitles.getTitle() ) ;
				// Missing attributes add "", so each list keeps one slot per person.
				elencoCognomi += document.getAttributeValue( "/persona_interna/@cognome", "" ) + ";" ;
				elencoNomi += document.getAttributeValue( "/persona_interna/@nome", "" ) + ";" ;
				elencoCodpersona += document.getAttributeValue( "/persona_interna/@matricola", "" ) + ";" ;
				elencoCoduff += document.getAttributeValue( "/persona_interna/@cod_uff", "" ) + ";" ;
				elencoEmail += document.getAttributeValue( "/persona_interna/recapito/email/@addr", "" ) + ";" ;
			}

			// Drops the separator added after the last person.
			if ( elencoCognomi.endsWith( ";" ) )
				elencoCognomi = elencoCognomi.substring( 0, elencoCognomi.length() - 1 ) ;

			if ( elencoNomi.endsWith( ";" ) )
				elencoNomi = elencoNomi.substring(0, elencoNomi.length() - 1 ) ;

			if ( elencoCodpersona.endsWith( ";" ) )
				elencoCodpersona = elencoCodpersona.substring(0, elencoCodpersona.length() - 1 ) ;

			if ( elencoCoduff.endsWith( ";" ) )
				elencoCoduff = elencoCoduff.substring(0, elencoCoduff.length() - 1 ) ;

			if ( elencoEmail.endsWith( ";" ) )
				elencoEmail = elencoEmail.substring(0, elencoEmail.length() - 1 ) ;

			String elencoNomiuff = "" ;
			// split drops trailing empty strings, so trailing empty matricole lower the count.
			// With no people, "" splits to one element, so one office entry is still written.
			int nItems = elencoCodpersona.split( "[;]" ).length ;

			if ( ufficio.length() > 0 ) {

				elencoCoduff = "" ;

				// Writes nItems-1 copies with a separator, then the last one without; nItems 3
				// gives "U;U;U".
				for (int i = 0; i < nItems - 1; i++)
                {
					elencoNomiuff += ufficio + ";" ;
					elencoCoduff += cod_ufficio + ";" ;
				}

				elencoNomiuff += ufficio ;
				elencoCoduff += cod_ufficio ;
			}
			else {
				// Look up the names of the distinct offices of the people found
				ArrayList elencoCoduffUnivoci = new ArrayList() ;
				// Collects the distinct non-empty codes in first-seen order with a linear scan.
				String[] elencoCoduffSeparati = elencoCoduff.split( "[;]" ) ;

				for (int j = 0; j < elencoCoduffSeparati.length; j++) {

					String hotCoduff = (String)elencoCoduffSeparati[j] ;

					if ( hotCoduff.length() > 0 ) {

						boolean isNew = true ;

						for (int k = 0; k < elencoCoduffUnivoci.size(); k++) {

							String coldCoduff = (String)elencoCoduffUnivoci.get( k ) ;

							if ( coldCoduff.equals( hotCoduff ) ) {

								isNew = false ;
								break ;
							}
						}

						if ( isNew )
							elencoCoduffUnivoci.add( hotCoduff ) ;
					}
				}

				// For example codes A and B give [struint_coduff]="A" OR "B".
				String officesQuery = "[" + alias4SIcoduff + "]=" ;

				for (int p = 0; p < elencoCoduffUnivoci.size(); p++) {

					officesQuery += "\"" + (String)elencoCoduffUnivoci.get( p ) + "\"" ;

					if ( p < elencoCoduffUnivoci.size() - 1 )
						officesQuery += " OR " ;
				}

				Selezione officesSel = new Selezione( connessione ) ;
				int nOffices = officesSel.Search( officesQuery, null, extrawayQOrd, extrawayQOpt, extrawayQAdj ) ;

				// Each distinct code must match exactly one office document, or the call aborts.
				if ( nOffices != elencoCoduffUnivoci.size() )
					throw new SQLException( "La ricerca sui codici ufficio trova un numero di documenti non coerente: " + nOffices + " anzichè " + elencoCoduffUnivoci.size() ) ;

				titles = new Titoli( officesSel ) ;
				Vector titlesAboutOffices = titles.getTitles( 0, nOffices, "" ) ;

				ArrayList codex_l = new ArrayList()  ;
				ArrayList nomex_l = new ArrayList()  ;

				for (int m = 0; m < nOffices; m++)
                {
					Title trueOfficeTitles = (Title)titlesAboutOffices.elementAt( m ) ;

					XMLDocumento document = Titoli.buildXMLDoc( trueOfficeTitles.getTitle() ) ;
					codex_l.add( document.getAttributeValue( "/struttura_interna/@cod_uff" ) ) ;
					nomex_l.add( document.getElementText( "/struttura_interna/nome" ) ) ;
				}

				// codex and nomex are parallel, mapping each office code to its name.
				Object[] codex = codex_l.toArray() ;
				Object[] nomex = nomex_l.toArray() ;
				String codDaAccoppiare ;

				// Names follow the people's order; an empty code is skipped and adds no name
				// entry.
				for (int h = 0; h < elencoCoduffSeparati.length; h++)
                {
					codDaAccoppiare = (String)elencoCoduffSeparati[h] ;

					if ( codDaAccoppiare.length() > 0 ) {

						int q = 0 ;

						for (q = 0; q < codex.length; q++)
                        {
							if ( codDaAccoppiare.equals( codex[q] ) ) {

								elencoNomiuff += nomex[q] + ";" ;
								break ;
							}
						}

						// q reaches codex.length only when the loop ends without a break, meaning
						// no office had this code.
						if ( q == codex.length )
							throw new SQLException( "Per il codice ufficio " + codDaAccoppiare +
									" non è stato trovato il corrispondente nome" ) ;
					}
				}

				if ( elencoNomiuff.endsWith( ";" ) )
					elencoNomiuff = elencoNomiuff.substring(0, elencoNomiuff.length() - 1 ) ;
			}

			result = elencoCognomi + "%%%" + elencoNomi + "%%%" + elencoNomiuff + "%%%" + elencoCodpersona + "%%%" + elencoCoduff + "%%%" + elencoEmail ;
		}
		catch ( Exception e ) {
			log.error( e.getMessage(), e );
			throw new SQLException( e.getMessage() ) ;
		}
		finally
		{
			if ( connessioneCreated )
				connessione.disconnect() ;
			else
				connessione.restoreConnect() ;
		}

		return result ;
	}

	/**
	 * Returns null before any extract call; after extractInternalPeople it is the people selection
	 * with any removals applied.
	 */
	public Selezione getSelezione() {
		return findOut ;
	}

	private String restringi2sede( String previousQuery, final String codsede ) {
		// Appends the sede clause for people, for example Q AND [persint_codammaoo]="S1".
		return previousQuery += " AND [" + alias4PIcodammaoo + "]=\"" + XmlReplacer.normalizeSpacesAndQuotesForQuery( codsede ) + "\"" ;
	}

	private String restringi2sede4structures( String previousQuery, final String codsede ) {
		// Same as restringi2sede, but on the office documents' sede alias.
		return previousQuery += " AND [" + alias4SIcodammaoo + "]=\"" + XmlReplacer.normalizeSpacesAndQuotesForQuery( codsede ) + "\"" ;
	}
}
