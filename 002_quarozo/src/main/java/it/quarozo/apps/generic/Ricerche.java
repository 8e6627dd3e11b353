/*
 * Builds query texts in a bracketed field syntax ([field]=value joined by ADJ, AND, OR and NOT)
 * that select documents, fascicoli and raccoglitori by the diritto a person or office holds on
 * them, and either runs them or returns them. Each search* instance method creates a new Selezione
 * on the shared Connessione, calls Search with the query and the caller's ord, and returns
 * getQueryResult. The searchPhrase* methods return only the query text. The static
 * getQueryVaschetta* methods build the texts that several of these searches run. In several office
 * queries, a comma-separated code list is wrapped in braces so that one query covers many offices.
 */
package it.quarozo.apps.generic;

import it.quarozo.db.QueryResult;
import it.quarozo.util.Text;

import java.sql.SQLException;
import java.util.Vector;

public class Ricerche {
	/**
	 * Set once by the constructor and passed to every Selezione this class creates, so all
	 * instance searches share one connection.
	 */
	private Connessione connessione;

	public Ricerche(Connessione c) {
		this.connessione = c;
	}

	/**
	 * Finds documents where the person holds the CC diritto. The RPA, RPAM, OP and CDS variants
	 * below differ only in the diritto string.
	 */
	public QueryResult searchPersonaCC(String codPersona, String ord)
			throws SQLException {
		return searchDocsPersonaWithDiritto("CC", "doc_rifinternirifcodpersona",
				codPersona, ord);
	}

	public QueryResult searchPersonaRPA(String codPersona, String ord)
			throws SQLException {
		return searchDocsPersonaWithDiritto("RPA",
				"doc_rifinternirifcodpersona", codPersona, ord);
	}

	public QueryResult searchPersonaRPAM(String codPersona, String ord)
			throws SQLException {
		return searchDocsPersonaWithDiritto("RPAM",
				"doc_rifinternirifcodpersona", codPersona, ord);
	}

	/**
	 * Unlike the other person searches, this uses the static resi query, which also excludes
	 * documents whose doc_annullato is not "no".
	 */
	public QueryResult searchPersonaReso(String codPersona, String ord)
			throws SQLException {
		Selezione s = new Selezione(connessione);
		s.Search(getQueryVaschettaResi(codPersona), null, ord, 0, 0);

		return s.getQueryResult();
	}

	public QueryResult searchPersonaOP(String codPersona, String ord)
			throws SQLException {
		return searchDocsPersonaWithDiritto("OP", "doc_rifinternirifcodpersona",
				codPersona, ord);
	}

	public QueryResult searchPersonaCDS(String codPersona, String ord)
			throws SQLException {
		return searchDocsPersonaWithDiritto("CDS",
				"doc_rifinternirifcodpersona", codPersona, ord);
	}

	// RICERCHE UFFICI
	public QueryResult searchUfficioCC(String codUff, String ord)
			throws SQLException {
		// Office counterpart of the person searches: the helper also brace-wraps a comma-separated
		// list of codUff.
		return searchDocsUfficiWithDiritto("CC", "doc_rifinternirifcoduff",
				codUff, ord);
	}

	public QueryResult searchUfficioRPA(String codUff, String ord)
			throws SQLException {
		return searchDocsUfficiWithDiritto("RPA", "doc_rifinternirifcoduff",
				codUff, ord);
	}

	public QueryResult searchUfficioRPAM(String codUff, String ord)
			throws SQLException {
		return searchDocsUfficiWithDiritto("RPAM", "doc_rifinternirifcoduff",
				codUff, ord);
	}

	public QueryResult searchUfficioReso(String codUff, String ord)
			throws SQLException {
		// Runs the static resi query, which brace-wraps a multi-office codUff itself.
		Selezione s = new Selezione(connessione);
		s.Search(getQueryVaschettaUfficioResi(codUff), null, ord, 0, 0);

		return s.getQueryResult();
	}

	public QueryResult searchUfficioOP(String codUff, String ord)
			throws SQLException {
		// Runs the static incarichi query for offices. That query matches only the OP marker, not
		// OPM, and does not brace-wrap codUff.
		Selezione s = new Selezione(connessione);
		s.Search(getQueryVaschettaUfficioIncarichi(codUff), null, ord, 0, 0);

		return s.getQueryResult();
	}

