/*
 * Drives the edit lifecycle of an archive record: depending on xverb it unlocks, removes one
 * record or a whole selection, prepares a copy for repeat-new, saves a submitted edit, loads and
 * locks a record for editing, or prepares a blank or pre-filled form for a new record. On save,
 * the XML is either built from scratch or reloaded, then rewritten by the '*'-prefixed action
 * tuples (internal references, files, images, rights) and the '.'-prefixed path tuples, stamped in
 * its history, checked against its stored print and handed to the save routine. That routine sends
 * the XML to the broker, picks the next page and mails the people assigned to the record. The
 * steps share their results through fields: the document, its lock, the root names, the parsed '*'
 * tuples, the collected mail recipients, the size-alert text and the saved record id. sendContent
 * and the attribute writer output what exec left in those fields, so they read state that exec has
 * to fill first.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.code.CryptoUtils;
import it.quarozo.apps.code.Rights;
import it.quarozo.apps.generic.ext.IDocedit;
import it.quarozo.apps.generic.ext.IDoceditDecorator;
import it.quarozo.apps.generic.interoperability.Interoperabilita;
import it.quarozo.apps.generic.mail.EMail;
import it.quarozo.apps.generic.misc.Files_x;
import it.quarozo.apps.generic.misc.JXMLTitles;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.apps.generic.utils.db.ArchiveConfFile;
import it.quarozo.apps.workflow.WorkflowLauncher;
import it.quarozo.apps.workflow.WorkflowManager;
import it.quarozo.apps.workflow.WorkflowUtils;
import it.quarozo.broker.ServerConnection;
import it.quarozo.broker.ServerObserver;
import it.quarozo.broker.XMLCommand;
import it.quarozo.db.Db;
import it.quarozo.db.Doc;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Text;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Implements both the edit interface and its decorator interface. Each public entry point (exec,
 * salva, sendAttributes) casts the inherited decorator field to IDoceditDecorator and calls the
 * matching underscore-prefixed method, so a decorator can wrap that method; when the decorator is
 * this object, the implementations below run directly.
 */
public class Docedit extends Response implements IDocedit, IDoceditDecorator {

	/**
	 * When true, the save path and the load-for-edit path no longer reject the user, even if both
	 * userCanEditDoc and userCanEditMinuta return false. It is protected, so subclasses can set
	 * it.
	 */
	protected boolean specificEditExtension = false;
	
	/**
	 * When false, a "ripetinuovo" xverb skips its branch in _doceditExec and falls through the
	 * else-if chain: it reaches the load-and-lock branch when docNumber is positive, otherwise the
	 * new-document branch.
	 */
	protected boolean execGenericRipetiNuovo = true;
	

	/**
	 * Base for this class's error codes; DocEdit_GETNUMDOC (1401) is the vendor code of the
	 * SQLException thrown when the selection named by selId cannot be found.
	 */
	private static final int DocEdit_BASEERROR = 1400;
	private static final int DocEdit_GETNUMDOC = DocEdit_BASEERROR + 1;
	
	/**
	 * These xverb values are compared with xverb in _doceditExec, and each one selects a branch of
	 * its dispatch.
	 */
	public final static String unlockXverbTupleValue = "unlock";

	public final static String saveXverbTupleValue = "save";

	public final static String lockXverbTupleValue = "lock";

	public final static String removeXverbTupleValue = "remove";
	
	
	/**
	 * When true, a remove request skips the broker's removeDoc call, the folder-keeper mail, the
	 * interoperability notice and the workflow closing. The record is still dropped from the
	 * current selection and the page still moves on.
	 */
	protected boolean fakeRemove = false;

	public final static String removeSelXverbTupleValue = "removesel";

	public final static String ripetiNuovoTupleValue = "ripetinuovo";

	/**
	 * Name of the parameter holding the root element name of the record; _doceditExec falls back
	 * to "doc" when the parameter is absent.
	 */
	public final static String pneTupleName = "pne";

	public final static String pnceTupleName = "pnce";


	public final static String lockTupleName = "lock";
	public final static String docTupleName = "doc";
	public final static String fileTupleName = "file";
	public final static String revSelTupleName = "revSel";

	/**
	 * Parameters used when the form is opened from a lookup to create a new record: lookup_new
	 * carries the "db=...;fillField=...;" spec and lookup_fieldVal the value to pre-fill.
	 */
	private final String newrecordTupleName = "lookup_new";
	private final String fieldValTupleName = "lookup_fieldVal";
	private final String fromLookupTupleName = "fromLookup";

	private String newRecord;
	private String fieldVal;
	/**
	 * Lookup state, sent as the fromLookup attribute whenever it is non-empty. It starts as
	 * "false", becomes "true" when a lookup_new spec is present, is re-read from the parameter on
	 * insert-save, where "true" is turned into "close", and in that state showPage stays on this
	 * response and returns the new record id.
	 */
	private String fromLookup = "false";

	/**
	 * Lock token returned by loadAndLock. It is passed to every two-argument XMLCommand that gives
	 * up an edit, and to the save command, which gets null in its place when the token is empty.
	 */
	protected String theLock;
	/**
	 * Lock obtained on a draft being protocolled (bozzaDaProt starting with "DOC"). It replaces
	 * theLock before the save and before a lock is given up on a rights error.
	 */
	protected String bLock;
	protected String thePne;
	protected String thePnce;
	/**
	 * The XML being edited or saved. It is null for a blank new form and after showPage finishes;
	 * sendContent writes it out, or writes an empty string when it is null.
	 */
	public XMLDocumento theDocument = null;
	protected int docPosition;
	/**
	 * Physical id of the target record, taken from the selection entry at the resolved position
	 * when selId is set, otherwise physDoc itself.
	 */
	protected int docNumber;
	/**
	 * Response returned by _doceditExec. It starts as this and is replaced by a query, showdoc or
	 * error response when a branch navigates elsewhere.
	 */
	protected Response resp;
	/**
	 * Date and time strings taken from one Date at the start of a save, so the history entry and
	 * the attachment handlers share the same timestamp.
	 */
	protected String data;
	protected String ora;
	protected boolean edit = false;
	protected boolean editMinuta = false;
	/**
	 * When true, a print mismatch found while loading for edit only adds a warning instead of
	 * refusing the edit, and the modify-save path skips its check of the stored print against the
	 * original files.
	 */
	protected boolean canReCalculateImpronta = false;
	
	/**
	 * Text describing attachments that went over the alert size. It starts from the filesWithSize
	 * parameter, grows with the output of each Files or Immagini pass, and a non-empty value
	 * triggers the alert mail in showPage.
	 */
	private String filesWithSize;
	

	private String errMsg = "Impossibile portare a termine l'operazione richiesta";
	private String errMsg1 = "Non si dispone dell'autorizzazione necessaria";

	/**
	 * Personal codes (or vectors of codes) to notify after the save. They are filled from the
	 * draft's internal references or by RifInterni during save; showPage mails every non-null one,
	 * and _salva nulls all of them on a unique-value error so nobody is notified.
	 */
	private String sendMailRecipientRPA;
	private String sendMailRecipientOP;
	private String sendMailRecipientOPM;
	private String sendMailRecipientITF;
	private Vector sendMailRecipientsCC;
	private Vector sendMailRecipientsCDS;
	private String sendMailRecipientRPAM;

	/**
	 * Subfolder context parameters. They are read in the constructor and echoed back as attributes
	 * only when fasc_numero_sottofasc is non-empty.
	 */
	protected String fasc_numero_sottofasc="", physDoc_sottofasc="", nome_persona_sottofasc="", nome_uff_sottofasc="", cod_persona_sottofasc="", cod_uff_sottofasc="", tipo_uff_sottofasc="", classif_sottofasc="", classif_cod_sottofasc="";
	/**
	 * A value starting with "DOC" marks a save that protocols an existing draft (physDoc) instead
	 * of a plain insert or modify.
	 */
	protected String bozzaDaProt="";
	
	/**
	 * Parallel vectors: index i of vkey holds the name of the i-th '*' action tuple without its
	 * star, and index i of vval holds its value. ivkey and ivval keep the subset handed to the
	 * image collector: 'iagent_' keys, plus 'x_files.' keys on insert, plus '.immagini' path
	 * tuples.
	 */
	protected Vector vkey = new Vector();
	protected Vector vval = new Vector();
	protected Vector ivkey = new Vector();
	protected Vector ivval = new Vector();

	/**
	 * Progress sink for deleteSelection; while it is null, the status and phase methods below do
	 * nothing.
	 */
	protected ServerObserver observer;

	/**
	 * Attachment limits resolved in the constructor. Each first tries the table-specific property,
	 * then the global one; an empty value means the attribute is not sent.
	 */
	protected String thumbMaxDim;
	protected String sizeMaxImg;
	protected String sizeMaxFile;
	/**
	 * The dbTable parameter with every '@' removed, used as the prefix of per-table properties
	 * such as "<table>.jxmlt" and "<table>.rpm".
	 */
	protected String Tableorigin;
	protected String personalView = "";
	
	/**
	 * Copy of the stored record taken before any submitted tuple is applied on modify. It feeds
	 * Files_x and the print check, so both can compare against the record as it was.
	 */
	protected XMLDocumento originaleDocToModify;
	
	/**
	 * Raw broker reply to the save command; its first ndoc value is parsed into savedPhysDoc, and
	 * showPage parses it again for lookup returns.
	 */
	protected String saveOperationResult;	
	
	/**
	 * True when physDoc was already non-zero once the superclass's exec had run in the
	 * constructor.
	 */
	private boolean isModify = false;
	private String wfId;
	private String wfAction;
	private String wfDoc;
	private String wfText;
	private String wfLock;
	private String wfSelId;
	private int wfPos;
	/**
	 * Workflow context echoed back unchanged as attributes; wfPos and wfFCount are read with -1000
	 * and -1 passed as defaults.
	 */
	private int wfFCount;
	
	/**
	 * Lazily loaded copy of the record as saved, shared by the notification mails and the
	 * size-alert mail so that it is fetched at most once.
	 */
	private XMLDocumento savedDoc = null;
	/**
	 * Id parsed from the save reply; it stays 0 when nothing was saved, which also keeps the
	 * workflow launch in _doceditExec from running.
	 */
	protected int savedPhysDoc = 0;


	/**
	 * Runs the superclass's exec first, so that physDoc and the other inherited request state are
	 * in place before this constructor reads its own parameters and derives isModify.
	 */
	public Docedit(Request rq, IResponseContext ctx) throws Exception {
		super(rq, ctx);

		super.exec();

		fasc_numero_sottofasc = rq.readParameterValue("fasc_numero_sottofasc");
		physDoc_sottofasc = rq.readParameterValue("physDoc_sottofasc");
		nome_persona_sottofasc = rq.readParameterValue("nome_persona_sottofasc");
		nome_uff_sottofasc = rq.readParameterValue("nome_uff_sottofasc");
		cod_persona_sottofasc = rq.readParameterValue("cod_persona_sottofasc");
		cod_uff_sottofasc = rq.readParameterValue("cod_uff_sottofasc");
		tipo_uff_sottofasc = rq.readParameterValue("tipo_uff_sottofasc");
		classif_sottofasc = rq.readParameterValue("classif_sottofasc");
		classif_cod_sottofasc = rq.readParameterValue("classif_cod_sottofasc");
		bozzaDaProt = rq.readParameterValue("bozzaDaProt");
		
		if(this.physDoc!=0){
			isModify = true;
		}

		// "@doc" and "doc" both give "doc", so per-table property names never contain '@'.
		Tableorigin=rq.readParameterValue("dbTable","").replaceAll("@","");
		
		String n;

		// Example: with Tableorigin "doc", "doc.sizeMaxImg(KB)" is read first, then
		// "sizeMaxImg(KB)", and an empty result leaves sizeMaxImg as "". thumbMaxDim falls back to
		// "120" instead of "".
		if((n=readProperty(Tableorigin+".sizeMaxImg(KB)", "")).length()>0)
			sizeMaxImg = n;
		else
		if((n=readProperty("sizeMaxImg(KB)", "")).length()>0)
			sizeMaxImg = n;
		else
			sizeMaxImg = "";

		if((n=readProperty(Tableorigin+".sizeMaxFile(KB)", "")).length()>0)
			sizeMaxFile = n;
		else
		if((n=readProperty("sizeMaxFile(KB)", "")).length()>0)
			sizeMaxFile = n;
		else
			sizeMaxFile = "";

		if((n=readProperty(Tableorigin+".thumbMaxDim(px)", "")).length()>0)
			thumbMaxDim = n;
		else
		if((n=readProperty("thumbMaxDim(px)", "")).length()>0)
			thumbMaxDim = n;
		else
			thumbMaxDim = "120";

		wfId = rq.readParameterValue("wfId");
		wfAction = rq.readParameterValue("wfAction");
		wfDoc = rq.readParameterValue("wfDoc");
		wfText = rq.readParameterValue("wfText");
		wfLock = rq.readParameterValue("wfLock");
		wfSelId = rq.readParameterValue("wfSelId");
		wfPos = rq.readParameterValue("wfPos", -1000);
		wfFCount = rq.readParameterValue("wfFCount", -1);

	}

	/**
	 * The record XML is written before the superclass's content, so it comes first in the output
	 * stream.
	 */
	public void sendContent(Writer w) throws Exception {
		if (theDocument != null) {
			String theDocXml = theDocument.getStringDocument();
			log.trace("Docedit.sendContent(): sending content:\r\n" + theDocXml);
			w.write(theDocXml);
		} else
			w.write("");
		super.sendContent(w);
	}

