package it.quarozo.xway4jasper;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.Documento;
import it.quarozo.apps.generic.Selezione;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.broker.ServerObserver;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.util.Vector;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.data.JRAbstractTextDataSource;

import org.dom4j.Element;

/**
 * eXtraWay data source: one record per document the user may see. The value of a field is the
 * XPath of its description (or, without one, its name) evaluated on the document's root element,
 * as JRXmlDataSource does on the selected nodes, so the same report serves both sources.
 */
public class JRXWDataSource extends JRAbstractTextDataSource {

	protected Connessione connessione;
	protected Documento documento;
	protected JRXWRights rights;
	protected ServerObserver observer = null;
	/** the positions of the documents to be printed, given to Documento.getDoc */
	protected int[] positions;
	protected int current = -1;
	protected Element root = null;
	protected static Log log = LogFactory.getLogger(JRXWDataSource.class);

	/**
	 * @param qr the selection; null for the single physical document pos
	 * @param pos the document's position in qr, or -1 for the whole selection
	 * @param selectedDocs the 1-based document numbers (Integer) of the selection to be printed, null for all
	 * @param rights the user rights, null for no check
	 */
	public JRXWDataSource(Connessione conn, QueryResult qr, int pos, Vector selectedDocs, JRXWRights rights) {
		connessione = conn;
		this.rights = rights;
		// A single document: position pos of qr, or with no qr the physical document pos, read
		// without a selection.
		if (qr == null || pos >= 0) {
			documento = new Documento(conn, qr == null ? null : new Selezione(conn, qr, false));
			positions = new int[] { pos };
		} else {
			// same order as Print_selection
			documento = new Documento(conn, new Selezione(conn, qr));
			// selectedDocs are 1-based, so {1, 4} gives positions {0, 3}. Without them it is every
			// position of qr in order.
			positions = new int[selectedDocs == null ? qr.elements : selectedDocs.size()];
			for (int i = 0; i < positions.length; i++)
				positions[i] = selectedDocs == null ? i : ((Integer) selectedDocs.get(i)).intValue() - 1;
		}
	}

	/** The observer is told the number of documents and then each document read. */
	public void setObserver(ServerObserver observer) {
		this.observer = observer;
		// Calls openStat at once, so observer must not be null and positions must already be set.
		observer.openStat(positions.length);
	}

	public boolean next() throws JRException {
		try {
			// Documents the user may not see are skipped, so records are only visible documents.
			// current is never reset, so next keeps returning false after the end.
			while (++current < positions.length) {
				if (observer != null)
					observer.updateDoc(current + 1);
				XMLDocumento doc = new XMLDocumento(documento.getDoc(positions[current]).XML());
				if (rights == null || rights.userCanSeeDoc(doc, connessione.getDb())) {
					root = doc.getRootElement();
					return true;
				}
				log.info("JRXWDataSource.next(): document at position " + positions[current] + " not visible to the user: skipped");
			}
			return false;
		} catch (Exception ex) {
			throw new JRException(ex);
		}
	}

	public Object getFieldValue(JRField field) throws JRException {
		String xpath = field.getDescription() != null && field.getDescription().length() > 0 ? field.getDescription() : field.getName();
		// An XPath matching nothing gives "".
		String text = root.valueOf(xpath);
		// Empty text is null for non-String fields, so "" is never converted, e.g. to a number.
		// String fields get "".
		return text.length() == 0 && field.getValueClass() != String.class ? null : convertStringValue(text, field.getValueClass());
	}
}