	public QueryResult searchUfficioCDS(String codUff, String ord)
			throws SQLException {
		Selezione s = new Selezione(connessione);
		s.Search(getQueryVaschettaUfficioCDS(codUff), null, ord, 0, 0);

		return s.getQueryResult();
	}

	/**
	 * Open fascicoli where the person holds RPA. The following methods do the same for fascicoli
	 * in CC and for open raccoglitori.
	 */
	public QueryResult searchFascicoliPersonaRPAAperti(String codPersona,
			String ord) throws SQLException {
		Selezione s = new Selezione(connessione);
		s.Search(getQueryVaschettaFascicoliAperti(codPersona), null, ord, 0, 0);

		return s.getQueryResult();
	}

	public QueryResult searchFascicoliPersonaInCC(String codPersona, String ord)
			throws SQLException {
		Selezione s = new Selezione(connessione);
		s.Search(getQueryVaschettaFascicoliInCC(codPersona), null, ord, 0, 0);

		return s.getQueryResult();
	}

	public QueryResult searchRaccoglitoriPersonaRPAAperti(String codPersona,
			String ord) throws SQLException {
		Selezione s = new Selezione(connessione);
		s
				.Search(getQueryVaschettaRaccoglitoriAperti(codPersona), null,
						ord, 0, 0);

		return s.getQueryResult();
	}

	public QueryResult searchFascicoliUfficioRPAAperti(String codUff,
			String ord) throws SQLException {
		Selezione s = new Selezione(connessione);
		s.Search(getQueryVaschettaUfficioFascicoliAperti(codUff), null, ord, 0,
				0);

		return s.getQueryResult();
	}

	public QueryResult searchFascicoliUfficioInCC(String codUff, String ord)
			throws SQLException {
		Selezione s = new Selezione(connessione);
		s.Search(getQueryVaschettaUfficioFascicoliInCC(codUff), null, ord, 0, 0);

		return s.getQueryResult();
	}

	public QueryResult searchRaccoglitoriUfficioRPAAperti(String codUff,
			String ord) throws SQLException {
		Selezione s = new Selezione(connessione);
		s.Search(getQueryVaschettaUfficioRaccoglitoriAperti(codUff), null, ord,
				0, 0);

		return s.getQueryResult();
	}

	// RICERCHE PHRASE

	// RICERCHE PERSONA
	public String searchPhrasePersonaCC(String codPersona, String ord)
			throws SQLException {
		// Returns the same clause that searchPersonaCC runs, without executing it. ord is accepted
		// for symmetry with the search methods.
		return searchPhraseDocsPersonaWithDiritto("CC",
				"doc_rifinternirifcodpersona", codPersona, ord);
	}

	public String searchPhrasePersonaRPA(String codPersona, String ord)
			throws SQLException {
		return searchPhraseDocsPersonaWithDiritto("RPA",
				"doc_rifinternirifcodpersona", codPersona, ord);
	}

	public String searchPhrasePersonaRPAM(String codPersona, String ord)
			throws SQLException {
		return searchPhraseDocsPersonaWithDiritto("RPAM",
				"doc_rifinternirifcodpersona", codPersona, ord);
	}

	public String searchPhrasePersonaReso(String codPersona, String ord)
			throws SQLException {
		// Uses the lowercase "reso" diritto and no annullato filter, so it can match more than
		// searchPersonaReso, which runs getQueryVaschettaResi.
		return searchPhraseDocsPersonaWithDiritto("reso",
				"doc_rifinternirifcodpersona", codPersona, ord);
	}

	public String searchPhrasePersonaOP(String codPersona, String ord)
			throws SQLException {
		return searchPhraseDocsPersonaWithDiritto("OP",
				"doc_rifinternirifcodpersona", codPersona, ord);
	}

	public String searchPhrasePersonaCDS(String codPersona, String ord)
			throws SQLException {
		return searchPhraseDocsPersonaWithDiritto("CDS",
				"doc_rifinternirifcodpersona", codPersona, ord);
	}

	// RICERCHE UFFICI
	public String searchPhraseUfficioCC(String codUff, String ord)
			throws SQLException {
		return searchPhraseDocsUfficiWithDiritto("CC",
				"doc_rifinternirifcoduff", codUff, ord);
	}