	/**
	 * Writes the inherited attributes first, then the record's root names, lock, position and
	 * count, the lookup and subfolder context, the personal view to use, the attachment limits,
	 * the visibility labels and the workflow echo.
	 */
	public void _doceditSendAttributes(Writer w) throws IOException {
		super.sendAttributes(w);

		sendAttribute(w, pneTupleName, thePne);
		sendAttribute(w, pnceTupleName, thePnce);
		sendAttribute(w, lockTupleName, theLock);
		sendAttribute(w, "pos", Integer.toString(position));
		sendAttribute(w, "count", Integer.toString(foundCount));

		// lookup_new is only written when newRecord was set, either by the new-document branch or
		// by showPage after a lookup save.
		if (fromLookup.length() > 0) {
			sendAttribute(w, fromLookupTupleName, fromLookup);
			if (newRecord != null)
				sendAttribute(w, newrecordTupleName, newRecord);
		}

		if (fasc_numero_sottofasc.length() > 0) {

			// With insSottofascInFascUOR set to "Si", a subfolder whose office equals the user's
			// office, for a user holding right RIS38, is shown with the current user's name, code
			// and office name. The office code and type are kept as sent.
			if (readProperty("insSottofascInFascUOR", "No").equals("Si")) {
				if (cod_uff_sottofasc.equals(codUff) && personalRights.getBooleanValue(personalRightsEnc, specificAppCode + "-" + specificDbCode + "-" + "RIS38")) {
					nome_persona_sottofasc = nomePersona;
					cod_persona_sottofasc = codPersona;
					nome_uff_sottofasc = nomeUff;
				}
			}

			sendAttribute(w, "fasc_numero_sottofasc", fasc_numero_sottofasc);
			sendAttribute(w, "physDoc_sottofasc", physDoc_sottofasc);
			sendAttribute(w, "nome_persona_sottofasc", nome_persona_sottofasc);
			sendAttribute(w, "nome_uff_sottofasc", nome_uff_sottofasc);
			sendAttribute(w, "cod_persona_sottofasc", cod_persona_sottofasc);
			sendAttribute(w, "cod_uff_sottofasc", cod_uff_sottofasc);
			sendAttribute(w, "tipo_uff_sottofasc", tipo_uff_sottofasc);
			sendAttribute(w, "classif_sottofasc", classif_sottofasc);
			sendAttribute(w, "classif_cod_sottofasc", classif_cod_sottofasc);
		}
		// A new record with no selection takes its personal view from the repertory code, through
		// a stub document whose root named thePne holds only repertorio/@cod, or else from an
		// explicit personalView parameter. An existing record takes its view from theDocument.
		if (physDoc == 0 && selId.length() == 0) {
			String codice_rep=rq.readParameterValue("codice_rep");
			if(codice_rep.length()>0){
				XMLDocumento document = new XMLDocumento(DocumentHelper.createElement(thePne));
				Element el=DocumentHelper.createElement("repertorio");
				el.addAttribute("cod", codice_rep);
				document.getRootElement().add(el);
				personalView=getPersonalView(document);
			}else
				if(rq.readParameterValue("personalView").length()>0){
					personalView=getPersonalViewByPath(rq.readParameterValue("personalView"), rq.readParameterValue("personalView"));
				}
		}else
			personalView=getPersonalView(theDocument);

		if(personalView.length()>0)
			sendAttribute(w, "personalViewToUse", personalView);

		
		if (sizeMaxImg.length() > 0)
			sendAttribute(w, "sizeMaxImg", sizeMaxImg);

		if (sizeMaxFile.length() > 0)
			sendAttribute(w, "sizeMaxFile", sizeMaxFile);

		if (thumbMaxDim.length() > 0)
			sendAttribute(w, "thumbMaxDim", thumbMaxDim);

		// Builds a query-string shaped list of the four visibility labels; each property defaults
		// to a singular|plural pair.
		String dicitVis = "dicitPubblico=" + readProperty("dicitPubblico", "Pubblico|Pubblici");
		dicitVis += "&dicitRiservato=" + readProperty("dicitRiservato", "Riservato|Riservati");
		dicitVis += "&dicitAltConf=" + readProperty("dicitAltamenteConfidenziale", "Altamente Confidenziale|Altamente Confidenziali");
		dicitVis += "&dicitSegreto=" + readProperty("dicitSegreto", "Segreto|Segreti");
		sendAttribute(w, "dicitVis", dicitVis);
		
		sendAttribute(w, "wfId", wfId);
		sendAttribute(w, "wfAction", wfAction);
		sendAttribute(w, "wfDoc", wfDoc);
		sendAttribute(w, "wfText", wfText);
		sendAttribute(w, "wfLock", wfLock);
		sendAttribute(w, "wfSelId", wfSelId);
		sendAttribute(w, "wfPos", String.valueOf(wfPos));
		sendAttribute(w, "wfFCount", String.valueOf(wfFCount));

		// The ripetinuovo branch clears xverb, so a repeat-new page also reaches this call through
		// the empty-xverb test.
		if(xverb.equals("modify") || xverb.equals(ripetiNuovoTupleValue) || xverb.length()==0)
			hideXPathRight( specificAppName, rq.connessione.getDb(), theDocument, responseDocument, personalRightsEnc);
	}

	@Override
	public IResponse exec() throws Exception {
		return exec(true);
	}

