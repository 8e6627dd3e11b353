/*
 * Fetches one page of a hierarchical title list from the broker and writes it as XML with paging
 * attributes. exec reads the docToggle and backward parameters and asks hierList for hierCount
 * entries starting at docStart. It stores the returned titles, the updated hierStatus and the
 * start title in fields. sendAttributes reports docToggle, pos, count and docTitle. sendContent
 * serialises each title and strips the profile, |ET|, sort and end-of-primary-node markers from
 * its text before writing it, so exec must run before either send method.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.broker.BrowseExtras;
import it.quarozo.db.HierTitle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Vector;

public class Hierbrowser extends Response {

    /**
     * Request parameter names, each with the default used when the parameter is absent.
     */
    final String docToggleTupleName = "docToggle";
    final int docToggleDefaultValue = 0;
    final String backwardTupleName = "backward";
    final boolean backwardDefaultValue = false;
    /**
     * Markers that can appear inside serialised title text; sendContent removes them before
     * output.
     */
    private final String endPrimaryNodeSeparator = "|epn|";
    private final String profileToken = "|_profname_|";
    private final String sortSeparator = "|sort|";
    int docToggle;
    boolean backward;
    /**
     * Titles from the last hierList call, each a HierTitle; null until exec runs or when the
     * broker returns none, and then sendContent writes nothing.
     */
    Vector result;
    String docTitle = null;

    @Override
    public void sendContent(Writer w) throws IOException, SQLException {
        if (result == null) {
            return;
        }
        for (int i = 0; i < result.size(); i++) {
            String titolo;
            // The first title, and every title when bit 2 of optTupleValue is set, uses the richer
            // toXML that takes the archive, a server connection and the separator; the rest use
            // the plain form.
            if (i == 0 || ((optTupleValue & 2) != 0)) {
                titolo = ((HierTitle) result.get(i)).toXML(extrawayArchive, rq.connessione.getBroker()
                        .getServerConnection(rq.connessione.getConnection()),
                        "\u00a7\u00a7", true);
            } else {
                titolo = ((HierTitle) result.get(i)).toXML();
            }

            // Removes the first profile marker: it truncates if the marker ends the string,
            // otherwise it splices the two sides together. It then cuts from |ET| up to, not
            // including, the next quote, so name|ET|xyz" becomes name".
            int index_from = titolo.indexOf(profileToken);
            if (index_from != -1) {
                int index_to = index_from + profileToken.length();
                if (index_to == titolo.length()) {
                    titolo = titolo.substring(0, index_from);
                } else if (index_to < titolo.length()) {
                    String titolo_pre = titolo.substring(0, index_from);
                    String titolo_post = titolo.substring(index_to);
                    titolo = titolo_pre + titolo_post;
                }
                int index2 = titolo.indexOf("|ET|");
                if (index2 != -1) {
                    int index3 = titolo.indexOf("\"", index2);
                    titolo = titolo.substring(0, index2) + titolo.substring(index3);
                }
            }
            // The same step again, so at most two profile markers are removed from each title.
            index_from = titolo.indexOf(profileToken);
            if (index_from != -1) {
                int index_to = index_from + profileToken.length();
                if (index_to == titolo.length()) {
                    titolo = titolo.substring(0, index_from);
                } else if (index_to < titolo.length()) {
                    String titolo_pre = titolo.substring(0, index_from);
                    String titolo_post = titolo.substring(index_to);
                    titolo = titolo_pre + titolo_post;
                }
                int index2 = titolo.indexOf("|ET|");
                if (index2 != -1) {
                    int index3 = titolo.indexOf("\"", index2);
                    titolo = titolo.substring(0, index2) + titolo.substring(index3);
                }
            }

            // Drops the title attribute's text up to and including the sort marker: in
            // title="abc|sort|Real" the span from title= through |sort| becomes title=", giving
            // title="Real". Assumes title= comes before the marker.
            int index_to = titolo.indexOf(sortSeparator);
            if (index_to != -1) {
                index_to += sortSeparator.length();
                index_from = titolo.indexOf("title=");
                StringBuffer titoloSF = new StringBuffer(titolo);
                titoloSF = titoloSF.replace(index_from, index_to, "title=\"");
                titolo = titoloSF.toString();
            }
            // The same for the end-of-primary-node marker; both are then repeated for titlePath=,
            // which indexOf("title=") cannot match because of the P.
            index_to = titolo.indexOf(endPrimaryNodeSeparator);
            if (index_to != -1) {
                index_to += endPrimaryNodeSeparator.length();
                index_from = titolo.indexOf("title=");
                StringBuffer titoloSF = new StringBuffer(titolo);
                titoloSF = titoloSF.replace(index_from, index_to, "title=\"");
                titolo = titoloSF.toString();
            }
            index_to = titolo.indexOf(sortSeparator);
            if (index_to != -1) {
                index_to += sortSeparator.length();
                index_from = titolo.indexOf("titlePath=");
                StringBuffer titoloSF = new StringBuffer(titolo);
                titoloSF = titoloSF.replace(index_from, index_to, "titlePath=\"");
                titolo = titoloSF.toString();
            }
            index_to = titolo.indexOf(endPrimaryNodeSeparator);
            if (index_to != -1) {
                index_to += endPrimaryNodeSeparator.length();
                index_from = titolo.indexOf("titlePath=");
                StringBuffer titoloSF = new StringBuffer(titolo);
                titoloSF = titoloSF.replace(index_from, index_to, "titlePath=\"");
                titolo = titoloSF.toString();
            }

            w.write(titolo);
        }
    }

    /**
     * Adds the paging values to the base attributes; docTitle is written only when the broker
     * supplied a start title.
     */
    public void sendAttributes(Writer w) throws IOException {
        super.sendAttributes(w);
        sendAttribute(w, "docToggle", Integer.toString(docToggle));
        sendAttribute(w, "pos", Integer.toString(position));
        sendAttribute(w, "count", Integer.toString(foundCount));

        if (docTitle != null) {
            sendAttribute(w, "docTitle", docTitle);
        }
    }

    /**
     * super.exec() runs the base class's exec, not the override below, so this class's exec must
     * still be called to load the list.
     */
    public Hierbrowser(Request request, IResponseContext ctx) throws Exception {
        super(request, ctx);
        super.exec();
    }

    @Override
    public IResponse exec() throws SQLException, UnsupportedEncodingException {
        // The direction code passed to hierList is 2 when backward is true and 1 otherwise.
        docToggle = rq.readParameterValue(docToggleTupleName, docToggleDefaultValue);
        backward = rq.readParameterValue(backwardTupleName, backwardDefaultValue);

        BrowseExtras bExtras = new BrowseExtras(hierStatus, docToggle);
        result = rq.connessione.getBroker().hierList(rq.connessione.getConnection(),
                extrawayArchive, docStart, backward ? 2 : 1, hierCount, bExtras);
        if (result != null) {
            hierStatus = bExtras.readStatus();
            docTitle = bExtras.startTitle;
            // There is a slot before the page unless its first title is the first overall, and one
            // after it unless its last title is the last. With 10 titles and both slots, pos is 1
            // and count is 12; a complete list of 10 gives pos 0 and count 10. firstElement and
            // lastElement need a non-empty Vector.
            boolean upEnabled = !((HierTitle) result.firstElement()).isFirst();
            boolean downEnabled = !((HierTitle) result.lastElement()).isLast();
            position = upEnabled ? 1 : 0;
            foundCount = position + result.size() + (downEnabled ? 1 : 0);
        }
        return this;
    }
}