	public String searchPhraseUfficioRPA(String codUff, String ord)
			throws SQLException {
		return searchPhraseDocsUfficiWithDiritto("RPA",
				"doc_rifinternirifcoduff", codUff, ord);
	}

	public String searchPhraseUfficioRPAM(String codUff, String ord)
			throws SQLException {
		return searchPhraseDocsUfficiWithDiritto("RPAM",
				"doc_rifinternirifcoduff", codUff, ord);
	}

	public String searchPhraseUfficioReso(String codUff, String ord)
			throws SQLException {
		return searchPhraseDocsUfficiWithDiritto("reso",
				"doc_rifinternirifcoduff", codUff, ord);
	}

	public String searchPhraseUfficioOP(String codUff, String ord)
			throws SQLException {
		return searchPhraseDocsUfficiWithDiritto("OP",
				"doc_rifinternirifcoduff", codUff, ord);
	}

	public String searchPhraseUfficioCDS(String codUff, String ord)
			throws SQLException {
		return searchPhraseDocsUfficiWithDiritto("CDS",
				"doc_rifinternirifcoduff", codUff, ord);
	}

	public String searchPhraseFascicoliPersonaRPAAperti(String codPersona,
			String ord) throws SQLException {
		// Same text as getQueryVaschettaFascicoliAperti. For example, codPersona P1 gives
		// ((([fasc_rifinternirifcodpersona]=P1) ADJ ([fasc_rifinternirifdiritto]=RPA)) AND
		// ([fasc_stato]=aperto)).
		return "((" + "[fasc_rifinternirifcodpersona]=" + codPersona + ") "
				+ "ADJ ([fasc_rifinternirifdiritto]=" + "RPA" + ")) "
				+ "AND ([fasc_stato]=aperto)";

	}

	public String searchPhraseFascicoliUfficioRPAAperti(String codUff,
			String ord) throws SQLException {
		// With several offices, for example "U1,U2", the value becomes "{U1,U2}". A single code is
		// left as is.
		if (codUff.indexOf(",") != -1) {
			codUff = "{" + codUff + "}";
		}
		return "((" + "[fasc_rifinternirifcoduff]=" + codUff + ") "
				+ "ADJ ([fasc_rifinternirifdiritto]=" + "RPA" + ")) "
				+ "AND ([fasc_stato]=aperto)";
	}

	// query statiche x ricerca delle vaschette

	// RICERCHE PERSONA
	public static String getQueryVaschettaRPA(String codPersona) {
		// Matches the combined field value RPA|codPersona|. Both drafts (doc_bozza "si") and
		// cancelled documents are excluded.
		return "([doc_rifinternirifdirittocodpersonacodfasc]=RPA|"
				+ codPersona + "|) AND NOT([doc_bozza]=\"si\")AND "
				+ "([doc_annullato]=\"no\")";
	}

	public static String getQueryVaschettaCC(String codPersona,
			boolean dirittoBozze) {
		// When dirittoBozze is true, the draft exclusion is left out, so drafts stay in the
		// result. Documents whose nomeoper is "Gestione Bozze" are always excluded here;
		// getQueryVaschettaBozze selects those instead.
		return "([doc_rifinternirifdirittocodpersonascartato]=CC|"
				+ codPersona
				+ "|"
				+ (dirittoBozze ? "" : " AND NOT([doc_bozza]=\"si\")")
				+ ") AND NOT ([doc_rifinternirifnomeoper]=\""
				+ "Gestione Bozze"
				+ "\") AND " + "([doc_annullato]=\"no\")";
	}

	public static String getQueryVaschettaCDS(String codPersona,
			boolean dirittoBozze) {
		// No surrounding parentheses are added here. A caller combining this with other clauses
		// must group it itself.
		return "[doc_rifinternirifdirittocodpersonascartato]=CDS|"
				+ codPersona
				+ "|"
				+ (dirittoBozze ? "" : " AND NOT([doc_bozza]=\"si\")")
				+ " AND ([doc_annullato]=\"no\")";
	}

	public static String getQueryVaschettaRPAM(String codPersona,
			boolean dirittoBozze) {
		return "[doc_rifinternirifdirittocodpersonacodfasc]=RPAM|"
				+ codPersona
				+ "|"
				+ (dirittoBozze ? "" : " AND NOT([doc_bozza]=\"si\")")
				+ " AND ([doc_annullato]=\"no\")";
	}