	/**
	 * Reads the lock and the two root names, resolves docNumber, then dispatches on xverb.
	 * Branches that fail return an error response at once; the others leave their target in resp,
	 * which is returned at the end after the optional lookup functionality flag.
	 */
	public IResponse _doceditExec(boolean toSave) throws Exception {

		resp = this;

		theLock = rq.readParameterValue(lockTupleName);
		thePnce = rq.readParameterValue(pnceTupleName);
		thePne = rq.readParameterValue(pneTupleName, docTupleName);

		QueryResult qr = null;
		boolean reversePosition = false;
		int selPos = -1;

		// Selections whose id does not start with "3co" are addressed from the end. Example: 10
		// elements and position 2 give selPos 10-1-2 = 7; a "3co" selection keeps selPos at 2.
		if (selId.length() > 0) {
			docPosition = position;
			qr = getSearch(rq, rq.highwayDb, selId);
			if (!selId.startsWith("3co")) {
				reversePosition = true;
			}

			if (qr == null) {throw new SQLException("Invalid selId", "Unknown", DocEdit_GETNUMDOC);}

			selPos = reversePosition ? qr.elements - 1 - position : position;
			docNumber = rq.connessione.getBroker().getNumDoc(rq.connessione.getConnection(), rq.highwayDb, qr, selPos);

		} else {
			// Without a selection, physDoc is the target, and docPosition is its zero-based index
			// (physDoc - 1).
			docNumber = physDoc;
			docPosition = physDoc - 1;
		}

		// The command is built from the record number and the lock only, the same two-argument
		// form the error paths use to give up an edit. The page then goes to a query or to the
		// showdoc view, depending on destPage; any other destPage keeps this response.
		if (xverb.equals(unlockXverbTupleValue)) {

			theLock = rq.readParameterValue(lockTupleName);
			
			XMLCommand theCommand = new XMLCommand(docNumber, theLock);
			rq.connessione.getBroker().XMLCommand(rq.connessione.getConnection(), rq.highwayDb, theCommand.toString());


			if (destPage.compareTo("query") == 0) {


				Query queryResponse = (Query)rq.buildResponse("query");
				queryResponse.exec("", dbTable);
				resp = queryResponse;
			} else if (destPage.compareTo("showdoc") == 0) {

				Showdoc docResponse = (Showdoc)rq.buildResponse("showdoc");
				docResponse.setReloadPrevent("", selId, foundCount, docPosition);
				resp = docResponse;
			}

		} else if (xverb.equals(removeXverbTupleValue)) {

			// The record is loaded by physDoc, not docNumber, and its folder copy references are
			// added before the rights test, so the removal check sees them.
			Documento documento = new Documento(rq.connessione);
			Doc doc = documento.getPhysDoc(physDoc);
			XMLDocumento xmlContent = new XMLDocumento(doc.XML());
			log.info("Docedit._doceditExec(): adding fasc. CCs to loaded document...");
			GenericUtils.inserisciCCFascicolo(rq.connessione, xmlContent, false);

			repManager.initializeByRights(personalRightsEnc);

			Rights rights = new Rights(repManager);

			boolean canRemove = false;
			boolean removeFasc = false;

			// Folders and ordinary records use different removal rights, and removeFasc later
			// decides both the extra search refresh and the folder-keeper mail.
			if (xmlContent.getIUName().equals("fascicolo")) {
				canRemove = rights.userCanRemoveThisFascicolo(xmlContent, cod_sede, codUff, codPersona, doceditUOR, personalRights, personalRightsEnc, specificAppCode, specificDbCode, physDoc, getSpecificAppPropertyListWithDb("fascicoliSpeciali", specificAppName, rq.connessione.getDb()), mansioni, multiSocieta);
				
				removeFasc = true;
			} else {
				canRemove = rights.userCanRemoveThisDoc(xmlContent, cod_sede, codUff, codPersona, doceditUOR, personalRights, personalRightsEnc, specificAppCode, specificDbCode, groups, getSpecificAppPropertyListWithDb("fascicoliSpeciali", specificAppName, rq.connessione.getDb()), mansioni, multiSocieta);
			}

			if (!canRemove) {
				Errormsg errResponse = (Errormsg)rq.buildResponse("errormsg");
				errResponse.exec(errMsg, errMsg1, "showdoc", "history");
				return errResponse;
			}
			if (!fakeRemove) {
				rq.connessione.getBroker().removeDoc(rq.connessione.getConnection(), rq.highwayDb, docNumber);
			} else {
				log.warn("Docedit.exec(): fake remove requested! Removing document \"" + docNumber + "\" only from selection...");
			}

			// For a folder the search is run again before the entry is dropped. If selPos now
			// points past the end it steps back one, or becomes -1 when it was 0. Example: 5
			// elements with selPos 4 leave 4 elements, so selPos becomes 3, and a reversed
			// selection shows position 4-1-3 = 0.
			if (qr != null) {
				if (removeFasc)
					qr = getSearch(rq, rq.highwayDb, selId);
				
				rq.connessione.getBroker().removeDocFromQueryResult(rq.connessione.getConnection(), rq.highwayDb, qr, selPos);

				if (qr.elements <= selPos) {
					if (selPos > 0) {
						selPos--;
					} else
						selPos = -1;
				}

				position = (reversePosition && selPos >= 0) ? qr.elements - 1 - selPos : selPos;
				foundCount = qr.elements;

			} else {
				// Without a selection the position moves forward while it is below dbTotDocs,
				// otherwise backward, and becomes -1 when it cannot move either way.
				if (position < dbTotDocs) {
					position++;
				} else if (position > 1) {position--;} else {position = -1;}
			}

			// Rewrites the verb parameters to a plain query and clears xverb, xxverb and
			// personalView before building the query response, so that response does not replay
			// the removal.
			if (position == -1 || selId.length() == 0) {
				rq.highwayVerb = "query";
				rq.writeParameterValue("verbo", rq.highwayVerb);
				rq.highwayXVerb = rq.highwayXXVerb = "";
				rq.writeParameterValue("xverb", rq.highwayXVerb);
				rq.writeParameterValue("xxverb", rq.highwayXXVerb);
				rq.writeParameterValue("personalView", "");
				Query qResponse = (Query)rq.buildResponse("query");

				qResponse.exec("", "");

				resp = qResponse;
			} else {
				Showdoc docResponse = (Showdoc)rq.buildResponse("showdoc");
				docResponse.setReloadPrevent("", selId, foundCount, position);
				resp = docResponse;
			}
			
			if (removeFasc && !fakeRemove) {
				RifInterni rifInterni = new RifInterni(xmlContent);
				String itfMatricola = rifInterni.getITFCodPersona();
				// The folder keeper is mailed only when the keeper property is set, the folder
				// names a keeper, and that keeper is not the current user.
				if (readProperty("incaricatoTenutaFascicolo", "").length() > 0 && itfMatricola.length() > 0 && (false == itfMatricola.equals(codPersona))) {
					String mittente = "";
					String nomeMittente = "";
					try {
						// The sender address is the email field without its first two characters
						// and its last one; if the field is too short, the exception is swallowed
						// and the sender stays empty.
						mittente = this.email.substring(2, this.email.length() - 1);
						nomeMittente = nomePersona + " (" + super.readProperty("productName", "Docway") + ")";
					} catch (Exception _e) {}
					EMail email = new EMail(rq.connessione, getSmtpServer(), rq.packageName, rq.appName);
					Protocollo protocollo = new Protocollo(xmlContent, new Boolean(wfActive).booleanValue(), new Boolean(transformJavaTupleValue()).booleanValue(), rq.packageName, rq.appName);
					String doc_body = protocollo.getBodyForEmailFascicolo(getHttpWebServerHost(), getHttpWebServerForSecondaryURL(), getCurrentURL(rq), extrawayArchive, ClassifFormat);
					String body = "Notifica automatica di rimozione fascicolo\n" + doc_body;
					email.sendWithMatricola(protocollo.getMailSubject("ITF - Rimozione fasc."), body, mittente, itfMatricola, nomeMittente);
				}
			}
			
			// resp may already be the query or showdoc response here, so the warning is attached
			// to the page that will actually be shown.
			if (!fakeRemove) {
				boolean useWebServices = readProperty("interoperabilitaConWebServices", "no").equalsIgnoreCase("si");
				log.info("Docedit._doceditExec(): notifying interoperability draft deletion using " + ((useWebServices == false) ? "PEC" : "Web Services"));
				if (Interoperabilita.invioAnnullamentoProtocollazione(rq.connessione, xmlContent)) {
					resp.warnings += "La notifica di annullamento di protocollazione è stata inviata al mittente";
					if (useWebServices) {
						// With web services on, every internal reference whose right is neither
						// for_rigetta nor reso gets its own mail, with a subject taken from that
						// right.
						List rifIntList = xmlContent.selectNodes("//rif_interni/rif[@diritto!='for_rigetta'][@diritto!='reso']");
						if (rifIntList.size() > 0) {
							log.info("Docedit._doceditExec(): sending email alerts for draft deletion to all internal references");
							EMail email = new EMail(rq.connessione, getSmtpServer(), rq.packageName, rq.appName);
							Protocollo protocollo = new Protocollo(xmlContent, new Boolean(wfActive).booleanValue(), new Boolean(transformJavaTupleValue()).booleanValue(), rq.packageName, rq.appName);
							String mittente = this.email.length() > 3 ? this.email.substring(2, this.email.length() - 1) : ""; 
							String nomeMittente = nomePersona + " (" + super.readProperty("productName", "Docway") + ")";
							for (int j = 0; j < rifIntList.size(); j++) {
								Element rifInt = (Element)rifIntList.get(j);
								String body = protocollo.getBodyForEmailDeletedDoc("Annullamento protocollazione del documento:\n\n");
								email.sendWithMatricola(protocollo.getMailSubject(rifInt.attributeValue("diritto", "")), body, mittente, rifInt.attributeValue("cod_persona"), nomeMittente);
							}
						}
						
					}
				}
				
				// Workflow instances are closed only for ordinary records, never for folders, and
				// only when enableOSWFManagement is "si".
				if (!removeFasc && readProperty("enableOSWFManagement", "no").equalsIgnoreCase("si")) {
					closeAllActiveWfInstances(xmlContent);
				}
				
			} 
			
		} else if (xverb.equals(removeSelXverbTupleValue)) {
			resp = deleteSelection(rq.connessione, rq.highwayDb, rq.appName);
		} else if (xverb.equals(ripetiNuovoTupleValue) && execGenericRipetiNuovo) {
			xverb = "";
			xxverb = "";
			int pDoc = physDoc;
			physDoc = 0;
			
			XmlDoc xmlDoc = new XmlDoc("", 0, pDoc, rq);
			xmlDoc.load(0);
			XMLDocumento document = xmlDoc.getDocument();
			
			Rights rights = new Rights();
			boolean visible = rights.userCanSeeDoc(document, cod_sede, codUff, codPersona, showdocUOR, personalRights, personalRightsEnc, specificAppCode, specificDbCode, groups, getSpecificAppPropertyListWithDb("fascicoliSpeciali", specificAppName, rq.connessione.getDb()), mansioni, multiSocieta);
			if (!visible) {
				return raiseError(errMsg, errMsg1);
			}
			
			deleteUnwantedXmlParts(document, specificAppName);
			theDocument = document;
		} else if (xverb.equals(saveXverbTupleValue)) {

			// Save path. A doc parameter replaces theDocument, and an uploaded file replaces it
			// again, decoded with the current encoding. When a file is present, none of the tuple
			// processing below runs, so that XML is saved as uploaded.
			filesWithSize = rq.readParameterValue("filesWithSize", "");

			String doc_s = rq.readParameterValue(docTupleName);
			if (doc_s.length() > 0)
				theDocument = new XMLDocumento(doc_s);

			byte[] theFile = rq.readParameterContent(fileTupleName);
			if (theFile != null) {

				theDocument = new XMLDocumento(new String(theFile, encoding));
			} else {

				Date data_obj = new Date();
				data = GenericUtils.getData(data_obj);
				ora = GenericUtils.getOra(data_obj);

				XMLDocumento docDaProt = null;

				// Protocolling a draft: it is loaded and locked, refused when it already carries a
				// non-empty num_prot, stripped of its draft, date, year and cancel attributes and
				// of its xw-meta processing instruction, and then used as the record to save.
				if(bozzaDaProt.startsWith("DOC")){
					XmlDoc xmlDoc = new XmlDoc("", 0, physDoc, rq);
					IResponse resp;
					if ((resp = xmlDoc.loadAndLock()) != null)
						return resp;

					bLock = xmlDoc.getLock();
					encoding = xmlDoc.getEncoding();
					XMLDocumento bozDoc = xmlDoc.getDocument();

					Attribute num_prot = (Attribute)bozDoc.selectSingleNode("/" + thePne + "/@num_prot");
					if(num_prot != null && num_prot.getValue().length() > 0)
						throw new Exception("Impossibile protocollare il documento");
					
					Element ddoocc=(Element)bozDoc.selectSingleNode("/"+thePne);

					Attribute attrToDel = ddoocc.attribute("bozza");
					if(attrToDel!=null)	ddoocc.remove(attrToDel);

					attrToDel = ddoocc.attribute("data_prot");
					if(attrToDel!=null)	ddoocc.remove(attrToDel);

					attrToDel = ddoocc.attribute("anno");
					if(attrToDel!=null)	ddoocc.remove(attrToDel);

					attrToDel = ddoocc.attribute("annullato");
					if(attrToDel!=null) ddoocc.remove(attrToDel);

					Node elemToDel=bozDoc.selectSingleNode("/"+thePne+"/processing-instruction('xw-meta')");
					if(elemToDel!=null) elemToDel.detach();

					// dom4j's selectNodes returns an empty list rather than null, so the CC and
					// CDS vectors below are always assigned, possibly empty, which is enough to
					// open the notification block in showPage.
					if (readProperty("protocollazioneBozzeInvioEmailNotifica", "Si").equals("Si")) {
						log.info("Docedit.exec(): 'protocollazione bozze': looking for emails to be sent...");
						RifInterni rifInterni = new RifInterni(bozDoc, data, ora, null, null, encoding, rq, this);
						rifInterni.chkAllRifInt4NotifDiff();
						Element el = (Element) bozDoc.selectSingleNode("//" + thePne + "/rif_interni/rif[@diritto='RPA']");
						if (el != null && (RifInterni.hasNotificaDifferita(el, this, false) == false))
							this.sendMailRecipientRPA = el.attributeValue("cod_persona");
						el = (Element) bozDoc.selectSingleNode("//" + thePne + "/rif_interni/rif[@diritto='OP']");
						if (el != null && (RifInterni.hasNotificaDifferita(el, this, false) == false))
							this.sendMailRecipientOP = el.attributeValue("cod_persona");
						el = (Element) bozDoc.selectSingleNode("//" + thePne + "/rif_interni/rif[@diritto='OPM']");
						if (el != null && (RifInterni.hasNotificaDifferita(el, this, false) == false))
							this.sendMailRecipientOPM = el.attributeValue("cod_persona"); 
						List l = bozDoc.selectNodes("//" + thePne + "/rif_interni/rif[@diritto='CC']");
						if (l != null) {
							this.sendMailRecipientsCC = new Vector();
							for (int i = 0; i < l.size(); i++)
								if (RifInterni.hasNotificaDifferita((Element)l.get(i), this, false) == false)
									this.sendMailRecipientsCC.add(((Element)l.get(i)).attributeValue("cod_persona"));
						}
						l = bozDoc.selectNodes("//" + thePne + "/rif_interni/rif[@diritto='CDS']");
						if (l != null) {
							this.sendMailRecipientsCDS = new Vector();
							for (int i = 0; i < l.size(); i++)
								if (RifInterni.hasNotificaDifferita((Element)l.get(i), this, false) == false)
									this.sendMailRecipientsCDS.add(((Element)l.get(i)).attributeValue("cod_persona"));
						}
					}
					docDaProt = bozDoc;
				}

				XMLDocumento xmlData;

				// Insert path: the repertory and table decide whether the user may insert. On
				// refusal the lock is given up (the draft's lock for a draft being protocolled)
				// before the error page is returned.
				if (xverb.compareTo(saveXverbTupleValue) == 0 && physDoc == 0) {

					repManager.initializeByRights(personalRightsEnc);

					Rights rights = new Rights(repManager);

					String dbtable4rep = dbTable.startsWith("@") ? dbTable.substring(1) : dbTable;
					
					boolean canInsert = rights.userCanInsertDoc(personalRights, personalRightsEnc, specificAppCode, specificDbCode, rq.readParameterValue("codice_rep"), dbtable4rep);
					if (!canInsert) {
						Errormsg errResponse = (Errormsg)rq.buildResponse("errormsg");
						errResponse.exec(errMsg, errMsg1, "showdoc", "history");

						if(bozzaDaProt.startsWith("DOC")){
							theLock = bLock;
						}

						XMLCommand theCommand = new XMLCommand(docNumber, theLock);
						rq.connessione.getBroker().XMLCommand(rq.connessione.getConnection(), rq.highwayDb, theCommand.toString());

						return errResponse;
					}

					// The new record starts as a bare root named thePne, with a creation entry in
					// its history; the tuple vectors are rebuilt from scratch.
					xmlData = new XMLDocumento(DocumentHelper.createElement(thePne));
					vkey = new Vector();
					vval = new Vector();
					ivkey = new Vector();
					ivval = new Vector();

					Storia storia = new Storia(xmlData, data, ora);
					storia.addCreazione(codPersona, codUff, nomePersona, nomeUff);

					// Each '*' tuple is stored without its star; for example "*abc" gives key
					// "abc". Keys starting with "iagent_" or "x_files." are also copied to the
					// image-collector vectors.
					for (Enumeration en = rq.parameterKeys(); en.hasMoreElements();) {

						String name = (String)en.nextElement();
						if (name.charAt(0) == '*') {
							String val = rq.readParameterValue(name);
							vkey.add(name.substring(1));
							vval.add(val);

							if (name.substring(1).startsWith("iagent_") || name.substring(1).startsWith("x_files.")) {
								ivkey.add(name.substring(1));
								ivval.add(val);
							}
						}
					}

					// Internal references are processed against the access-control archive: the
					// connection, highwayDb and extrawayArchive are switched to it and put back
					// both after success and on an SQLException, which becomes an error page with
					// the exception's message.
					if (!vkey.isEmpty()) {

						String newDb = accessControlListPropertyValue;
						rq.connessione.connect(newDb);
						rq.highwayDb = newDb;
						String oldDb=extrawayArchive;
						extrawayArchive=newDb;
						RifInterni rifInt = new RifInterni(xmlData, data, ora, vkey, vval, encoding, rq, this);
						
						try {
							rifInt.execActions(cod_sede);
						} catch (SQLException e) {
							rq.connessione.restoreConnect();
							extrawayArchive=oldDb;
							rq.highwayDb = oldDb;
							Errormsg errResponse = (Errormsg)rq.buildResponse("errormsg");
							errResponse.exec(errMsg, e.getMessage(), "showdoc", "history");
							return errResponse;
						}

						extrawayArchive=oldDb;
						rq.highwayDb = oldDb;
						rq.connessione.restoreConnect();

						sendMailRecipientRPA = rifInt.getSendMailRecipientRPA();
						sendMailRecipientOP = rifInt.getSendMailRecipientOP();
						sendMailRecipientOPM = rifInt.getSendMailRecipientOPM();
						sendMailRecipientITF = rifInt.getSendMailRecipientITF();
						sendMailRecipientsCC = rifInt.getSendMailRecipientsCC();
						sendMailRecipientsCDS = rifInt.getSendMailRecipientsCDS();
						sendMailRecipientRPAM = rifInt.getSendMailRecipientRPAM();

						// Files and then Immagini each run three passes (IW, parser, plain). The
						// document is re-read after every pass and the tuples are set again before
						// the next one; attached collects whether any pass attached something.
						Files files = new Files(xmlData, data, ora, vkey, vval, rq, this);
						boolean attached = false;
						attached |= files.execActionsWithIW();
						xmlData = files.getDocument();
						
						try{
							files.setTuple(vkey, vval);
							attached |= files.execActionsWithParser(readProperty("sizeMaxFile(KB)", ""), readProperty("sizeAlertFile(KB)", ""));

							xmlData = files.getDocument();
							files.setTuple(vkey, vval);
							attached |= files.execActions(readProperty("sizeMaxFile(KB)", ""), readProperty("sizeAlertFile(KB)", ""));
							xmlData = files.getDocument();
							if (files.filesWithSize.length() > 0)
								filesWithSize += files.filesWithSize;
						}catch(SQLException e){
							// Only the "size threshold reached" SQLException becomes an error
							// page; every other SQLException is rethrown.
							if(e.getMessage().equals("size threshold reached")){
								Errormsg errResponse=(Errormsg)rq.buildResponse("errormsg");
								errResponse.exec("L'operazione non può essere effettuata", "La dimensione di un allegato supera la massima soglia consentita", "showdoc", "history");
								return errResponse;
							}else{
								throw e;
							}
						}

						Immagini immagini = new Immagini(xmlData, vkey, vval, "immagini.", rq, this);
						
						attached |= immagini.execActionsWithIW();
						xmlData = immagini.getDocument();
						
						try{
							immagini.setToElaborateToken("files.");
							immagini.setTuple(vkey, vval);
							attached |= immagini.execActionsWithParser(readProperty("sizeMaxImg(KB)", ""), readProperty("sizeAlertImg(KB)", ""));

							xmlData = immagini.getDocument();
							immagini.setTuple(vkey, vval);
							attached |= immagini.execActions(readProperty("sizeMaxImg(KB)", ""), readProperty("sizeAlertImg(KB)", ""));
							xmlData = immagini.getDocument();
							if (immagini.filesWithSize.length() > 0)
								filesWithSize += immagini.filesWithSize;
						}catch(SQLException e){
							if(e.getMessage().equals("size threshold reached")){
								Errormsg errResponse=(Errormsg)rq.buildResponse("errormsg");
								errResponse.exec("L'operazione non può essere effettuata", "La dimensione di un allegato supera la massima soglia consentita", "showdoc", "history");
								return errResponse;
							}else{
								throw e;
							}
						}

						log.debug("!!!!!!!!!!!!!!!!!! Analizzo files in salvataggio !!!!!!!!!!!!!!!!!!!!!");
						// On insert there is no earlier version, so Files_x gets null where the
						// modify path passes the original copy.
						Files_x files_x = new Files_x(xmlData, null, vkey, vval, rq);
						attached |= files_x.found();
						xmlData = files_x.getDocument();
						
						// For people, profiles and groups, Rights rewrites the whole record from
						// the rights tuples, with groups using document type 0. The rT parameter
						// has its spaces turned back into newlines before it is decrypted.
						if (dbTable.equals("@persona_interna") || dbTable.equals("@profilo") || dbTable.equals("@gruppo")) {
							rights = new Rights(xmlData.getStringDocument(), vkey, vval, realUserRightsPath, encoding);

							if (dbTable.equals("@gruppo")) rights.setDocType(0);

							rights.execActions(accessControlListPropertyValue, rq.connessione, cod_sede, CryptoUtils.decrypt(rq.readParameterValue("rT").replaceAll(" ", "\n")));
							xmlData = new XMLDocumento(rights.getContent());
						}

					}

					// Each non-empty '.' tuple is a dot path written into the record, except the
					// "*PWD_SKIP*" placeholder. Example: ".oggetto" with value "x" inserts "x" at
					// oggetto and, having no '@', $cdata, $fragment or $lang, also
					// oggetto.@xml:space="preserve". The preserve test uses the key as sent,
					// before any $lang rewrite.
					for(Enumeration en=rq.parameterKeys(); en.hasMoreElements();){
						String tupleName = (String)en.nextElement();
						String tupleVal = rq.readParameterValue(tupleName);

						if (tupleName.charAt(0) == '.' && (tupleVal.length() > 0) && (!tupleVal.equals("*PWD_SKIP*"))) {

							String tupleKey = tupleName;

							if(tupleName.indexOf(".$lang")!=-1){
								String[] res = new String[2];
								res=checkMultiLanguageField(tupleName, tupleVal);
								tupleName=res[0];
								tupleVal=res[1];
							}
							
							if(tupleName.startsWith(".immagini")){
								ivkey.add(tupleName.substring(1));
								ivval.add(tupleVal);
							}
							xmlData.insertXPath(tupleName.substring(1), fixLatin1Characters(tupleVal));

							if(tupleKey.indexOf("@")==-1 && tupleKey.indexOf("$cdata")==-1 && tupleKey.indexOf("$fragment")==-1 && tupleKey.indexOf("$lang")==-1){
								xmlData.insertXPath(tupleKey.substring(1)+".@xml:space", "preserve");
							}
						} else {
							// An empty '.' tuple writes "." only when the serial flags of its key
							// have the 4 bit set; a failed lookup leaves the flags at 0, so
							// nothing is written.
							if (tupleName.charAt(0) == '.' && tupleVal.length() == 0) {
								Db db = rq.connessione.getBroker().getDb(rq.connessione.getConnection(), rq.connessione.getDb());

								ServerConnection sv = rq.connessione.getBroker().getServerConnection(rq.connessione.getConnection());

								int serial_f = 0;
								try {
									serial_f = db.serialFlags(sv, "TABELLA", getKeyName(tupleName));
								} catch (Exception e) {
								}

								if (4 == (4 & serial_f)) {
									xmlData.insertXPath(tupleName.substring(1), ".");
								}

							}
						}

					}

					// Removes every xw:file element whose name attribute is absent or empty.
					xmlData.removeXPath("//*[name()='xw:file' and not(@name!='')]");

					// For each attachment the collector reports, the agent.collect id, an
					// agent.delete flag when needed and one agent.<conversion>="yes" attribute per
					// conversion are written at its position in the record.
					Immagini immagini = new Immagini(xmlData, ivkey, ivval, "immagini.", rq, this);
					ArrayList informationAboutCollectAdded = immagini.processAttachmentCollect();
					for (int f = 0; f < informationAboutCollectAdded.size(); f++) {
						File2collect instance = (File2collect)informationAboutCollectAdded.get(f);
						xmlData.insertXPath(instance.getPositionInXmldoc() + "@" + "agent." + "collect", instance.getCollectId());
						if (instance.isDelete()) {
							xmlData.insertXPath(instance.getPositionInXmldoc() + "@" + "agent." + "delete", "true");
						}
						for (int x = 0; x < instance.getConversioni().size(); x++) {
							xmlData.insertXPath(instance.getPositionInXmldoc() + "@" + "agent." + instance.getConversioni().get(x), "yes");
						}
					}

					// The print is computed and stored unless the CalcoloImpronta property
					// (default "Si") turns it off.
					Impronta oImpronta = new Impronta(readProperty("CalcoloImpronta", "Si"));
					if (!oImpronta.getCalcoloImprontaDisattivato()) {
						String impronta = immagini.computePrint();
						immagini.setPrint(impronta);
					}

					fromLookup = rq.readParameterValue(fromLookupTupleName);
					if (fromLookup.equals("true"))
						fromLookup = "close";

				} else {

					// Modify path: the record comes from the draft or is loaded by docNumber
					// without taking a new lock, and its encoding replaces the current one.
					if(bozzaDaProt.startsWith("DOC")){
						xmlData = docDaProt;
					}else{
						XmlDoc xmlDoc = new XmlDoc("", 0, docNumber, rq);
						IResponse resp;
						if ((resp = xmlDoc.load(0)) != null)
							return resp;

						xmlData = xmlDoc.getDocument();
						encoding = xmlDoc.getEncoding();
					}

					if (xverb.equals(saveXverbTupleValue) && physDoc != 0) {
						// docToTest is the same object as xmlData, so the folder copy references
						// added for the rights test stay in the record until rimuoviCCFascicolo
						// removes them below.
						XMLDocumento docToTest = xmlData;
						log.info("Docedit._doceditExec(): adding fasc. CCs to document for insert test...");
						GenericUtils.inserisciCCFascicolo(rq.connessione, docToTest, false);

						repManager.initializeByRights(personalRightsEnc);

						Rights rights = new Rights(repManager);
						edit = rights.userCanEditDoc(docToTest, cod_sede, codUff, codPersona, doceditUOR, personalRights, personalRightsEnc, specificAppCode, specificDbCode, groups, getSpecificAppPropertyListWithDb("fascicoliSpeciali", specificAppName, rq.connessione.getDb()), mansioni, multiSocieta);

						// The minute check applies only to records whose root is doc with
						// tipo="interno"; a refusal gives up the lock exactly as on insert.
						if (docToTest.isXPathFound("/doc[@tipo='interno']")) {
							editMinuta = rights.userCanEditMinuta(docToTest, cod_sede, codUff, codPersona, doceditUOR, personalRights, personalRightsEnc, specificAppCode, specificDbCode, mansioni, multiSocieta);
						}

						if (!edit && !editMinuta && !specificEditExtension) {
							Errormsg errResponse = (Errormsg)rq.buildResponse("errormsg");
							errResponse.exec(errMsg, errMsg1, "showdoc", "history");

							if(bozzaDaProt.startsWith("DOC")){
								theLock = bLock;
							}

							XMLCommand theCommand = new XMLCommand(docNumber, theLock);
							rq.connessione.getBroker().XMLCommand(rq.connessione.getConnection(), rq.highwayDb, theCommand.toString());

							return errResponse;
						}
					}

					log.info("Docedit._doceditExec(): removing fasc. CCs from document before saving...");
					int fascCCsRemoved = GenericUtils.rimuoviCCFascicolo(xmlData);
					log.info("Docedit._doceditExec(): removed " + fascCCsRemoved + " fasc. CCs");

					String intervento = "";
					String ultimaAzione = "";

					// The copy is taken after the folder copy references are removed but before
					// any tuple is applied.
					originaleDocToModify = (XMLDocumento)xmlData.clone();

					// Only keys matching neither the indexed-path test nor "intervento" can set
					// ultimaAzione, and the last matching key wins for each value.
					for (Enumeration en = rq.parameterKeys(); en.hasMoreElements();) {
						String tupleKey = (String)en.nextElement();
						String tupleVal = rq.readParameterValue(tupleKey);

						// repeated elements are cleared and rebuilt from the submitted tuples
						if (tupleKey.charAt(0) == '.' && tupleKey.indexOf("[") != -1 && tupleKey.indexOf("xw:file") == -1) {
							// Example: ".rif_esterni.rif[2].nome" gives "rif_esterni.rif", then
							// "rif_esterni/rif", and every //rif_esterni/rif element is removed.
							String xpath = tupleKey.substring(1, tupleKey.indexOf("["));
							xpath = XmlReplacer.replaceString(xpath, ".", "/");
							xmlData.removeXPath("//" + xpath);
						} else if (tupleKey.indexOf("intervento") != -1) {
							intervento = tupleVal;
						} else if (tupleKey.indexOf("ultima_azione") != -1) {
							ultimaAzione = tupleVal;
						}
					}

					// Unlike the insert path, only 'iagent_' keys are copied to the
					// image-collector vectors here.
					vkey = new Vector();
					vval = new Vector();
					ivkey = new Vector();
					ivval = new Vector();

					for (Enumeration en = rq.parameterKeys(); en.hasMoreElements();) {
						String tupleKey = (String)en.nextElement();
						if (tupleKey.charAt(0) == '*') {
							String tupleVal = rq.readParameterValue(tupleKey);
							vkey.add(tupleKey.substring(1));
							vval.add(tupleVal);

							if (tupleKey.substring(1).startsWith("iagent_")) {
								ivkey.add(tupleKey.substring(1));
								ivval.add(tupleVal);
							}
						}
					}

					boolean attached = false;

					// The people, profile and group tables always run this block, even with no '*'
					// tuple, because the Rights rewrite is inside it.
					if (!vkey.isEmpty() || dbTable.equals("@persona_interna") || dbTable.equals("@profilo") || dbTable.equals("@gruppo")) {

						String newDb = accessControlListPropertyValue;
						rq.connessione.connect(newDb);
						rq.highwayDb = newDb;
						String oldDb=extrawayArchive;
						extrawayArchive=newDb;

						try {
							RifInterni rifInt = new RifInterni(xmlData, data, ora, vkey, vval, encoding, rq, this);
							rifInt.execActions(cod_sede);
							sendMailRecipientITF = rifInt.getSendMailRecipientITF();
						} catch (Exception e) {
							// On any failure while processing internal references the connection
							// is restored and the exception rethrown; highwayDb and
							// extrawayArchive are not reset on this path.
							rq.connessione.restoreConnect();
							throw e;
						}

						extrawayArchive=oldDb;
						rq.highwayDb = oldDb;
						rq.connessione.restoreConnect();

						Files files = new Files(xmlData, data, ora, vkey, vval, rq, this);
						attached |= files.execActionsWithIW();
						xmlData = files.getDocument();

						try{
							files.setTuple(vkey, vval);
							attached |= files.execActionsWithParser(readProperty("sizeMaxFile(KB)", ""), readProperty("sizeAlertFile(KB)", ""));

							xmlData = files.getDocument();
							files.setTuple(vkey, vval);
							attached |= files.execActions(readProperty("sizeMaxFile(KB)", ""), readProperty("sizeAlertFile(KB)", ""));
							xmlData = files.getDocument();
							if (files.filesWithSize.length() > 0)
								filesWithSize += files.filesWithSize;
						}catch(SQLException e){
							if(e.getMessage().equals("size threshold reached")){
								Errormsg errResponse=(Errormsg)rq.buildResponse("errormsg");
								errResponse.exec("L'operazione non può essere effettuata", "La dimensione di un allegato supera la massima soglia consentita", "showdoc", "history");
								return errResponse;
							}else{
								throw e;
							}
						}

						Immagini immagini = new Immagini(xmlData, vkey, vval, "immagini.", rq, this);

						attached |= immagini.execActionsWithIW();
						xmlData = immagini.getDocument();

						try{
							immagini.setToElaborateToken("files.");
							immagini.setTuple(vkey, vval);
							attached |= immagini.execActionsWithParser(readProperty("sizeMaxImg(KB)", ""), readProperty("sizeAlertImg(KB)", ""));

							xmlData = immagini.getDocument();
							immagini.setTuple(vkey, vval);
							attached |= immagini.execActions(readProperty("sizeMaxImg(KB)", ""), readProperty("sizeAlertImg(KB)", ""));
							xmlData = immagini.getDocument();
							if (immagini.filesWithSize.length() > 0)
								filesWithSize += immagini.filesWithSize;
						}catch(SQLException e){
							if(e.getMessage().equals("size threshold reached")){
								Errormsg errResponse=(Errormsg)rq.buildResponse("errormsg");
								errResponse.exec("L'operazione non può essere effettuata", "La dimensione di un allegato supera la massima soglia consentita", "showdoc", "history");
								return errResponse;
							}else{
								throw e;
							}
						}

						Files_x files_x = new Files_x(xmlData, originaleDocToModify, vkey, vval, rq);
						attached |= files_x.found();
						xmlData = files_x.getDocument();

						if (dbTable.equals("@persona_interna") || dbTable.equals("@profilo") || dbTable.equals("@gruppo")) {
							Rights rights = new Rights(xmlData.getStringDocument(), vkey, vval, realUserRightsPath, encoding);

							if (dbTable.equals("@gruppo")) rights.setDocType(0);

							rights.execActions(accessControlListPropertyValue, rq.connessione, cod_sede, CryptoUtils.decrypt(rq.readParameterValue("rT").replaceAll(" ", "\n")));
							xmlData = new XMLDocumento(rights.getContent());
						}
					}

					// A draft being protocolled gets a protocol entry in its history; any other
					// record gets a modify entry carrying the ultima_azione and intervento values.
					Storia storia = new Storia(xmlData, data, ora);
					if (bozzaDaProt.startsWith("DOC"))
						storia.addProtocollazione(codPersona, codUff, nomePersona, nomeUff);
					else
						storia.addModifica(codPersona, codUff, nomePersona, nomeUff, ultimaAzione, intervento);

					// Counts are taken after the attachment passes, so submitted attachment
					// indexes are shifted past every attachment already in the record.
					Immagini l_immagini = new Immagini(xmlData);
					int countImmagini = l_immagini.getCountImmagini();
					Files l_files = new Files(l_immagini.getDocument());
					int countFiles = l_files.getCountFiles();

					for (Enumeration en = rq.parameterKeys(); en.hasMoreElements();) {
						String tupleKey = (String)en.nextElement();
						String s = tupleKey;

						if (tupleKey.indexOf("xw:file") != -1) {
							String tupleVal = rq.readParameterValue(tupleKey);
							if (tupleVal.length() == 0)
								continue;

							attached = true;

							// new attachments are numbered after the ones already in the document
							if (countImmagini > 0 && tupleKey.indexOf("immagini.xw:file") != -1) {
								// Example: with 2 existing files, ".files.xw:file[1].@name"
								// becomes ".files.xw:file[3].@name". Any non-empty xw:file tuple
								// also sets attached.
								int index = tupleKey.indexOf("[");
								int index1 = tupleKey.indexOf("]");
								String instNumber = tupleKey.substring(index + 1, index1);
								String newinstNumber = new Integer(new Integer(instNumber).intValue() + countImmagini).toString();
								s = s.substring(0, index + 1) + newinstNumber + s.substring(index1);
							} else if (countFiles > 0 && tupleKey.indexOf("files.xw:file") != -1) {
								int index = tupleKey.indexOf("[");
								int index1 = tupleKey.indexOf("]");
								String instNumber = tupleKey.substring(index + 1, index1);
								String newinstNumber = new Integer(new Integer(instNumber).intValue() + countFiles).toString();
								s = s.substring(0, index + 1) + newinstNumber + s.substring(index1);
							}
						}

						// Indexed tuples with empty values and password placeholders are skipped;
						// a non-indexed empty value is still written.
						if (tupleKey.charAt(0) == '.') {
							String val = rq.readParameterValue(tupleKey);
							if ((tupleKey.indexOf("[") != -1 && val.length() == 0) || val.equals("*PWD_SKIP*"))
								continue;

							if(s.indexOf("@")==-1 && s.indexOf("$cdata")==-1 && s.indexOf("$fragment")==-1 && s.indexOf("$lang")==-1){
								xmlData.insertXPath(s.substring(1)+".@xml:space", "preserve");
							}

							// The preserve marker is written from the renumbered key before the
							// $lang rewrite changes s.
							if(s.indexOf(".$lang")!=-1){
								String[] res = new String[2];
								res=checkMultiLanguageField(s, val);
								s=res[0];
								val=res[1];
							}

							if(s.startsWith(".immagini")){
								ivkey.add(s.substring(1));
								ivval.add(val);
							}
							xmlData.insertXPath(s.substring(1), fixLatin1Characters(val));
						}
					}

					log.trace("attached " + attached);

					// The scanner PDFs are regenerated on the final record before any print work.
					Immagini immagini_fix = new Immagini(xmlData);
					immagini_fix.rigeneratePDFForScanner();

					// Unless recalculation is allowed or checking is off, the print stored in the
					// original copy must match one recomputed from its files; any exception counts
					// as a mismatch, and a mismatch stops the save with an error page.
					Impronta oImpronta = new Impronta(readProperty("CalcoloImpronta", "Si"));
					if (!oImpronta.getCalcoloImprontaDisattivato()) {
						if (!canReCalculateImpronta && !oImpronta.getVerificaImprontaDisattivata()) {
							boolean result;
							try{
								Files files = new Files(originaleDocToModify, rq, this);
								String impronta = files.computePrint(files.getPrintDigest());
								String improntaInDoc = files.getPrint();
								result = improntaInDoc.equals(impronta);
							}catch(Exception e){
								result = false;
							}
							if(!result){
								Errormsg errResponse = (Errormsg)rq.buildResponse("errormsg");
								errResponse.exec("Impossibile salvare il documento:", "I file associati al documento NON corrispondono all'impronta", "showdoc", "history");
								return errResponse;
							}
						}

						Immagini immagini = new Immagini(xmlData, ivkey, ivval, "immagini.", rq, this);
						ArrayList informationAboutCollectAdded = immagini.processAttachmentCollect();
						for (int f = 0; f < informationAboutCollectAdded.size(); f++) {
							File2collect instance = (File2collect)informationAboutCollectAdded.get(f);
							xmlData.insertXPath(instance.getPositionInXmldoc() + "@" + "agent." + "collect", instance.getCollectId());
							if (instance.isDelete()) {
								xmlData.insertXPath(instance.getPositionInXmldoc() + "@" + "agent." + "delete", "true");
							}
							for (int x = 0; x < instance.getConversioni().size(); x++) {
								xmlData.insertXPath(instance.getPositionInXmldoc() + "@" + "agent." + instance.getConversioni().get(x), "yes");
							}
						}

						// An empty print means there is nothing to fingerprint, so the attribute
						// is removed instead of storing an empty value.
						String impronta = immagini.computePrint();
						if (!impronta.equals("")) {
							immagini.setPrint(impronta);
						} else {
							log.trace("Rimozione impronta !!!");
							immagini.removePrint();
						}
					}
				}

				theDocument = xmlData;
				// Check-in data and the history move are applied to the final record on both
				// insert and modify, but not to an uploaded XML file.
				Files files = new Files(theDocument, data, ora, vkey, vval, rq, this);
				files.assignChkin(null, null, attachmentsTxtWanted());
				files.spostaStoria();
				files = null;
			}

			// Collects the distinct language identifiers of all marker elements into a comma list
			// on the root's lingue attribute; for example markers it, en, it give "it,en". Passing
			// null to dom4j's addAttribute removes the attribute when no marker has one.
			if (enumerateLanguages) {
				String languageList = "";
				XMLDocumento doc = theDocument;
				Node docRoot = doc.getRootElement();
				List l = docRoot.selectNodes("//*[name()='" + languageMarkerElementName + "']");
				for (int j = 0; j < l.size(); j++) {
					String langIdentifier = ((Element)l.get(j)).attributeValue(languageMarkerAttributeName);
					if (langIdentifier != null) {
						if (languageList.indexOf(langIdentifier) == -1) {
							if (languageList.length() > 0)
								languageList += ",";
							languageList += langIdentifier;
						}
					}
				}
				if (languageList.length() > 0) {
					log.debug("creating attribute '" + thePne + "/@lingue=\"" + languageList + "\"'");
					((Element)docRoot).addAttribute("lingue", languageList);
				} else {
					log.debug("no languages found --> removing attribute '" + thePne + "/@lingue'");
					((Element)docRoot).addAttribute("lingue", null);
				}
				theDocument = doc;
			}

			// The workflow starts only after a save that produced an id and only when a wfName
			// parameter is present.
			if (toSave) {
				salva();
				if (savedPhysDoc > 0 && rq.readParameterValue("wfName").length() > 0)
					WorkflowLauncher.startWorkflow(rq.readParameterValue("wfName"), this, rq, null, null, savedPhysDoc, null, rq.highwayDb);
			}

		} else if (docNumber > 0 && !xverb.equalsIgnoreCase("newDocFromDoc")) {
			// Opening for edit takes the lock; if locking fails with an SQLException, the page
			// reports that protection failed.
			try {
				XmlDoc xmlDoc = new XmlDoc("", 0, docNumber, rq);
				IResponse resp;
				if ((resp = xmlDoc.loadAndLock()) != null)	
					return resp;

				theLock = xmlDoc.getLock();
				theDocument = xmlDoc.getDocument();
				encoding = xmlDoc.getEncoding();
			} catch (SQLException e) {

				Errormsg errResponse = (Errormsg)rq.buildResponse("errormsg");
				errResponse.exec("Protezione del file fallita", "Riprovare più tardi", "showdoc", "history");
				return errResponse;
			}

			// Folder copy references are added to the record shown, so both the form and the
			// rights check below see them.
			log.info("Docedit._doceditExec(): adding fasc. CCs to loaded document...");
			GenericUtils.inserisciCCFascicolo(rq.connessione, theDocument, false);

			// A print mismatch always adds a warning. Without recalculation the lock is given up
			// and the page returns to the showdoc view at the current position; with recalculation
			// the edit goes on, and the next save recomputes the print.
			Impronta oImpronta = new Impronta(readProperty("CalcoloImpronta", "Si"));
			if (!oImpronta.getVerificaImprontaDisattivata() && !oImpronta.getCalcoloImprontaDisattivato()) {
				boolean result = false;
				try{
					Files files = new Files(theDocument, rq, this);
					String impronta = files.computePrint(files.getPrintDigest());
					String improntaInDoc = files.getPrint();
					result = improntaInDoc.compareTo(impronta) == 0;
				}catch(Exception e){
					result = false;
				}
				if(!result){
					warnings += "I file associati al documento non corrispondono all'impronta.\n";
					if(!canReCalculateImpronta){
						warnings += "Impossibile entrare in modifica del documento.";
						Showdoc docResponse = (Showdoc)rq.buildResponse("showdoc");
						docResponse.warnings = warnings;
						XMLCommand theCommand = new XMLCommand(docNumber, theLock);
						rq.connessione.getBroker().XMLCommand(rq.connessione.getConnection(), rq.highwayDb, theCommand.toString());
						docResponse.setReloadPrevent("", selId, foundCount, position);
						return docResponse;
					}else{
						warnings += "Al prossimo salvataggio l'impronta verrà ricalcolata.";
					}

				}
			}

			// File ids are encrypted and versions hidden in the copy sent to the client; this
			// happens before the rights check, which reads the same object.
			Documento.encryptFileIdAndHideVersions(theDocument);


			repManager.initializeByRights(personalRightsEnc);

			Rights rights = new Rights(repManager);
			edit = rights.userCanEditDoc(theDocument, cod_sede, codUff, codPersona, doceditUOR, personalRights, personalRightsEnc, specificAppCode, specificDbCode, groups, getSpecificAppPropertyListWithDb("fascicoliSpeciali", specificAppName, rq.connessione.getDb()), mansioni, multiSocieta);

			if (theDocument.isXPathFound("//doc[@tipo='interno']")) {
				editMinuta = rights.userCanEditMinuta(theDocument, cod_sede, codUff, codPersona, doceditUOR, personalRights, personalRightsEnc, specificAppCode, specificDbCode, mansioni, multiSocieta);
			}

			// Refusal gives up the lock just taken, using the draft's lock when a draft is being
			// protocolled.
			if (!edit && !editMinuta && !specificEditExtension) {

				Errormsg errResponse = (Errormsg)rq.buildResponse("errormsg");
				errResponse.exec(errMsg, errMsg1, "showdoc", "history");

				if(bozzaDaProt.startsWith("DOC")){
					theLock = bLock;
				}

				XMLCommand theCommand = new XMLCommand(docNumber, theLock);
				rq.connessione.getBroker().XMLCommand(rq.connessione.getConnection(), rq.highwayDb, theCommand.toString());

				return errResponse;
			}

		} else {

			// New record: the repertory code (default "") and the table decide whether the user
			// may insert. theDocument is cleared so a blank form is sent unless a lookup or copy
			// below fills it.
			repManager.initializeByRights(personalRightsEnc);

			Rights rights = new Rights(repManager);

			String dbtable4rep = dbTable.startsWith("@") ? dbTable.substring(1) : dbTable;
			
			boolean canInsert = rights.userCanInsertDoc(personalRights, personalRightsEnc, specificAppCode, specificDbCode, rq.readParameterValue("codice_rep", ""), dbtable4rep);
			if (!canInsert) {
				Errormsg errResponse = (Errormsg)rq.buildResponse("errormsg");
				errResponse.exec(errMsg, errMsg1, "showdoc", "history");
				return errResponse;
			}

			theDocument = null;

			fieldVal = rq.readParameterValue(fieldValTupleName);
			newRecord = rq.readParameterValue(newrecordTupleName);
			// Example: "db=arch;fillField=x=persona.nome;" switches highwayDb, extrawayArchive and
			// toplevelElement to "arch", then builds a persona root with nome set to
			// lookup_fieldVal. fromLookup becomes "true" even without a db= part.
			if(newRecord.length() > 0) {
				int idx = newRecord.indexOf("db=");
				if(idx != -1) {
					idx += 3;
					String db = newRecord.substring(idx, newRecord.indexOf(";", idx));
					rq.highwayDb = db;
					extrawayArchive = db;
					toplevelElement = db;
				}
				fromLookup = "true";
				idx = newRecord.indexOf("fillField=");
				if(idx != -1) {
					idx += 10;
					newRecord = newRecord.substring(idx, newRecord.indexOf(";", idx));
					int index  = newRecord.indexOf("=")+1;
					int index1 = newRecord.indexOf(".", index);
					String pne = newRecord.substring(index, index1);
					String fillFieldPath = newRecord.substring(index1+1);
					theDocument = new XMLDocumento(DocumentHelper.createElement(pne));
					theDocument.insertXPath(fillFieldPath, fieldVal);
				}
			} else if(dbTable.equals("@personalView")) {
				theDocument = getListOfPersonalViewWithRepInfo(true);
			}
			
			if(xverb.equalsIgnoreCase("newDocFromDoc")){

				theDocument = createNewDocFromDoc();
				
				// An errore element means createNewDocFromDoc failed; its handType attribute and
				// the errtype and extra texts become the error page.
				if (theDocument.isXPathFound("//errore")) {
					String firstMsg = "";
					String secondMsg = "";
					String handType = "";
					
					String s = theDocument.getAttributeValue("//errore/@handType");
					if (s != null) handType = s;
					
					Element el = (Element)theDocument.selectSingleNode("//errtype");
					if (el != null && el.getText() != null) firstMsg = el.getText();
					
					el = (Element)theDocument.selectSingleNode("//extra");
					if (el != null && el.getText() != null) secondMsg = el.getText();
					
					Errormsg errResponse = (Errormsg)rq.buildResponse("errormsg");
					errResponse.exec(firstMsg, secondMsg, "showdoc", handType);
					return errResponse;

				}
				
				// createNewDocFromDoc asked to modify an existing record instead, so a fresh
				// docedit response opens it for editing with modify verbs and the physDoc it
				// chose.
				if(xxverb.equals("@modify")){

					rq.highwayXVerb="modify";
					rq.highwayXXVerb="@modify";
					rq.writeParameterValue("physDoc", physDoc);
					Docedit modResp=(Docedit)rq.buildResponse("docedit");
					modResp.exec();

					return modResp;
				}
			
			}
		}

		// The lookup functionality is flagged on the response document only when both properties
		// checked here are "si".
		if (readProperty("abilitaGestioneSAP", "no").equalsIgnoreCase("si") && readProperty("attivaLookupSAP", "no").equalsIgnoreCase("si")) {
			responseDocument.addFunctionality("SAPLookup", "true");
		}

		return resp;
	}

