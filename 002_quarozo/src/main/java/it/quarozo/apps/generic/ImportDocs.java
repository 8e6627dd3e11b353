package it.quarozo.apps.generic;

import it.quarozo.apps.code.PersonalRights;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.broker.ServerObserver;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Date;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Imports into the current archive the documents of a zip file made by the export
 * (Exportdocs_response: the exported XML file, whose root holds the documents, and optionally
 * "attachments.simultar.gz", a gzipped tar holding one entry per attachment, named by its id: with
 * importAttach each is stored again and the documents' xw:file point at the new ids). Each document is looked up with the univocity query: a new one is
 * saved, a found one is replaced (or merged by a custom method) only when updating is enabled.
 * Run by the Loadingbar.
 */
public class ImportDocs {
	protected static Log log = LogFactory.getLogger(ImportDocs.class);

	/** Name of the attachments entry written by Exportdocs_response. */
	public static final String ATTACHMENTS_ENTRY = "attachments.simultar.gz";

	ServerObserver observer = null;
	protected Connessione connessione;
	/** Query with $xpath$ placeholders, replaced by the values of the imported document. */
	protected String univocity;
	/** Name of the root element of the documents to import. */
	protected String pne;
	String nomePersonaUff;
	String codPersona;
	String specificAppCode;
	String specificDbCode;
	String personalRightsEnc;
	PersonalRights personalRights;
	String importAttach;
	protected boolean update;

	public ImportDocs(Connessione connessione, String univocity, String pne, String nomePersonaUff, String codPersona, String specificAppCode, String specificDbCode, String personalRightsEnc, PersonalRights personalRights, String importAttach, Boolean update) {
		this.connessione = connessione;
		this.univocity = univocity;
		this.pne = pne;
		this.nomePersonaUff = nomePersonaUff;
		this.codPersona = codPersona;
		this.specificAppCode = specificAppCode;
		this.specificDbCode = specificDbCode;
		this.personalRightsEnc = personalRightsEnc;
		this.personalRights = personalRights;
		this.importAttach = importAttach;
		this.update = update.booleanValue();
	}

	public void setObserver(ServerObserver observer) {
		this.observer = observer;
	}

	/**
	 * Imports the documents named pne of the zip file, which is deleted at the end. The observer's
	 * custom data receive, in order, the number of documents saved as new, updated, left out
	 * (already present and not updated) and failed.
	 *
	 * @param zipPath the uploaded zip file
	 * @param customUpdateMethod if not empty, the public method of this class called as
	 *        XMLDocumento m(XMLDocumento saved, XMLDocumento imported) to build the updated
	 *        document; otherwise the imported document replaces the saved one
	 */
	public void importFromZipFile(String zipPath, String customUpdateMethod) throws Exception {
		XMLDocumento export = null;
		Map<String, String> newIds = new HashMap<String, String>();
		ZipFile zip = new ZipFile(zipPath);
		try {
			for (Enumeration e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				if (entry.getName().equals(ATTACHMENTS_ENTRY)) {
					if (importAttach.equalsIgnoreCase("true") || importAttach.equalsIgnoreCase("on"))
						importAttachments(new GZIPInputStream(zip.getInputStream(entry)), newIds);
				} else if (!entry.isDirectory() && export == null) {
					SAXReader reader = new SAXReader();
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					export = new XMLDocumento(reader.read(new ByteArrayInputStream(zip.getInputStream(entry).readAllBytes())));
				}
			}
		} finally {
			zip.close();
			new File(zipPath).delete();
		}
		if (export == null) throw new Exception("Nessun documento da importare");

		List docs = pne.length() > 0 ? export.getRootElement().elements(pne) : export.getRootElement().elements();
		log.info("ImportDocs.importFromZipFile(): importing " + docs.size() + " documents into " + connessione.getDb());
		if (observer != null) {
			observer.openStat(docs.size());
			observer.jobStatus = new StringBuffer("Importazione dei documenti");
		}
		int inserted = 0, updated = 0, skipped = 0, failed = 0;
		for (int i = 0; i < docs.size(); i++) {
			XMLDocumento doc = new XMLDocumento(((Element) docs.get(i)).createCopy());
			for (Iterator f = doc.selectNodes("//xw:file/@name | //xw:file/@der_from").iterator(); f.hasNext();) {
				Node id = (Node) f.next();
				if (newIds.containsKey(id.getText())) id.setText(newIds.get(id.getText()));
			}
			XmlDoc xDoc = null;
			try {
				String query = getUnivocityQuery(doc);
				Selezione sel = new Selezione(connessione);
				int elements = query.length() > 0 ? sel.Search(query, null, "", 0, 0) : 0;
				if (elements == 0) {
					new XmlDoc(null, 0, doc, connessione).save();
					inserted++;
				} else if (elements > 1) {
					storeWarning("Documento " + (i + 1) + ": la query di univocit\u00e0 " + query + " trova " + elements + " documenti");
					failed++;
				} else if (!update) {
					skipped++;
				} else {
					xDoc = new XmlDoc(sel.getSelId(), 0, -1, connessione);
					xDoc.loadAndLock();
					if (customUpdateMethod != null && customUpdateMethod.length() > 0)
						doc = (XMLDocumento) getClass().getMethod(customUpdateMethod, XMLDocumento.class, XMLDocumento.class).invoke(this, xDoc.getDocument(), doc);
					new Storia(doc, GenericUtils.getData(new Date()), GenericUtils.getOra(new Date())).addModifica(codPersona, "", nomePersonaUff, "", "importazione");
					xDoc.setDocument(doc);
					xDoc.save();
					updated++;
				}
			} catch (Exception e) {
				log.error("ImportDocs.importFromZipFile(): got exception importing document " + (i + 1) + ":", e);
				storeWarning("Documento " + (i + 1) + ": " + e.getMessage());
				try { if (xDoc != null) xDoc.unlock(); } catch (Exception u) { log.error("ImportDocs.importFromZipFile(): got exception unlocking document " + (i + 1) + ":", u); }
				failed++;
			}
			if (observer != null) observer.updateDoc(i + 1);
		}
		log.info("ImportDocs.importFromZipFile(): new " + inserted + ", updated " + updated + ", skipped " + skipped + ", failed " + failed);
		if (observer != null) {
			observer.jobStatus = new StringBuffer();
			if (!(observer.customData instanceof Vector)) observer.customData = new Vector();
			((Vector) observer.customData).add(Integer.toString(inserted));
			((Vector) observer.customData).add(Integer.toString(updated));
			((Vector) observer.customData).add(Integer.toString(skipped));
			((Vector) observer.customData).add(Integer.toString(failed));
		}
	}

	/** Stores the attachments of a tar stream in the archive, mapping each old id to the new one. */
	private void importAttachments(java.io.InputStream tar, Map<String, String> newIds) throws IOException, java.sql.SQLException {
		DataInputStream in = new DataInputStream(tar);
		byte[] header = new byte[512];
		while (true) {
			in.readFully(header);
			String id = new String(header, 0, 100, StandardCharsets.ISO_8859_1).trim();
			if (id.length() == 0) break;
			byte[] content = new byte[Integer.parseInt(new String(header, 124, 11, StandardCharsets.ISO_8859_1).trim(), 8)];
			in.readFully(content);
			in.skipBytes((512 - content.length % 512) % 512);
			newIds.put(id, connessione.getBroker().addAttach(connessione.getConnection(), connessione.getDb(), content, id, false));
		}
	}

	/**
	 * @return the univocity query with each $xpath$ replaced by the value found in the document,
	 *         or "" if there is no query or a value is missing
	 */
	protected String getUnivocityQuery(XMLDocumento doc) {
		StringBuilder result = new StringBuilder();
		int pos = 0, start, stop;
		while ((start = univocity.indexOf('$', pos)) >= 0 && (stop = univocity.indexOf('$', start + 1)) > 0) {
			Node n = doc.selectSingleNode(univocity.substring(start + 1, stop));
			if (n == null || n.getText().length() == 0) return "";
			result.append(univocity, pos, start).append(n.getText());
			pos = stop + 1;
		}
		return result.append(univocity.substring(pos)).toString();
	}

	private void storeWarning(String s) {
		log.warn("ImportDocs: " + s);
		if (observer != null) observer.storeWarning(s + "<br/>");
	}
}