	public static String getQueryVaschettaRaffinamentoScadenza(String scadenza) {
		// Wraps the given value as {|value}. For example, D gives [docdatascadenza]={|D}.
		return "[docdatascadenza]={|" + scadenza + "}";
	}

	public static String getQueryVaschettaBozze(String codPersona,
			boolean dirittoBozze) {
		// Base clause: drafts where the person is CC on the "Gestione Bozze" operation.
		String query_bozze = "([doc_rifinternirifdirittocodpersonascartato]=CC|"
				+ codPersona
				+ "|) "
				+ "AND ([doc_rifinternirifnomeoper]=\""
				+ "Gestione Bozze"
				+ "\")"
				+ "AND ([doc_bozza]=\"si\")";
		// With the bozze right, drafts where the person is RPA are ORed in, and the annullato
		// filter is added. Without it, the base clause is returned with no annullato filter.
		if (dirittoBozze) {
			query_bozze = "("
					+ "("
					+ query_bozze
					+ ") OR "
					+ "(([doc_rifinternirifdirittocodpersonacodfasc]=RPA|"
					+ codPersona + "|) AND ([doc_bozza]=\"si\"))" + ") "
					+ " AND ([doc_annullato]=\"no\")";
		}
		return query_bozze;
	}

	public static String getQueryVaschettaResi(String codPersona) {
		// ADJ ties the person code to the reso diritto in the same reference, unlike the combined
		// diritto|codice| fields used elsewhere.
		return "(([doc_rifinternirifcodpersona]=" + codPersona + ") "
				+ "ADJ ([doc_rifinternirifdiritto]=reso)) "
				+ "AND ([doc_annullato]=\"no\")";
	}

	public static String getQueryVaschettaIncarichi(String codPersona) {
		// Matches either OP|codPersona| or OPM|codPersona| on the combined field.
		return "([doc_rifinternirifdirittocodpersonascartato]=OP|"
				+ codPersona
				+ "| OR "
				+ "OPM|"
				+ codPersona
				+ "|) AND ([doc_annullato]=\"no\")";
	}

	public static String getQueryVaschettaFascicoliAperti(String codPersona) {
		return "((" + "[fasc_rifinternirifcodpersona]=" + codPersona + ") "
				+ "ADJ ([fasc_rifinternirifdiritto]=" + "RPA" + ")) "
				+ "AND ([fasc_stato]=aperto)";
	}

	public static String getQueryVaschettaFascicoliInCC(String codPersona) {
		// Uses the combined diritto|persona| field rather than ADJ, and keeps only open fascicoli.
		return "(([fasc_rifinternirifdirittocodpersonascartato]=CC|"
				+ codPersona + "|) AND ([fasc_stato]=aperto))";
	}

	public static String getQueryVaschettaRaccoglitoriAperti(String codPersona) {
		return "((" + "[rac_rifinternirifcodpersona]=" + codPersona + ") "
				+ "ADJ ([rac_rifinternirifdiritto]=" + "RPA" + ")) "
				+ "AND ([rac_stato]=aperto)";
	}

	// RICERCHE UFFICI

	public static String getQueryVaschettaUfficioRPA(String codUff) {
		// Office form of getQueryVaschettaRPA. codUff is inserted as given, with no brace
		// wrapping.
		return "([doc_rifinternirifdirittocoduffcodfasc]=RPA|" + codUff
				+ "|) AND NOT([doc_bozza]=\"si\") AND ([doc_annullato]=\"no\")";
	}

	public static String getQueryVaschettaUfficioCC(String codUff) {
		return "[doc_rifinternirifdirittocoduffscartato]=CC|" + codUff
				+ "| AND ([doc_annullato]=\"no\")";
	}

	public static String getQueryVaschettaUfficioCDS(String codUff) {
		return "[doc_rifinternirifdirittocoduffscartato]=CDS|" + codUff
				+ "| AND ([doc_annullato]=\"no\")";
	}

	public static String getQueryVaschettaUfficioRPAM(String codUff) {
		return "[doc_rifinternirifdirittocoduffcodfasc]=RPAM|" + codUff
				+ "| AND ([doc_annullato]=\"no\")";
	}