	protected void salva() throws Exception {
		salva(true);
	}
	
	/**
	 * Refreshes the record's titles from "<table>.jxmlt" (one value or a list), then sends the
	 * save command with the lock, or null when there is none. An empty XML string saves nothing
	 * and leaves savedPhysDoc at 0.
	 */
	public void _salva(boolean showPage) throws Exception {

		try {
			String title = readProperty(Tableorigin + ".jxmlt", "");
			if (title.equals("")) {
				Vector titles = getSpecificAppPropertyList(Tableorigin + ".jxmlt", specificAppName);
				if (titles.size() > 0) {		
					JXMLTitles titleObj = new JXMLTitles(Tableorigin, titles);
					titleObj.refreshTitles(theDocument.getDocument());
				}
			} else {
				new JXMLTitles(Tableorigin, title).refreshTitles(theDocument.getDocument());
			}
		} catch(Exception ed) {
			throw ed;
		}

		if (bozzaDaProt.startsWith("DOC")) {
			theLock = bLock;
		}
		String theContent = theDocument.getStringDocument();

		if (theContent.length() > 0) {

			log.debug("Docedit._salva(): saving content:\r\n\n" + theContent + "\n");

			XMLCommand theCommand = new XMLCommand(3, 8196, docNumber, theContent, thePne, thePnce, theLock.length() > 0 ? theLock : null);

			theCommand.encoding = encoding;
			try { 
				
				saveOperationResult = rq.connessione.getBroker().XMLCommand(rq.connessione.getConnection(), rq.highwayDb, theCommand.toString());
				log.debug("Docedit._salva(): save operation's result:\r\n\n" + saveOperationResult + "\n");
				// The first ndoc value of the reply is the saved record's id.
				Vector v=XmlReplacer.getMultistAttrOrElm(saveOperationResult, "dtl/@dval", "dtype=\"ndoc\"", true);
				savedPhysDoc = Integer.parseInt((String)v.get(0));
				
				if(showPage) {
					showPage();
				}
			} catch (Exception ex) {
				log.error("Docedit._salva(): got exception saving document:\r\n\n" + theContent + "\n", ex);
				// Example: a unique-value error whose message contains "(Violing 123)" yields
				// docId "123", because the id starts 9 characters after "(Violing " and ends at
				// the ")". A non-numeric id drops the link to the other record.
				String errorMsg = ex.getMessage();
				if ((errorMsg != null) && (errorMsg.indexOf("Valore non univoco Required") != -1)) {
					String docId = "";
					int pos = errorMsg.indexOf("(Violing ");
					if (pos != -1) {
						docId = errorMsg.substring((pos + 9), errorMsg.indexOf(")", pos)).trim();
						try {
							Integer.parseInt(docId);
						} catch (Exception _e) {
							docId = "";
						}
					}
					Errormsg errorResp = createErrorResp(null, "Uno o più valori univoci inseriti appartengono " +
							"ad un altro documento " + ((docId.length() > 0) ?  "[id: <a href=\"javascript:void(0);\" onclick=\"return doProjection(" + docId + ",'?ndoc','','','_NEW_','',false,true);\">" + docId + "</a>] " : "")+ "quindi è impossibile procedere con il salvataggio." +
							"<br/>Vi preghiamo di controllare i valori immessi nel documento.", "<br/><br/>-----------<br/><br/>campi presenti nella <u>regola di univocità</u>:<br/><br/><i>" + getUnivocityFields(rq.connessione, thePne) + "</i>", null, null);
					
					// Clearing every recipient keeps showPage from mailing anyone about a save
					// that did not happen; every other exception is rethrown.
					sendMailRecipientRPA = null;
					sendMailRecipientOP = null;
					sendMailRecipientOPM = null;
					sendMailRecipientsCC = null;
					sendMailRecipientsCDS = null;
					sendMailRecipientITF = null;
					sendMailRecipientRPAM = null;						
					
					showPage(errorResp);
				} else {
					throw ex;
				}
			}

		}
	}
	  
