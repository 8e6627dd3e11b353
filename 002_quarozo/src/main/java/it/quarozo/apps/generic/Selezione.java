/*
 * Holds one search result and its display direction for a connection. Search builds the query
 * text, runs it through the connection's broker and stores the QueryResult that the other methods
 * then read. With reverse set, which the constructors that omit it default to, index 0 means the
 * last element. Constructors without a QueryResult leave it null until Search runs, so getCount,
 * getSelId and the index methods need Search first.
 */
package it.quarozo.apps.generic;

import it.quarozo.db.QueryResult;
import it.quarozo.db.Title;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.sql.SQLException;
import java.util.Vector;

public class Selezione {

    private Connessione connessione;
    private QueryResult queryResult;
    private boolean reverse;

    private static Log log = LogFactory.getLogger(Selezione.class);

    public Selezione(Connessione connessione, QueryResult queryResult) {
        this(connessione, queryResult, true);
    }

    public Selezione(Connessione connessione, QueryResult queryResult,
            boolean reverse) {
        this.connessione = connessione;
        this.queryResult = queryResult;
        this.reverse = reverse;
    }

    public Selezione(Connessione connessione, boolean reverse) {
        this(connessione, null, reverse);
    }

    public Selezione(Connessione connessione) {
        this(connessione, null, true);
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public int  getCount() {
        return queryResult.elements;
    }

    public String getSelId() {
        return queryResult.id;
    }

    /**
     * Maps a display index to a result position: reversed with 10 elements, index 2 gives 7;
     * otherwise the index is returned unchanged.
     */
    public int getPosition(int index) {
        return reverse
            ? queryResult.elements -index -1
            : index;
    }

    /**
     * Signs the range length by direction, as getTitles does: begin 2 and end 5 give -3 when
     * reversed and 3 otherwise.
     */
    public int getSignedCountRange(int begin, int end) {
        return (reverse ? -1 : 1 ) * (end - begin);
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public void invertReverse() {
        reverse = !reverse;
    }

    public void setConnessione(Connessione connessione) {
        this.connessione = connessione;
    }

    public Connessione getConnessione() {
        return connessione;
    }


    /**
     * Flag 16 is added to hwQOpts only for a non-empty sort, and a non-empty sel is ANDed on as a
     * [?SEL] clause. The new result replaces the stored one, and its element count is returned.
     */
    public int Search(String query, String sel, String sort, int hwQOpts, int adj) throws SQLException {
        hwQOpts |= sort==null || sort.length()==0 ? 0 : 16;
        log.info("Selezione.Search(): querying: '" + query + "' (sort='" + sort + "',sel='" + sel + "',opt=" + hwQOpts +",adj="+adj+")");
        if(sel != null && sel.length() > 0) {
            query = "(" + query + ") AND [?SEL]=\"" + sel + "\"";
        }
        // remove the spaces preceding each '*'
        if(query.indexOf("*") != -1) {
            int searchFromIndex = 0;
            while(query.indexOf('*',searchFromIndex) != -1) {
                Character c;
                int indexOfStar = query.indexOf('*',searchFromIndex);
                int i = indexOfStar;
                // Walks left from the star, deleting one space per step: for "ab  *c" both spaces
                // go, and the loop stops at 'b' with i at 2, the star's new index.
                for(; i > 0; i--) {
                    c = query.charAt(i-1);
                    if(c != ' ') {
                        break;
                    }
                    query = i > 0
                        ? query.substring(0,i-1) + query.substring(i)
                        : query.substring(i);
                }
                // After the spaces are removed i is the star's new index, so the search restarts
                // just past it and no star is skipped.
                searchFromIndex = i + 1;
            }
        }
        queryResult = connessione.getBroker().find(
                connessione.getConnection(), connessione.getDb(),
                query, sort, hwQOpts, adj, 0, null);
        log.info("Selezione.Search(): found " + queryResult.elements + " elements");
        return queryResult.elements;
    }

    /**
     * Applies the same index mapping as getPosition, so callers pass indexes in display order.
     */
    public void removeDocFromSelezione(int index) throws SQLException {
        connessione.getBroker().removeDocFromQueryResult(
                connessione.getConnection(), connessione.getDb(),
                queryResult, reverse
                ? queryResult.elements -index -1
                : index);
    }


    public String[] getTitles(int searchOptions, String titleRule, int begin, int end) throws Exception {

        log.debug("Selezione.getTitles(): searchOptions: " + searchOptions);
        log.debug("Selezione.getTitles(): titleRule: " + titleRule);
        log.debug("Selezione.getTitles(): begin: " + begin);
        log.debug("Selezione.getTitles(): end: " + end);

        // Ids with this prefix are read one position at a time, with no reversal; end below begin
        // fails when the array is created.
        if(this.queryResult.id.startsWith("3co")) {
            String[] titles = new String[end-begin];
            for(int i=begin;i<end;i++) {
                int docNumber = connessione.getBroker().getNumDoc(connessione.getConnection(),
                        connessione.getDb(), queryResult, i, null);
                titles[i-begin] = connessione.getBroker().getTitle(connessione.getConnection(), connessione.getDb(), docNumber).getTitle();
            }
            return titles;
        }

        // This local flag shadows the field and depends only on bit 1 of searchOptions, with a
        // clear bit meaning reversed. Reversed with 10 elements, begin 0 and end 3 asks for titles
        // from position 9 with count -3.
        boolean reverse = (searchOptions & 1) == 0;
        Vector result = connessione.getBroker().getTitles(
                connessione.getConnection(), connessione.getDb(),
                queryResult, reverse
                ? queryResult.elements-1-begin
                : begin,
                (reverse?-1:1)*(end-begin),
                titleRule
        );
        String[] titles = new String[result.size()];
        for(int i=0;i<result.size();i++) {
            titles[i] = ((Title)result.get(i)).getTitle();
        }
        return titles;
    }


}