	public static String getQueryVaschettaUfficioBozze(String codUff) {
		// The doc_bozza clause is not parenthesised and comes first, so the whole text is a chain
		// of ANDs.
		return "[doc_bozza]=\"si\" AND (([doc_rifinternirifcoduff]=" + codUff
				+ ") " + "ADJ ([doc_rifinternirifdiritto]=RPA)) "
				+ "AND ([doc_annullato]=\"no\")";
	}

	public static String getQueryVaschettaUfficioResi(String codUff) {
		// Brace-wraps a comma-separated codUff, for example "A,B" becomes "{A,B}", before building
		// the ADJ clause.
		codUff = -1 != codUff.indexOf(",") ? ("{" + codUff + "}") : codUff;
		return "(([doc_rifinternirifcoduff]=" + codUff + ") "
				+ "ADJ ([doc_rifinternirifdiritto]=reso)) "
				+ "AND ([doc_annullato]=\"no\")";
	}

	public static String getQueryVaschettaUfficioIncarichi(String codUff) {
		return "[doc_rifinternirifdirittocoduffscartato]=OP|" + codUff
				+ "| AND ([doc_annullato]=\"no\")";
	}

	public static String getQueryVaschettaUfficioFascicoliAperti(String codUff) {
		codUff = -1 != codUff.indexOf(",") ? "{" + codUff + "}" : codUff;
		return "((" + "[fasc_rifinternirifcoduff]=" + codUff + ") "
				+ "ADJ ([fasc_rifinternirifdiritto]=" + "RPA" + ")) "
				+ "AND ([fasc_stato]=aperto)";
	}

	public static String getQueryVaschettaUfficioFascicoliInCC(String codUff) {
		return "(([fasc_rifinternirifdirittocoduffscartato]=CC|" + codUff
				+ "|) AND ([fasc_stato]=aperto))";
	}

	public static String getQueryVaschettaUfficioRaccoglitoriAperti(
			String codUff) {
		codUff = -1 != codUff.indexOf(",") ? "{" + codUff + "}" : codUff;

		return "((" + "[rac_rifinternirifcoduff]=" + codUff + ") "
				+ "ADJ ([rac_rifinternirifdiritto]=" + "RPA" + ")) "
				+ "AND ([rac_stato]=aperto)";
	}

	public static String getQueryVaschettaUfficioInterno(String codUff,
			String data) {
		// Interno, varie, arrivo and partenza all delegate to getQueryVaschettaUfficioTipo,
		// differing only in the doc_tipo value.
		return getQueryVaschettaUfficioTipo("interno", codUff, data);
	}

	public static String getQueryVaschettaUfficioVarie(String codUff,
			String data) {
		return getQueryVaschettaUfficioTipo("varie", codUff, data);
	}

	public static String getQueryVaschettaUfficioArrivo(String codUff,
			String data) {
		return getQueryVaschettaUfficioTipo("arrivo", codUff, data);
	}

	public static String getQueryVaschettaUfficioPartenza(String codUff,
			String data) {
		return getQueryVaschettaUfficioTipo("partenza", codUff, data);
	}

	// raccomandate con un numero di protocollo qualsiasi (asterisco)
	// e viceversa raccomandate senza numero di protocollo
	public static String getQueryVaschettaRaccomandateProtocollate() {
		// Selects registered mail (repertorio RCMD) that has any protocol number, using the "*"
		// value.
		return "([DOCRACCOMANDATANUMEROPROT]=\"*\" AND [DOC_REPERTORIOCOD]=\"RCMD\")";

	}

	public static String getQueryVaschettaRaccomandateNonProtocollate() {
		// The counterpart of the previous query: registered mail in repertorio RCMD whose protocol
		// number field is given as the quoted empty value.
		return "([DOCRACCOMANDATANUMEROPROT]=\"\" AND [DOC_REPERTORIOCOD]=\"RCMD\")";
	}