	protected void showPage() throws Exception {
		showPage(null);
	}

	/**
	 * Chooses the page after a save, mails the people collected during it, sends the size alert
	 * and the draft protocol confirmation, then clears theDocument so no XML is written
	 * afterwards. Nothing happens when theDocument is already null.
	 */
	protected void showPage(Response resultResponse) throws Exception {
		if (theDocument != null) {
			theLock = "";
			if(resultResponse == null) {
				// After a lookup save the response stays on this page and newRecord carries the
				// new id back, with physDoc, selId and xxverb cleared.
				if(fromLookup.equals("close")){
					physDoc = 0;
					selId = "";
					xxverb = "";
					Vector v=XmlReplacer.getMultistAttrOrElm(saveOperationResult, "dtl/@dval", "dtype=\"ndoc\"", true);
					newRecord = (String)v.get(0);
					resp = this;
				}else{
					// With no selection and position 0, the showdoc view is built around the new
					// record, using savedPhysDoc - 1 as its position; otherwise it reopens the
					// current selection position.
					if (selId.length()==0 && position == 0) {
						Showdoc docResponse = (Showdoc)rq.buildResponse("showdoc");
						docResponse.setReloadPrevent("", "", 9, savedPhysDoc-1);
						docResponse.warnings += warnings;
						resp = docResponse;
					}else{
						Showdoc docResponse = (Showdoc)rq.buildResponse("showdoc");
						docResponse.setReloadPrevent("", selId, foundCount, position);
						docResponse.warnings += warnings;
						resp = docResponse;		
						
					}
				}				
			} else {
				resultResponse.warnings += warnings;
				resp = resultResponse;
			}


			// Mails are sent only when at least one recipient was collected and the record's root
			// name still equals thePne; the body is built from the record as reloaded after
			// saving.
			if ((sendMailRecipientRPA != null
					||  sendMailRecipientOP != null 
					|| sendMailRecipientOPM != null
					|| sendMailRecipientsCC != null
					|| sendMailRecipientsCDS != null
					|| sendMailRecipientITF != null
					|| sendMailRecipientRPAM != null)
					&& (theDocument.getIUName().equals(thePne))) {

				XMLDocumento svDoc = loadSavedDoc();  

				EMail email = new EMail(rq.connessione, getSmtpServer(), rq.packageName, rq.appName);
				Protocollo protocollo = new Protocollo(svDoc, new Boolean(wfActive).booleanValue(), new Boolean(transformJavaTupleValue()).booleanValue(), rq.packageName, rq.appName);
				
				String doc_body = "";
				if(svDoc.getIUName().equals("fascicolo"))
					doc_body = protocollo.getBodyForEmailFascicolo(getHttpWebServerHost(), getHttpWebServerForSecondaryURL(), getCurrentURL(rq), extrawayArchive, ClassifFormat);
				else
					doc_body = protocollo.getBodyForEmail(getHttpWebServerHost(), getHttpWebServerForSecondaryURL(), getCurrentURL(rq), extrawayArchive);

				String mittente = "";
				String nomeMittente = "";
				try {
					mittente = this.email.substring(2, this.email.length() - 1);
					nomeMittente = nomePersona + " (" + super.readProperty("productName", "Docway") + ")";
				} catch (Exception _e) {}
				nomeMittente = getDicituraMittenteEmail(nomeMittente);
				
				// The deferred-notification right code is passed only when invioDifferitoNotifiche
				// is "si"; otherwise an empty code goes to every send.
				String notificheDifferiteRight = readProperty("invioDifferitoNotifiche", "no").equalsIgnoreCase("si") ? specificAppCode + "-" + specificDbCode + "-" + "MD002" : ""; 

				// Single recipients equal to the current user are skipped, and the current user is
				// removed from the CC and CDS vectors before sending.
				if (sendMailRecipientRPA != null && sendMailRecipientRPA.compareTo(codPersona) != 0) {
					String s = "Il sistema di protocollo le ha assegnato il seguente "+(theDocument.getIUName().equals("fascicolo") ? "fascicolo" : "documento") +":";
					String body = s + "\n" + doc_body;
					email.sendWithMatricola(protocollo.getMailSubject("RPA"), body, mittente, sendMailRecipientRPA, nomeMittente, notificheDifferiteRight);
				}

				if (sendMailRecipientOP != null && sendMailRecipientOP.compareTo(codPersona) != 0) {
					String body = "Il sistema di protocollo le ha assegnato il seguente documento come operatore incaricato:" + "\n" + doc_body;
					email.sendWithMatricola(protocollo.getMailSubject("Operatore"), body, mittente, sendMailRecipientOP, nomeMittente, notificheDifferiteRight);
				}

				if (sendMailRecipientOPM != null && sendMailRecipientOPM.compareTo(codPersona) != 0) {
					String body = "Il sistema di protocollo le ha assegnato il seguente documento come operatore incaricato della minuta:" + "\n" + doc_body;
					email.sendWithMatricola(protocollo.getMailSubject("Operatore minuta"), body, mittente, sendMailRecipientOPM, nomeMittente, notificheDifferiteRight);
				}

				if (sendMailRecipientsCC != null) {
					String s = "Il sistema di protocollo le ha assegnato il seguente "+(theDocument.getIUName().equals("fascicolo") ? "fascicolo" : "documento")+" in copia conoscenza:";
					String body = s + "\n" + doc_body;
					sendMailRecipientsCC.remove(codPersona);
					email.sendWithMatricola(protocollo.getMailSubject("CC"), body, mittente, sendMailRecipientsCC, nomeMittente, notificheDifferiteRight);
				}
				
				if (sendMailRecipientsCDS != null) {
					String s = email.cdsNewBody(svDoc);
					String body = s + "\n" + doc_body;
					sendMailRecipientsCDS.remove(codPersona);
					email.sendWithMatricola(protocollo.getMailSubject("CDS"), body, mittente, sendMailRecipientsCDS, nomeMittente, notificheDifferiteRight);
				}

				if (readProperty("incaricatoTenutaFascicolo", "").length() > 0 && sendMailRecipientITF != null && sendMailRecipientITF.compareTo(codPersona) != 0) {
					String body = "Notifica automatica di assegnazione tenuta fascicolo\n" + doc_body;
					email.sendWithMatricola(protocollo.getMailSubject("ITF - Assegnazione"), body, mittente, sendMailRecipientITF, nomeMittente, notificheDifferiteRight);
				}
				
				if (sendMailRecipientRPAM != null && sendMailRecipientRPAM.compareTo(codPersona) != 0) {
					String body = "Il sistema di protocollo le ha assegnato il seguente documento come responsabile della minuta:" + "\n" + doc_body;
					email.sendWithMatricola(protocollo.getMailSubject("RPA minuta"), body, mittente, sendMailRecipientRPAM, nomeMittente, notificheDifferiteRight);
				}

				// Failed sends are reported as warnings on the page chosen above.
				resp.warnings += email.getSendfFailed();
			}

			String emailAlert = readProperty("emailAlert", readProperty("responsabileDelProtocollo", ""));
			if ((emailAlert.length() > 0) && (filesWithSize != null) && (filesWithSize.length() > 0)) {
				XMLDocumento svDoc = loadSavedDoc(); 
				String failedMails=sendMailForSizeAlert(rq.connessione, svDoc, getCurrentURL(rq));
				resp.warnings += failedMails;
			}
			
			// resp.physDoc is the id on the chosen response, used to confirm protocolling of a
			// draft.
			if (bozzaDaProt.startsWith("DOC") && Interoperabilita.invioConfermaProtocollazione(rq.connessione, resp.physDoc)) {
				resp.warnings += "La conferma di protocollazione è stata inviata al mittente";
			}
			
			theDocument = null;
		}
	}