	private static String getQueryVaschettaUfficioTipo(String tipo,
			String codUff, String data) {
		// x ricercare con piu coduff separati da virgola
		codUff = -1 != codUff.indexOf(",") ? ("{" + codUff + "}") : codUff;

		// A null or blank data adds no date clause. Otherwise, data D adds " AND
		// ([docstoriacreazionedata]=D)".
		String queryData = (data == null || data.trim().equals("")) ? ""
				: " AND ([docstoriacreazionedata]=" + data + ")";
		// For example, tipo arrivo, codUff "U1,U2" and no data give
		// ([doc_rifinternirifcoduff]={U1,U2}) AND ([doc_tipo]=arrivo) AND ([doc_annullato]="no").
		return "([doc_rifinternirifcoduff]=" + codUff + ") "
				+ "AND ([doc_tipo]=" + tipo + ")" + queryData
				+ " AND ([doc_annullato]=\"no\")";
	}

	// FUNZIONI DI SERVIZIO

	private QueryResult searchDocsPersonaWithDiritto(String diritto,
			String alias, String value, String ord) throws SQLException {
		// A new Selezione is created per call, so no search state is kept between calls on this
		// object.
		Selezione s = new Selezione(connessione);
		// alias names the field matched against value, and ADJ binds it to the diritto in the same
		// reference. For example, alias doc_rifinternirifcodpersona, value P1 and diritto CC give
		// ([doc_rifinternirifcodpersona]=P1) ADJ ([doc_rifinternirifdiritto]=CC).
		String query = "([" + alias + "]=" + value + ") "
				+ "ADJ ([doc_rifinternirifdiritto]=" + diritto + ")";
		s.Search(query, null, ord, 0, 0);

		return s.getQueryResult();
	}

	private QueryResult searchDocsUfficiWithDiritto(String diritto,
			String alias, String value, String ord) throws SQLException {
		Selezione s = new Selezione(connessione);
		// x cercare per piu coduff
		value = (value.indexOf(",") != -1) ? ("{" + value + "}") : value;
		// Same clause shape as the person helper, built after the value is brace-wrapped.
		String query = "([" + alias + "]=" + value + ") "
				+ "ADJ ([doc_rifinternirifdiritto]=" + diritto + ")";
		s.Search(query, null, ord, 0, 0);

		return s.getQueryResult();
	}

	private String searchPhraseDocsPersonaWithDiritto(String diritto,
			String alias, String value, String ord) throws SQLException {
		// Text only. ord is not used, and nothing is sent to Selezione.
		return "([" + alias + "]=" + value + ") "
				+ "ADJ ([doc_rifinternirifdiritto]=" + diritto + ")";
	}

	private String searchPhraseDocsUfficiWithDiritto(String diritto,
			String alias, String value, String ord) throws SQLException {
		// x cercare per piu coduff
		value = (value.indexOf(",") != -1) ? ("{" + value + "}") : value;
		// Returns the office clause with a brace-wrapped multi-code value, matching what
		// searchDocsUfficiWithDiritto runs.
		return "([" + alias + "]=" + value + ") "
				+ "ADJ ([doc_rifinternirifdiritto]=" + diritto + ")";
	}

	public static String getQueryVaschettaRuolo(String mansioni) {
		// An empty mansioni string yields an empty query rather than a clause.
		if (mansioni.length() == 0)
			return "";
		final String sep = "$#$";

		// Each element from splitting mansioni on ";" is one role entry.
		Vector v = Text.split(mansioni, ";");
		String query = "";

		for (int i = 0; i < v.size(); i++) {
			String role = (String) v.get(i);
			// il codice del ruolo segue il separatore
			int sepPos = role.indexOf(sep);
			// The role code is the text after the first "$#$". For example, "Capo$#$R01" gives
			// R01.
			String roleCode = role.substring(sepPos + sep.length());
			// Adds " OR " only between role clauses, so the result never starts with OR.
			query += query.length() != 0 ? " OR " : "";
			// For each role, documents, fascicoli and raccoglitori are matched where any diritto
			// (the * before the |) is held by that role code. The annullato filter applies only to
			// the document part.
			query += "(([doc_rifinternirifdirittocoduffscartato]=*|" + roleCode
					+ "|) AND ([doc_annullato]=\"no\")) OR "
					+ "([fasc_rifinternirifcoduff]=*|" + roleCode
					+ "|) OR (([rac_rifinternirifcoduff]=*|" + roleCode + "|))";
		}
		// With two roles, the result is two three-part role clauses joined by OR, without outer
		// parentheses.
		return query;
	}
}