	/**
	 * Turns a dot tuple into a serial-flags key. Example: thePne "doc" and ".autore.nome" give
	 * "xml,/doc/autore/nome".
	 */
	private String getKeyName(String field) {
		return "xml,/" + thePne + field.replaceAll("[.]", "/");
	} 

	public Response raiseError(String errMsg, String errMsg1) throws Exception {
		Errormsg errResponse = (Errormsg)rq.buildResponse("errormsg");
		errResponse.exec(errMsg, errMsg1, "showdoc", "history");
		return errResponse;
	}

	/**
	 * Drops the first history element, then reads "ripetinuovo.1", "ripetinuovo.2" and so on until
	 * one is missing, detaching every node matching "//" plus each value. A gap in the numbering
	 * stops the scan.
	 */
	private void deleteUnwantedXmlParts(XMLDocumento document, String specificAppName) {
		Node node = document.selectSingleNode("//storia");
		if (node!=null) {
			node.detach();
		}
		
		String prefixEntry ="ripetinuovo.";
		String theEntry=prefixEntry+"1";
		String val;
		int index=1;
		while ((val=readProperty(theEntry, null))!=null) {
			List l = document.selectNodes("//"+val);
			for (int i=0;i<l.size();i++) {
				((Node)l.get(i)).detach();
			}
			index++;
			theEntry=prefixEntry+new Integer(index).toString();
		}
	}

	public void setObserver(ServerObserver observer) {
		this.observer = observer;
	}

	/**
	 * customData gets one empty slot for phase 1; setFase1 writes slot 0, and setFase2 appends
	 * slot 1 the first time and overwrites it afterwards.
	 */
	public void initObserver() {
		if (observer!=null) {
			observer.customData=new Vector();
			((Vector)observer.customData).add("");
		}
	}

	public void openStat(int nStat) {
		if (observer!=null) observer.openStat(nStat);
	}

	public void storeStatus(String s) {
		if (observer!=null) observer.storeStatus(s);
	}

	public void setFase1(String status) {
		if (observer!=null && observer.customData!=null) {
			((Vector)observer.customData).set(0, status);
		}
	}

	public void setFase2(String status) {
		if (observer!=null && observer.customData!=null) {
			if (((Vector)observer.customData).size()==1) {
				((Vector)observer.customData).add(status);
			} else {
				((Vector)observer.customData).set(1, status);
			}
		}
	}

	/**
	 * Checks the bulk remove right, narrows the selection with the user's edit query, optionally
	 * drops each record the user may not see or edit, and removes what remains. Every outcome is
	 * reported only through the observer, and the method always returns this.
	 */
	public Response deleteSelection(Connessione conn, String db, String applicationName) throws Exception{
		log.debug("using connection "+conn.getConnection());

		Rights rights = new Rights();

		boolean canRemove = rights.userCanRemoveDocs(personalRights, personalRightsEnc, specificAppCode, specificDbCode);
		log.debug("[removing a sel. of docs]: remove permission is '"+canRemove+"'");

		if (!canRemove) {
			storeStatus("\n" + errMsg + "  ( " + errMsg1 + " )");
			return this;
		}

		initObserver();

		QueryResult qr1 = getSearch(conn, db, selId);
		int n = qr1.elements;

		// A non-empty restriction runs a new search inside the selection, and n becomes that
		// search's count.
		String query = rights.restringiRicercaEdit(codPersona, codUff, doceditUOR, cod_sede, personalRights, personalRightsEnc, specificAppCode, specificDbCode);

		if (query.length() > 0) {
			log.debug("[removing a sel. of docs]: restricting selection [query='"+query+"']");
			Selezione selezione = new Selezione(conn);
			n = selezione.Search(query, selId, "", 0, 1);
			qr1 = selezione.getQueryResult();
			log.debug("[removing a sel. of docs]: selection restricted to "+n+" docs");
		}

		if (n == 0) {
			storeStatus("\n" + errMsg + "  ( " + errMsg1 + " )");
			return this;
		}

		boolean doLoop=true;

		// Only the property value "false" (any case) skips the per-record check; its default "?"
		// keeps it.
		String property = readProperty("checkDoc.Visibility/Edit.docEdit@removesel", "?");
		if(property.toLowerCase().equals("false")) {doLoop=false;}

		// With right RIS34 defined and granted, records are kept when visible; otherwise they are
		// kept only when editable.
		boolean checkDocVisibility=rights.testRight(personalRightsEnc, specificAppCode + "-" + specificDbCode + "-" + "RIS34") && personalRights.getBooleanValue(personalRightsEnc, specificAppCode + "-" + specificDbCode + "-" + "RIS34");

		setFase1("in corso...");
		if(doLoop) {
			log.debug("[removing a sel. of docs]: testing docs accessibility [checkDocVisibility="+checkDocVisibility+"]");

			// walks the selection backwards so removals don't shift the remaining positions
			for (int j, i = j = qr1.elements; --j >= 0; ) {
				// Example with 3 records: j goes 2, 1, 0 and the phase shows "1/3", "2/3", "3/3".
				setFase1(String.valueOf(i - j) + "/" + String.valueOf(i));

				Doc extrawayDoc = getDoc(conn, db, qr1, j, "");
				String theContent = extrawayDoc.XML();
				XMLDocumento dom4jDoc = new XMLDocumento(theContent);
				boolean canAccess;
				if (checkDocVisibility) {
					canAccess = rights.userCanSeeDoc(dom4jDoc, cod_sede, codUff, codPersona, showdocUOR, personalRights, personalRightsEnc, specificAppCode, specificDbCode, groups, getSpecificAppPropertyListWithDb("fascicoliSpeciali", specificAppName, rq.connessione.getDb()), mansioni, multiSocieta);
				} else {
					canAccess = rights.userCanEditDoc(dom4jDoc, cod_sede, codUff, codPersona, doceditUOR, personalRights, personalRightsEnc, specificAppCode, specificDbCode, groups, getSpecificAppPropertyListWithDb("fascicoliSpeciali", specificAppName, rq.connessione.getDb()), mansioni, multiSocieta);
				}

				if (!canAccess) {
					conn.getBroker().removeDocFromQueryResult(conn.getConnection(), db,qr1,j);
					log.info("[removing a sel. of docs]: doc '"+j+"' removed");
				}
			}

			// When the loop is skipped, n stays the count from the restricted search or the
			// original selection.
			n = qr1.elements;
		} else {
			log.info("[removing a sel. of docs]: loop checkDoc skipped [doLoop="+doLoop+"]");
		}
		setFase1("completata");

		setFase2("in corso...");
		if (n > 0) {
			log.info("[removing a sel. of docs]: removing "+n+" docs");
			conn.getBroker().removeDocInQueryResult(conn.getConnection(), db, qr1);
		}
		setFase2("completata");

		storeStatus("Documenti cancellati: " + String.valueOf(n));

		return this;
	}
	
	/**
	 * Renames the key from $lang to $fragment and normalises the value into a well-formed set of
	 * language sections. Example: ".testo.$lang" becomes ".testo.$fragment", while a key already
	 * holding ".$fragment" just loses ".$lang". An empty value is returned unchanged. Errors throw
	 * an exception whose message starts with "multiLangSyntaxError:".
	 */
	protected String[] checkMultiLanguageField(String fieldName, String fieldVal) throws Exception{
		log.info("checking multilanguage element \""+fieldName+"\"...");
		// replaceFirst changes the first "lang" anywhere in the key, not only the one in ".$lang".
		if(fieldName.indexOf(".$fragment")==-1)
			fieldName=fieldName.replaceFirst("lang","fragment");
		else
			fieldName=XmlReplacer.replaceString(fieldName, ".$lang", "");
		
		String[] result=new String[2];
		result[0]=fieldName;

		if (fieldVal.length() == 0) {
			result[1] = fieldVal;
			return result;
		}
		
		boolean attribError=false;
		boolean elemError=false;
		Element el = null;

		try {
			// Editor content arrives with the marker tags escaped or wrapped in paragraphs; they
			// are turned back into real tags before parsing.
			if(fieldVal.indexOf("jsEditorContent")!=-1){
				log.debug("unescaping possible language markers in a <jsEditorContent> node...");
				fieldVal=XmlReplacer.replaceString(fieldVal, "<p>&lt;/"+languageMarkerElementName+"&gt;</p>", ("</"+languageMarkerElementName+">"));
				fieldVal=XmlReplacer.replaceString(fieldVal, "&lt;/"+languageMarkerElementName+"&gt;", ("</"+languageMarkerElementName+">"));
				fieldVal=XmlReplacer.replaceString(fieldVal, "<p>&lt;"+languageMarkerElementName, ("<"+languageMarkerElementName));
				fieldVal=XmlReplacer.replaceString(fieldVal, "&lt;"+languageMarkerElementName, ("<"+languageMarkerElementName));
				fieldVal=XmlReplacer.replaceString(fieldVal, "&gt;</p>", ">");
				fieldVal=XmlReplacer.replaceString(fieldVal, "&gt;", ">");
			}
			
			
			fieldVal=XmlReplacer.escapeAmpersand(fieldVal);
			
			fieldVal=XmlReplacer.escapeEuroSymbol(fieldVal,"&#128;");
			
			// Balances the tags with two stacks: open tags are pushed; a closing tag that does not
			// match the last open one closes the inner tags first and records them as already
			// closed. A later closing tag for one of those is dropped, and so is a stray closing
			// tag with nothing open.
			if(fieldVal.indexOf(languageMarkerElementName)!=-1){
				log.debug("checking sintax of language markers' elements...");
				Stack elementsOpened = new Stack();
				Stack elementsClosed = new Stack();
	
				
				int tagStart=0;
				int tagEnd=0;
				String tagName;
				while((tagStart=fieldVal.indexOf("<",tagStart))!=-1){
					tagEnd=fieldVal.indexOf(">", tagStart+1);
					// Self-closing tags change neither stack.
					if(fieldVal.charAt(tagEnd-1)=='/'){
						tagStart=tagEnd;
						continue;
					}
					
					int firstSpace=fieldVal.indexOf(" ", tagStart+1);
					int startPosName;
					if(fieldVal.charAt(tagStart+1)=='/')
						startPosName=2;
					else
						startPosName=1;
					
					if(firstSpace!=-1 && firstSpace<=tagEnd)
						tagName=fieldVal.substring(tagStart+startPosName, firstSpace);
					else
						tagName=fieldVal.substring(tagStart+startPosName, tagEnd);
					
					
					// Example: "<it>a<b>c</it>" gives "</b>" inserted before "</it>", and b is
					// recorded as closed, so a later "</b>" would be dropped.
					if(fieldVal.charAt(tagStart+1)=='/'){
						if(elementsClosed.indexOf(tagName)!=-1){
							fieldVal=fieldVal.substring(0,tagStart)+fieldVal.substring(tagEnd+1);
							elementsClosed.removeElement(tagName);
							
							tagEnd=tagStart;
						}else{
							if(elementsOpened.size()>0){
								String lastTagName=(String) elementsOpened.pop();
								while(!lastTagName.equals(tagName)){
									fieldVal=fieldVal.substring(0,tagStart)+"</"+lastTagName+">"+fieldVal.substring(tagStart);
									tagStart+=lastTagName.length()+3;
									tagEnd=tagStart+tagName.length()+2;
									elementsClosed.push(lastTagName);
									if(elementsOpened.size()>0)
										lastTagName=(String) elementsOpened.pop();
									else
										break;
								}
								if(!lastTagName.equals(tagName)){
									fieldVal=fieldVal.substring(0,tagStart)+fieldVal.substring(tagEnd+1);
									tagEnd=tagStart;
								}
							}else{
								fieldVal=fieldVal.substring(0,tagStart)+fieldVal.substring(tagEnd+1);
							}
						}
					}else{
						elementsOpened.push(tagName);
					}
					tagStart=tagEnd;
				}
				// Tags still open at the end are closed in reverse order at the end of the value.
				while(elementsOpened.size()>0){
					fieldVal+="</"+elementsOpened.pop()+">";
				}
				
			}
					
			// The value is parsed under a temporary root with an ISO-8859-1 header; a parse
			// failure becomes a syntax error naming the field path.
			Document frag = DocumentHelper.parseText("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><fictitious_root>"
			+ fieldVal
			+ "</fictitious_root>");

			List list = frag.getRootElement().selectNodes("./*");
			
			// Editor content must give every marker a non-empty language attribute; otherwise
			// every top-level element must be a marker that has the attribute, although an empty
			// value is accepted there.
			if(list.size()==1 && ((Node)list.get(0)).getName().equals("jsEditorContent")){
				log.debug("checking right usage of language markers...");
				list=frag.selectNodes("//*[name()='"+languageMarkerElementName+"']");
				int j=0;
				for(;j<list.size();j++){
					String attrVal=((Element)list.get(j)).attributeValue(languageMarkerAttributeName);
					if(attrVal==null || attrVal.length()==0){
						attribError=true;
						break;
					}
				}
				if(attribError){
					el=(Element)list.get(j);
				}
			}else{
				for(int j=0;j<list.size();j++){
					el=(Element)list.get(j);
					if (el.getNodeTypeName().equals("Element")){
						if(! el.getName().equals(languageMarkerElementName)){
							elemError=true;
							break;
						}
						String attrVal=el.attributeValue(languageMarkerAttributeName);
						if(attrVal==null){
							attribError=true;
							break;
						}
					}
				}
			}
		}catch(DocumentException ex){
			// Example: ".testo.$fragment" becomes ".testo" and then "/testo" for the message
			// (".$fragment" is 10 characters).
			fieldName=fieldName.substring(0, fieldName.indexOf(".$fragment"))
			+ fieldName.substring(fieldName.indexOf(".$fragment")+10);
			fieldName=XmlReplacer.replaceString(fieldName, ".", "/");
			log.error("multilanguage element \""+fieldName+"\" is not well-formed --> error! [field's value: "+fieldVal+"]");
			throw new Exception("multiLangSyntaxError:Il campo multilingua \""+fieldName+"\"" +
					" non è sintatticamente corretto. "+"Verificare che i marcatori delle sezioni in lingua " +
							"siano dichiarati e chiusi correttamente.");
		}

		if(attribError){
			fieldName=fieldName.substring(0, fieldName.indexOf(".$fragment"))
			+ fieldName.substring(fieldName.indexOf(".$fragment")+10);
			fieldName=XmlReplacer.replaceString(fieldName, ".", "/");
			log.error("multilanguage element \""+fieldName+"\" has not the right language marker's attribute " +
					"[\""+languageMarkerAttributeName+"\"]");
			throw new Exception("multiLangSyntaxError:Il campo multilingua \""+fieldName+"\"" +
					" non è sintatticamente corretto. " +
							"\nIl marcatore \""+el.getName()+"\" non possiede il giusto attributo per " +
									"dichiarare la lingua, cioè l'attributo \""+languageMarkerAttributeName+"\".");
		}
		if(elemError){
			fieldName=fieldName.substring(0, fieldName.indexOf(".$fragment"))
			+ fieldName.substring(fieldName.indexOf(".$fragment")+10);
			fieldName=XmlReplacer.replaceString(fieldName, ".", "/");
			log.error("multilanguage element \""+fieldName+"\" contains a wrong language marker " +
					"[\""+el.getName()+"\"]");
			throw new Exception("multiLangSyntaxError:Il campo multilingua \""+fieldName+"\"" +
					" non è sintatticamente corretto. " +
							"\nL'uso del marcatore \""+el.getName()+"\" non è consentito. Usare al " +
									"suo posto \""+languageMarkerElementName+"\".");
		}

		log.info("multilanguage element \""+fieldName+"\" is ok. Saving fragment...");

		result[1]=fieldVal;
		return result;
	}

	/**
	 * Builds a new record from the one in physDoc using the configured newdoc path pairs. Failures
	 * are reported as error elements added to a DUMMY placeholder, which the caller detects
	 * through //errore. A hook class may instead build the XML itself or name an existing record
	 * to modify.
	 */
	protected XMLDocumento createNewDocFromDoc() {
		log.info("Docedit.createNewDocFromDoc(): loading document \"" + String.valueOf(physDoc) + "\"");
		xverb = xxverb = "";
		XMLDocumento emptyDoc = null;
		try {
			emptyDoc = new XMLDocumento("<DUMMY></DUMMY>");
		} catch (DocumentException e) {
			log.warn("Docedit.createNewDocFromDoc(): using \"theDocument\" as emptyDoc...");
			emptyDoc = theDocument;
		}
		
		int pDoc = physDoc;
		// physDoc is cleared before loading so the result is treated as a new record; the source
		// is loaded from the saved id.
		physDoc = 0;
		
		XMLDocumento sourceDoc = null;
		boolean visible = false;
		try {
			XmlDoc xmlDoc = new XmlDoc("", 0, pDoc, rq);
			xmlDoc.load(0);
			sourceDoc = xmlDoc.getDocument();
			log.debug("Docedit.createNewDocFromDoc(): checking document's visibility...");
			Rights rights = new Rights();
			visible = rights.userCanSeeDoc(sourceDoc, cod_sede, codUff, codPersona, showdocUOR, 
					personalRights, personalRightsEnc, specificAppCode, specificDbCode, groups, 
					getSpecificAppPropertyListWithDb("fascicoliSpeciali", specificAppName, rq.connessione.getDb()), mansioni, multiSocieta);
		} catch(Throwable ex) {
			log.error("Docedit.createNewDocFromDoc(): caught exception reading source document:", ex);
			Element err = createErrorXml("Errore nella lettura del documento sorgente ["+ String.valueOf(pDoc) + "]", "", "history");
			emptyDoc.getRootElement().add(err);
			return emptyDoc;
		}
		
		if(!visible) {
			log.error("Docedit.createNewDocFromDoc(): user can't read source document --> impossible to procede");
			Element err = createErrorXml("L'utente non può leggere il documento sorgente!", "", "history");
			emptyDoc.getRootElement().add(err);
			return emptyDoc;
		}
		
		Element rootEl = sourceDoc.getRootElement();
		if (rootEl == null) {
			log.error("source document is empty --> impossible to procede\r\n\n" + sourceDoc.getStringDocument() + "\n");
			Element err = createErrorXml("Il documento sorgente è vuoto!", "", "history");
			emptyDoc.getRootElement().add(err);
			return emptyDoc;
		}
		String tipoDoc = rootEl.attributeValue("tipo");
		if (tipoDoc == null) {
			log.error("Docedit.createNewDocFromDoc(): impossible to read document's type --> can't procede");
			Element err = createErrorXml("Impossibile leggere il tipo del documento sorgente!", "", "history");
			emptyDoc.getRootElement().add(err);
			return emptyDoc;
		}
		
		Node tmpNode = null;
		String repCod;
		tmpNode = rootEl.selectSingleNode("./repertorio/@cod");
		if (tmpNode == null) {
			log.warn("Docedit.createNewDocFromDoc(): \"repCod\" not found...");
			repCod = "";
		} else
			repCod = tmpNode.getStringValue();
		
		String docTipol;
		tmpNode = rootEl.selectSingleNode("./tipologia/@cod");
		if (tmpNode == null) {
			log.warn("Docedit.createNewDocFromDoc(): \"tipologia/@cod\" not found...");
			docTipol = "";
		} else
			docTipol = tmpNode.getStringValue();
		
		String sourceIdentifier = tipoDoc + "." + repCod + "." + docTipol;		
		log.debug("Docedit.createNewDocFromDoc(): source identifier \"" +sourceIdentifier + "\"");
		
		String destIdentifier = ((dbTable.charAt(0) == '@' ? dbTable.substring(1) : dbTable)) + "." + 
				rq.readParameterValue("codice_rep", "") + ".";
		
		if (toDo.startsWith("docTipologia=")) {
			destIdentifier += toDo.substring("docTipologia=".length());
			toDo = "";
		}
		
		log.debug("Docedit.createNewDocFromDoc(): destination identifier \"" + destIdentifier + "\"");
		
		// With no newdoc properties the placeholder is returned without an errore element, so the
		// caller goes on with an empty-looking record.
		Vector newElements = readNewDocProperties(sourceIdentifier, destIdentifier);
		if (newElements == null) {
			log.warn("Docedit.createNewDocFromDoc(): \"newdoc.*\" properties not found --> returning an empty xml...");
			return emptyDoc;
		}
		
		// When the hook refuses creation, a result of -1 from modifyExistentDoc lets the hook
		// build the XML; any other id switches xxverb to "@modify" and physDoc to that id.
		GenericChkInsDocFromDoc genChk =
				(GenericChkInsDocFromDoc)loadClassFromProperty("genericChkInsDocFromDocClass", null, null);
		if (genChk != null && (genChk.canCreateXML(rq, sourceDoc, destIdentifier) == false)) {
			int newPhysDoc = genChk.modifyExistentDoc(rq, sourceDoc, newElements);
			if (newPhysDoc == -1) {
				log.info("Docedit.createNewDocFromDoc(): creating xml with 'GenericChkInsDocFromDoc' object...");
				return genChk.buildXML(rq, sourceDoc, newElements);
			} else {
				log.info("Docedit.createNewDocFromDoc(): modifying an existent doc. returned by 'GenericChkInsDocFromDoc' object...");
				log.info("Docedit.createNewDocFromDoc(): new xxverb is \"@modify\"");
				xxverb = "@modify";
				log.info("Docedit.createNewDocFromDoc(): new physdoc is \"" +String.valueOf(newPhysDoc) + "\"");
				physDoc = newPhysDoc;
			}
			return emptyDoc;
		}
		
		log.debug("Docedit.createNewDocFromDoc(): creating destination document...");
		XMLDocumento destDoc = null;
		try {
			destDoc = new XMLDocumento(DocumentHelper.createElement(rootEl.getName()));
			for (int j = 0; j < newElements.size(); j++) {
				String couple = (String)newElements.get(j);
				
				// Each pair is "sourcePath|destPath"; pairs without a pipe, or whose source
				// element is missing, are skipped.
				int pipePos = couple.indexOf("|");
				if (pipePos == -1) {
					log.warn("Docedit.createNewDocFromDoc(): pipe not found in couple \"" +
							couple + "\" --> skip");
					continue;
				}

				String sourceElXPath = couple.substring(0, pipePos);
				String destElXPath = couple.substring(pipePos + 1);
				
				Node sourceEl = sourceDoc.getElement(sourceElXPath);
				if (sourceEl == null) {
					log.warn("Docedit.createNewDocFromDoc(): element \"" +
							sourceElXPath + "\" not found in source document --> skip");
					continue;
				}
				
				destDoc.insertElement(destElXPath, sourceEl);
			}
		} catch (Exception ex) {
			log.error("Docedit.createNewDocFromDoc(): caught exception creating destination document:", ex);
			Element err = createErrorXml("Errore nella creazione del documento di destinazione!", "", "history");
			emptyDoc.getRootElement().add(err);
			return emptyDoc;
		}
		
		return destDoc;
	}
	
	/**
	 * Concatenates newdoc.FROM.<source>.TO.<dest>.1, .2, ... (identifiers lower-cased) until the
	 * first empty value, then splits on commas. Example: .1="a|b" and .2="c|d," give "a|b,c|d" and
	 * so the pairs ["a|b","c|d"]. Returns null when .1 is empty.
	 */
	protected Vector readNewDocProperties(String sourceId, String destId) {
		String strSearch = "newdoc.FROM." + sourceId.toLowerCase() + ".TO." + destId.toLowerCase() + ".";
		int propCounter = 1;
		String strProp;
		StringBuffer props = new StringBuffer();
		log.debug("looking for properties \"" + strSearch + "*\"...");
		while (((strProp = readProperty(strSearch + String.valueOf(propCounter), "").trim())).equals("") == false) {
			if (strProp.endsWith(","))
				props.append(strProp);
			else
				props.append(strProp + ",");

			++propCounter;
		}
		if (props.length() == 0)
			return null;
		
		props.deleteCharAt(props.length() - 1);
		Vector result = Text.split(props.toString(), ",");
		log.debug("found " + result.size() + " elements to create " + result);
		return result;
	}
	
	/**
	 * Mails the alert address (emailAlert, falling back to responsabileDelProtocollo) with the
	 * user and office, both alert thresholds and the filesWithSize text, and returns the
	 * failed-send report, or "" when nothing was sent.
	 */
	private String sendMailForSizeAlert(Connessione connessione, XMLDocumento document, String url) throws Exception{
		String ret="";
		String emailAlert = readProperty("emailAlert", readProperty("responsabileDelProtocollo", ""));
		if((emailAlert.length() > 0) && (filesWithSize.length() > 0)){
			EMail email = new EMail(connessione, getSmtpServer(), rq.packageName, rq.appName);
			Protocollo protocollo = new Protocollo(document, new Boolean(wfActive).booleanValue(), new Boolean(transformJavaTupleValue()).booleanValue(), rq.packageName, rq.appName);
			String doc_body = protocollo.getBodyForAttachSizeAlert(nomePersona + " ("  + nomeUff + ")", readProperty("sizeAlertFile(KB)"), readProperty("sizeAlertImg(KB)"), filesWithSize, getHttpWebServerHost(), getHttpWebServerForSecondaryURL(), url, extrawayArchive);

			String subject = protocollo.getAttachSizeAlertSubject(super.readProperty("productName", "Docway"));
			String mittente = "";
			String nomeMittente = "";
			try {
				mittente = this.email.substring(2, this.email.length() - 1);
				nomeMittente = super.readProperty("productName", "Docway");
			} catch (Exception _e) {}
			
			email.sendWithMatricola(subject, doc_body, mittente, emailAlert, nomeMittente);
			ret=email.getSendfFailed();
		}
		return ret;
	}
	
	protected XMLDocumento getSavedDoc(){
		return savedDoc;
	}
	
	protected XMLDocumento getOriginalDocToModify() {
		return originaleDocToModify;
	}
	public boolean isModify(){
		return isModify;
	}

	/**
	 * Prunes a repeat-new copy using the channel list "<table>.rpc". In positive mode (rpm) every
	 * node path of the copy not already covered by toremove is deleted, except paths containing a
	 * channel, ancestors of a channel and paths in nottoremove. In negative mode the channels
	 * themselves, minus nottoremove, are deleted. The toremove vector passed in is extended in
	 * place.
	 */
	protected Document repeatNew(Document tochange, Vector toremove, Vector nottoremove){

		String globalrpm= readProperty("rpm.global","");
		boolean rpm;

		// rpm.global wins only when it is exactly "true" or "false"; otherwise "<table>.rpm"
		// decides, defaulting to false.
		if(!globalrpm.equals("true")&&!globalrpm.equals("false"))

			rpm=Boolean.valueOf(readProperty(Tableorigin+".rpm","false")).booleanValue();
		else
			rpm=Boolean.valueOf(globalrpm).booleanValue();


		Vector readchannel= getSpecificAppPropertyList(Tableorigin+".rpc",specificAppName);

		Vector expansion =new Vector();
		log.debug( "elaborazione repeatNew->xpath canali da file di properties (espansi in logica positiva)");
		for(int k=0; k<readchannel.size();k++){


			String readtemp;
			// Example in positive mode with table T: "a/b/c" becomes "T/csm_def/a/b/c" and adds
			// "T/csm_def/a/b" and "T/csm_def/a" as ancestors; an empty entry becomes "T/csm_def".
			if(readchannel.elementAt(k).equals("")){

				readchannel.setElementAt((Tableorigin+"/csm_def"),k);

			}else{
				if(rpm){
					readtemp=	readchannel.elementAt(k).toString();
					readchannel.setElementAt(Tableorigin+"/csm_def/"+readtemp,k);

					do {
						if(readtemp.indexOf("/")!=-1){
							readtemp=readtemp.substring(0,readtemp.lastIndexOf("/"));
							expansion.addElement(Tableorigin+"/csm_def/"+readtemp);
						}

					} while(readtemp.indexOf("/")!=-1);

				}else{
					readchannel.setElementAt(Tableorigin+"/csm_def/"+readchannel.elementAt(k).toString(),k);

				}
			}
			log.debug(readchannel.elementAt(k).toString());
		}
		log.debug( "elenco xpath canali canali da file di properties (espansi in logica positiva)");
		for(int k=0;k<readchannel.size();k++){


			log.debug(readchannel.elementAt(k).toString());
		}
		Vector mynodelist=new Vector();

		treeWalk(tochange.getRootElement(),mynodelist);

		log.debug("elenco xpath trovati nel documento XML ripetinuovo");

		for(int k=0;k<mynodelist.size();k++){

			log.debug(mynodelist.elementAt(k).toString());
		}
		log.debug ("ripetinuovo in logica positiva " +rpm);

		// sub2 keeps document paths not containing any toremove entry, check1 drops those
		// containing a channel, and check2 drops exact ancestor and nottoremove matches.
		if(rpm){

			readchannel=check2(readchannel,nottoremove);
			toremove.addAll(sub2(mynodelist, toremove));
			toremove=check1(toremove,readchannel);
			toremove=check2(toremove,expansion);
			toremove=check2(toremove,nottoremove);


		}else{
			readchannel=check2(readchannel,nottoremove);		
			toremove.addAll(readchannel);
		}

		return cleanDocument(tochange, toremove);

	}
	/**
	 * Appends, depth first, each child element's path followed by its attributes' paths; the
	 * starting element itself is not added. dom4j's getPath has no position predicates, so
	 * same-named siblings give the same string.
	 */
	public void  treeWalk(Element element, Vector mynodelist){
		Node node;
		int size = element.nodeCount();
		for (int i = 0; i < size; i++) {
			node=element.node(i);
			if(node instanceof Element){
				mynodelist.addElement(node.getPath());
				List myattrlist=((Element)element.node(i)).attributes();
				for(int z=0;z<myattrlist.size();z++){
					mynodelist.addElement(((Attribute)myattrlist.get(z)).getPath());
				}

				treeWalk((Element)node, mynodelist);
			}

		}
	}
	/**
	 * Each rule is run as an XPath on the document and every match is detached; the same document
	 * object is returned.
	 */
	public Document cleanDocument(Document mydoc, Vector negrules){
		List ntd;
		log.debug("Vero elenco xpath da cancellare");
		for(int z=0; z<negrules.size();z++){
			log.debug(negrules.elementAt(z).toString());
			ntd=mydoc.selectNodes(negrules.elementAt(z).toString());
			for(int k=0;k<ntd.size();k++){
				((Node)ntd.get(k)).detach();
			}
		}


		return mydoc;

	}
	/**
	 * Returns the paths of realxpath containing none of the reductor entries as a substring; the
	 * loop starts at index 1, so the first path is never returned.
	 */
	public Vector sub2(Vector realxpath, Vector reductor){

		Vector result=new Vector();
		for (int i=1; i<realxpath.size();i++){
			boolean trovato=false;
			for(int j=0;j<reductor.size();j++){
				if(realxpath.elementAt(i).toString().indexOf(reductor.elementAt(j).toString())!=-1 ){
					trovato=true;
					break;
				}

			}
			if(trovato)	continue;
			result.addElement(realxpath.elementAt(i));

		}


		return result;
	}

	/**
	 * Returns a copy of destination without the entries that contain any preserve entry as a
	 * substring; check2 below does the same with exact equality. Both walk backwards so
	 * removeElementAt does not skip the element that moves into the freed slot.
	 */
	public Vector check1(Vector destination, Vector preserve){
		Vector result= (Vector)(destination).clone();
		int z;
		int j;
		for( z=preserve.size()-1;z>=0;z--){

			for( j=result.size()-1;j>=0;j--){
				if(result.elementAt(j).toString().indexOf(preserve.elementAt(z).toString())!=-1) 
					result.removeElementAt(j);
			}
		}
		return result;
	}
	public Vector check2(Vector destination, Vector preserve){
		Vector result= (Vector)(destination).clone();
		for(int z=preserve.size()-1;z>=0;z--){

			for(int j=result.size()-1;j>=0;j--){
				if(result.elementAt(j).toString().equals(preserve.elementAt(z).toString())) result.removeElementAt(j);
			}
		}
		return result;
	}
	/**
	 * Loads the saved record by savedPhysDoc on first use and returns the cached copy afterwards.
	 */
	protected XMLDocumento loadSavedDoc() throws Exception {
		if (savedDoc == null) {
			log.debug("Docedit.loadSavedDoc(): loading saved document \"" + savedPhysDoc + "\" [conn: " + rq.connessione.getConnection() + ", db: " + rq.connessione.getDb() + "]...");
			Documento ghostDocumento = new Documento(rq.connessione);
			Doc ghostDoc = ghostDocumento.getPhysDoc(savedPhysDoc);
			savedDoc = new XMLDocumento(ghostDoc.XML());
		} else {
			log.debug("Docedit.loadSavedDoc(): saved document already loaded");
		}
		return savedDoc;
	}
	
	/**
	 * Passes through the decorator, so a wrapped implementation runs in place of _doceditExec.
	 */
	public IResponse doceditExec(boolean toSave) throws Exception
	{
		return ((IDoceditDecorator)decorator)._doceditExec(toSave);
	}
	
	public IResponse exec(boolean toSave) throws Exception
	{
		return doceditExec(toSave);
	}
	
	public void salva(boolean showPage) throws Exception
	{
		((IDoceditDecorator)decorator)._salva(showPage);
	}

	public void doceditSendAttributes(Writer w) throws IOException
	{
		((IDoceditDecorator)decorator)._doceditSendAttributes(w);
	}

	/**
	 * Routes the attribute output through the decorator as well.
	 */
	public void sendAttributes(Writer w) throws IOException {
		doceditSendAttributes(w);
	}
	
	/**
	 * Builds a workflow manager bound to this response and closes the record's active workflow
	 * instances in the archive named by wfArchiveName.
	 */
	private void closeAllActiveWfInstances(XMLDocumento xmlContent) throws Exception {
		log.debug("Docedit.closeAllActiveWfInstances(): looking for active wf instances to be closed...");
		
		WorkflowManager wm = new WorkflowManager(rq, this, null, null, null, -1, null, null, false, null);
		WorkflowUtils.closeActiveWorkflows(xmlContent, null, wm, true, null, readProperty("wfArchiveName", "xdocwayproc"), rq.connessione);		
	}
	
	private String getUnivocityFields(Connessione conn, String udName) {
		String result = "impossibile recuperare i campi della regola di univocità";
		try {
			ArchiveConfFile dbConf = new ArchiveConfFile(conn.getDb(), conn, null, -1);
			String uniqueRule = dbConf.getUniqueRule(udName);
			if (uniqueRule != null) {
				int start = -1;
				int end;
				while((start = uniqueRule.indexOf("[", start + 1)) != -1) {
					end = uniqueRule.indexOf("]", start);
					String xpath = uniqueRule.substring(start + 1, end).replaceAll("XML,", "").replaceAll("xml,", "");
					String alias = readProperty("URXPATH_" + xpath, "");
					if (alias.length() > 0)
						uniqueRule = uniqueRule.substring(0, start + 1) + alias + uniqueRule.substring(end);
				}
				// The or/and replacements act on every occurrence, including occurrences inside
				// alias text.
				result = uniqueRule.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("or", "o").replaceAll("and", "e").replaceAll("OR", "o").replaceAll("AND", "e"); 
				return result;
			}
		} catch (Exception _e) {
			log.error("Docedit.getUnivocityFields(): got exception reading " + conn.getDb() + " conf file!", _e);
		}
		return result;
	}
	
	public int getSavedPhysDoc() {
		return savedPhysDoc;
	}
	
	@Override
	public XMLDocumento getResponseDocument(){
		return responseDocument;
	}
	
	/**
	 * Replaces the characters U+0080 and U+0091 to U+0098 with hexadecimal character references
	 * before the value is written into the record.
	 */
	public String fixLatin1Characters(String s) {
		s = XmlReplacer.replaceString(s, "\u0080", "&#x80;");
		s = XmlReplacer.replaceString(s, "\u0091", "&#x91;");
		s = XmlReplacer.replaceString(s, "\u0092", "&#x92;");
		s = XmlReplacer.replaceString(s, "\u0093", "&#x93;");
		s = XmlReplacer.replaceString(s, "\u0094", "&#x94;");
		s = XmlReplacer.replaceString(s, "\u0095", "&#x95;");
		s = XmlReplacer.replaceString(s, "\u0096", "&#x96;");
		s = XmlReplacer.replaceString(s, "\u0097", "&#x97;");
		s = XmlReplacer.replaceString(s, "\u0098", "&#x98;");
		return s;
	}
}
