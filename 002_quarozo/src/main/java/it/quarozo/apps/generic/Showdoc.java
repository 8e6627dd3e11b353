/*
 * Shows one document in response to a showdoc request. The constructor reads the request
 * parameters. `exec` then finds the document, either in a saved selection (`selId`) or by physical
 * position, and loads it as an `XMLDocumento`. It checks view and edit rights and strips parts the
 * user may not see. It may record a "visto" or a segnatura in the history through a locked save,
 * and it may attach linked documents. `sendAttributes` and `sendContent` later write the state
 * that `exec` left in fields such as `theDocument`, `position` and `foundCount`, so they must run
 * after it. The public `exec`, `sendAttributes`, `sendContent` and `loadDocument` all go through
 * `this.decorator` cast to `IShowdocDecorator`, so a decorator can replace the underscore-prefixed
 * implementations.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.code.PersonalRights;
import it.quarozo.apps.code.Rights;
import it.quarozo.apps.generic.ext.IShowdoc;
import it.quarozo.apps.generic.ext.IShowdocDecorator;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.db.Doc;
import it.quarozo.db.QueryResult;
import it.quarozo.db.Title;
import it.quarozo.util.Text;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Acts as its own `IShowdocDecorator`: the underscore methods hold the default behaviour, and the
 * unprefixed ones dispatch to whatever object `decorator` refers to.
 */
public class Showdoc extends Response implements IShowdoc, IShowdocDecorator {
    /**
     * Raw document fetched from the archive; it stays null when no document could be located, and
     * `_showdocExec` then returns before any rights checks.
     */
    Doc extrawayDoc = null;
    private final String coveringElement = new String("persona_interna");
    private final String profileAttrValue = new String("profilo");
    protected final String extraViewTupleName = "extraView";
    protected final String selectedIndexTupleName = "selectedIndex";
    protected static final String removeFromSelXverbTupleValue = "removeDocFromSel";
    protected static final String getLinkedDocsXverbTupleValue = "getLinkedDocs";
    protected final String showLinkedDocsInfoTupleName = "showLinkedDocsInfo";
    /**
     * Set by `getLinkedDocs` to "selId|count" once linked titles have been inserted, for example
     * "abc|3"; otherwise it is sent empty.
     */
    protected String showLinkedDocsInfo = "";
    /**
     * The loaded document, possibly pruned and annotated by `_showdocExec`; `getLinkedDocs` can
     * replace it with a single linked document.
     */
    protected XMLDocumento theDocument;
    /**
     * Kept with spaces turned into newlines before correction; `_showdocSendAttributes` sends it
     * together with `fileName` only when it is non-null.
     */
    private String attach;
    public static final String attachTupleName = "attach";
    private String fileName;
    public static final String fileNameTupleName = "name";
    protected String selectedIndex = "";
    protected String extraView = "";
    /**
     * Set only on the visible path, from `Rights.userCanEditDoc`; it decides whether files get
     * check-out markup.
     */
    protected boolean userCanEdit = false;
    private String wfId;
    private String wfAction;
    private String wfDoc;
    private String wfText;
    private String wfLock;
    private String wfSelId;
    /**
     * Defaults to -1000 when the request has no `wfPos`, and `wfFCount` defaults to -1; both are
     * echoed back unchanged as attributes.
     */
    private int wfPos;
    private int wfFCount;
    protected String personalView = "";
    /**
     * Read at the start of each exec from `convReq` and echoed back in `sendAttributes`.
     */
    private String convRequested = "";
    
    /**
     * The parent exec runs first, and only then are the showdoc-specific parameters read into
     * fields, so they hold request values for the later `_showdocExec` call.
     */
    public Showdoc(Request rq_, IResponseContext servCtx_) throws Exception {
        super(rq_, servCtx_);
        super.exec();
        this.extraView = rq_.readParameterValue("extraView");
        this.selectedIndex = rq_.readParameterValue("selectedIndex", "0");
        this.attach = rq_.readParameterValue("attach");
        // A value such as "a b" becomes "a\nb" before `getCorrectAttachTupleValue` normalises it.
        this.attach = this.getCorrectAttachTupleValue(this.attach.replaceAll(" ", "\n"));
        this.fileName = rq_.readParameterValue("name");
        this.wfId = rq_.readParameterValue("wfId");
        this.wfAction = rq_.readParameterValue("wfAction");
        this.wfDoc = rq_.readParameterValue("wfDoc");
        this.wfText = rq_.readParameterValue("wfText");
        this.wfLock = rq_.readParameterValue("wfLock");
        this.wfSelId = rq_.readParameterValue("wfSelId");
        this.wfPos = rq_.readParameterValue("wfPos", -1000);
        this.wfFCount = rq_.readParameterValue("wfFCount", -1);
    }
    
    /**
     * Convenience overload that passes an empty roles string to the full check.
     */
    protected boolean isDocVisible(Rights rights, XMLDocumento doc, String cod_sede, String codUff, String codPersona, String doceditUOR, PersonalRights personalRights, String allRightsEnc, String specificAppCode, String specificDbCode, String groups, Vector fascicoliSpeciali) {
        return this.isDocVisible(rights, doc, cod_sede, codUff, codPersona, doceditUOR, personalRights, allRightsEnc, specificAppCode, specificDbCode, groups, fascicoliSpeciali, "");
    }
    
    protected boolean isDocVisible(Rights rights, XMLDocumento doc, String cod_sede, String codUff, String codPersona, String doceditUOR, PersonalRights personalRights, String allRightsEnc, String specificAppCode, String specificDbCode, String groups, Vector fascicoliSpeciali, String roles) {
        // Visibility is delegated entirely to `Rights.userCanSeeDoc`, with the multi-society flag
        // added; subclasses can override this to change the rule used by `_showdocExec`.
        return rights.userCanSeeDoc(doc, cod_sede, codUff, codPersona, doceditUOR, personalRights, allRightsEnc, specificAppCode, specificDbCode, groups, fascicoliSpeciali, roles, multiSocieta);
    }
    
    /**
     * Finds the document, loads it, then applies rights, pruning, history updates and optional
     * linked-document lookup. It returns `this`, or another response when locking or saving fails,
     * and it may switch the verb to "query" when a removal empties the selection.
     */
    public IResponse _showdocExec() throws Exception {
        QueryResult qr;
        this.convRequested = this.rq.readParameterValue("convReq");
        // A non-empty `selId` means the document is addressed by its place in a stored search
        // result rather than by physical number.
        if (this.selId.length() > 0) {
            log.debug("Showdoc.exec(): from the search " + this.selId);
            try {
                qr = getSearch(this.rq, this.extrawayArchive, this.selId);
            } catch (Exception e) {
                int pD = rq.readParameterValue("physDoc", 0);
                if (pD == 0)
                    throw e;
                extrawayDoc = getDoc(pD);
                physDoc = extrawayDoc.numDoc;
                foundCount = 1;
                position = 0;
                // A null `qr` skips all the selection-based positioning below.
                qr = null;
                selId = "";
                warnings += "Selezione scaduta: se necessario ripetere la ricerca.";
            }
            if (qr != null) {
                // The collection selection is compared by its id; its documents can sit in
                // different archives and are always walked in forward order.
                boolean isCollection = this.selId.equals(cIdTupleValue);

                int options = SearchTree.getOptions(this.accumulatedSearchTree, this.selId);
                // If option bit 1 is clear and this is not a collection, positions count from the
                // end of the result. For example, 10 elements at position 0 gives `selPos` 9;
                // otherwise `selPos` equals `position`.
                int selPos = !isCollection && (options & 1) == 0 ? qr.elements - 1 - this.position : this.position;

                log.debug("Showdoc.exec(): selection's elements: " + qr.elements);
                // A one-element result is always index 0, whatever the position or ordering.
                if (qr.elements == 1)
                    selPos = 0;
                if (this.xverb.equals(removeFromSelXverbTupleValue)) {
                    log.info("Showdoc.exec(): removing doc " + selPos + "  from sel " + this.selId + " [foundCount: " + this.foundCount + "]");

                    int nextPos;
                    // Picks the document to show after the removal. In forward order the same
                    // index is kept, since the next document slides into it, unless the removed
                    // one was last: with 5 elements, `selPos` 4 gives 3 and `selPos` 2 gives 2. In
                    // reverse order it steps to `selPos` - 1 unless already at 0.
                    if (isCollection || (options & 1) != 0) {
                        if (qr.elements - 1 > selPos)
                            nextPos = selPos;
                        else
                            nextPos = selPos - 1;
                    } else {
                        if (selPos - 1 >= 0)
                            nextPos = selPos - 1;
                        else
                            nextPos = selPos;
                    }

                    // The removal is done by the broker on the live query result; `selPos` is only
                    // updated after it, so the removal uses the old index.
                    this.rq.connessione.getBroker().removeDocFromQueryResult(this.rq.connessione.getConnection(), this.extrawayArchive, qr, selPos);
                    selPos = nextPos;
                    // Clearing both verbs keeps the removal from being repeated by a later exec on
                    // this object.
                    this.xverb = "";
                    this.xxverb = "";

                    // Position is re-derived from `qr.elements` read after the removal. In reverse
                    // order, if 10 elements become 9 and `nextPos` is 8, the position becomes
                    // 9-1-8 = 0.
                    this.foundCount = qr.elements;
                    if (isCollection || (options & 1) != 0)
                        this.position = selPos;
                    else
                        this.position = qr.elements - 1 - selPos;

                    // Once the last document has been removed there is nothing to show, so the
                    // response falls back to the query page without loading a document.
                    if (qr.elements == 0) {
                        log.trace("Showdoc.exec(): rientro in ricerca se ho scartato tutto");
                        this.verb = "query";
                        this.xverb = "";
                        this.xxverb = "";
                        return this;
                    }
                }
                if (isCollection) {
                    StringBuffer db = new StringBuffer("");
                    // For a collection, `getNumDoc` fills `db` with the archive that holds the
                    // chosen document. When it is non-empty, the connection and `extrawayArchive`
                    // are switched to it before `getDoc` reads from it.
                    this.rq.connessione.getBroker().getNumDoc(this.rq.connessione.getConnection(), this.extrawayArchive, qr, selPos, db);
                    if (db.length() > 0)
                        this.rq.connessione.connect(this.extrawayArchive = db.toString());
                }
                String xDoc = rq.readParameterValue("xDoc");
                log.info("Showdoc._showdocExec(): showing " + (selPos + 1) + "/" + qr.elements + ", " + pageCount + " per page, from \"" + selId + "\" of " + qr.elements
                        + " documents (ext=\"" + xDoc + "\")");
                // `xDoc` is passed through to `getDoc` along with the selection and index.
                this.extrawayDoc = getDoc(this.rq, extrawayArchive, qr, selPos, xDoc);
                this.physDoc = this.extrawayDoc.numDoc;
            } else
                log.info("Showdoc.exec(): null query result");
        } else {
            // Without a selection, `position` is zero-based while `getDoc` takes a one-based
            // number, so position 4 reads document 5.
            this.extrawayDoc = getDoc(this.position + 1);
            this.physDoc = this.extrawayDoc.numDoc;
            this.foundCount = this.dbTotDocs;
            // In this branch `selId` is empty, so the condition holds and the view is reset to a
            // single document at position 0 of count 1.
            if (this.xverb.compareToIgnoreCase("hierBrowser") == 0 || this.selId.length() == 0) {
                this.position = 0;
                this.foundCount = 1;
                this.xxverb = "";
            }
        }
        // Reached when the selection gave a null result and no fallback document was loaded.
        if (this.extrawayDoc == null)
            return this;
        
        // Loading goes through the decorator, so a decorator can supply its own parsing of the
        // archive document.
        this.theDocument = this.loadDocument(this.extrawayDoc);
        
        log.info("Showdoc._showdocExec(): adding fasc. CCs to loaded document...");
        // Folders get CC entries from their own folder hierarchy; every other document type gets
        // them through `inserisciCCFascicolo`.
        if (theDocument.getIUName().equals("fascicolo"))
            GenericUtils.inserisciCCFascicoloSottoFasc(this.rq.connessione, this.theDocument);
        else
            GenericUtils.inserisciCCFascicolo(this.rq.connessione, this.theDocument, true);
        
        // Workflow tables are left untouched; any other table becomes "@" plus the root element
        // name, for example "@doc", and is used later by `setReloadPrevent` and `getDbTable`.
        if (this.dbTable.indexOf("@workflow") == -1) {
            this.dbTable = "@" + this.theDocument.getIUName();
            if (this.dbTable.equals("@" + this.coveringElement) && isProfile(this.theDocument))
                this.dbTable = new String("@" + this.profileAttrValue);
        }
        // The repository manager must be initialised with the encoded rights before `Rights` is
        // built from it.
        repManager.initializeByRights(this.personalRightsEnc);
        Rights rights = new Rights(this.repManager);
        // The main view check uses `showdocUOR`; the file and image check below uses
        // `showdocUORCompl` instead.
        boolean visible = isDocVisible(rights, this.theDocument, this.cod_sede, this.codUff, this.codPersona, this.showdocUOR, this.personalRights, this.personalRightsEnc, this.specificAppCode, this.specificDbCode,
                this.groups, getSpecificAppPropertyListWithDb("fascicoliSpeciali", this.specificAppName, this.rq.connessione.getDb()), this.mansioni);
        
        // Applies only when the personal right keyed "app-db-RIS41" is set. With it, a user who
        // fails the check on the complete UOR list loses the `/doc/files` and `/doc/immagini`
        // subtrees from the document.
        if (this.personalRights.getBooleanValue(this.personalRightsEnc, this.specificAppCode + "-" + this.specificDbCode + "-" + "RIS41")) {
            boolean visFileImgs = rights.userCanSeeDoc(this.theDocument, this.cod_sede, this.codUff, this.codPersona, this.showdocUORCompl, this.personalRights, this.personalRightsEnc, this.specificAppCode,
                    this.specificDbCode, this.groups, getSpecificAppPropertyListWithDb("fascicoliSpeciali", this.specificAppName, this.rq.connessione.getDb()), this.mansioni, this.multiSocieta);
            if (!visFileImgs) {
                this.theDocument.removeXPath("/doc/files");
                this.theDocument.removeXPath("/doc/immagini");
            }
        }
        // Further XPaths hidden by configuration are removed here, before any content is sent.
        this.hideXPathRight(this.specificAppName, this.rq.connessione.getDb(), this.theDocument, this.responseDocument, this.personalRightsEnc);
        
        boolean salvaSegnatura = false;
        // The salvaSegnatura verb is consumed here so that it takes effect only once.
        if (this.xverb.equals("salvaSegnatura")) {
            this.xxverb = "";
            this.xverb = "";
            salvaSegnatura = true;
        }
        
        // A segnatura can be saved even on a document the user cannot see. In that case the
        // response becomes the placeholder, and saving still needs the user to be the creator
        // recorded in the history.
        if (visible || salvaSegnatura) {
            if (!visible) {
                this.responseDocument = this.creaXmlPerNonDisponibile(rights.getUserCanSeeReport());
                salvaSegnatura &= isProtocollista(this.theDocument);
            }
            
            // Built with empty date and time only to ask whether a visto must be recorded; the
            // real entry is written later on the locked copy.
            Storia storia = new Storia(this.theDocument, "", "");
            boolean setVisto = false;
            if (visible) {
                // Controllo se ci sono allegati a cui l'utente non ha accesso
                checkAttachmentsVisibility(this.theDocument);
                this.userCanEdit = rights.userCanEditDoc(this.theDocument, this.cod_sede, this.codUff, this.codPersona, this.doceditUOR, this.personalRights, this.personalRightsEnc, this.specificAppCode,
                        this.specificDbCode, this.groups, getSpecificAppPropertyListWithDb("fascicoliSpeciali", this.specificAppName, this.rq.connessione.getDb()), this.mansioni, this.multiSocieta);
                // Check-out markup is added only for editors; extracted file text is kept only for
                // `xcrwl:Document` roots; check-in markup is always added.
                Files files = new Files(this.theDocument, this.rq, this);
                if (this.userCanEdit)
                    files.setChkout();
                if (!this.theDocument.getIUName().equals("xcrwl:Document"))
                    files.removeFilesText();
                files.setChkin();
                
                // File ids are encrypted in the copy that will be sent, after the file handling
                // above has used them.
                Documento.encryptFileId(this.theDocument);
                this.setCCScartabili(this.theDocument);
                
                // Binder info is added only when the `attivaGestioneRaccoglitori` property is
                // "Si".
                if (readProperty("attivaGestioneRaccoglitori", "No").equals("Si"))
                    addRaccoglitoriInfo(this.theDocument, this.rq.connessione);
                
                setVisto = storia.isVistoToSave(this.nomePersona);
            }
            
            // With `docwaySoloConsultazione` set to "si", neither a visto nor a segnatura is ever
            // written.
            boolean docwayReadOnly = readProperty("docwaySoloConsultazione", "no").equalsIgnoreCase("si");
            
            // Writes go to a separately loaded and locked copy, not to `theDocument`. A non-null
            // response from lock or save is returned at once and aborts the display.
            if ((setVisto || salvaSegnatura) && !docwayReadOnly) {
                Date data_obj = new Date();
                String data = null;
                String ora = null;
                
                data = GenericUtils.getData(data_obj);
                ora = GenericUtils.getOra(data_obj);
                
                XmlDoc xmlDoc = new XmlDoc(this.selId, this.position, this.physDoc, this.rq);
                IResponse resp;
                if ((resp = xmlDoc.loadAndLock()) != null)
                    return resp;
                
                storia = new Storia(xmlDoc.getDocument(), data, ora);
                if (setVisto)
                    storia.addVisto(this.nomePersona, this.nomePersonaUff);
                if (salvaSegnatura) {
                    storia.addSegnatura(this.codPersona, this.codUff, this.nomePersona, this.nomeUff);
                    // The segnatura is also added to the in-memory document so that the page shows
                    // it; `setReloadPrevent` then switches `dbTable` to `@reload`.
                    Storia storia1 = new Storia(this.theDocument, data, ora);
                    storia1.addSegnatura(this.codPersona, this.codUff, this.nomePersona, this.nomeUff);
                    this.setReloadPrevent();
                }
                xmlDoc.setDocument(storia.getDocument());
                if ((resp = xmlDoc.save()) != null)
                    return resp;
            }
            
            // Done after the history save, because `getLinkedDocs` may replace `theDocument` and
            // the navigation state.
            if (this.xverb.equals(getLinkedDocsXverbTupleValue)) {
                getLinkedDocs(this.theDocument);
                this.xverb = "";
                this.xxverb = "";
            }
            if (Print_profiles.thereArePrintProfiles(this.rq)) {
                this.responseDocument.addFunctionality("showPrintButton", "true");
            }
            if (readProperty("versionsDiffEnable", "no").equalsIgnoreCase("si")) {
                this.responseDocument.addFunctionality("versionsDiffEnable", "true");
            }
            
            // Office names of RL-coded references and history entries may end in "#^#" plus a
            // society code. "Ufficio X#^#S01" becomes "Ufficio X (society name)" when
            // `multiSocieta` is on, and "Ufficio X" otherwise.
            List rifHstList = this.theDocument.selectNodes("//rif_interni/rif[starts-with(@cod_uff, 'RL')]");
            List historyEls = this.theDocument.selectNodes("//storia/*[starts-with(@cod_uff, 'RL')]");
            rifHstList.addAll(historyEls);
            for (int j = 0; j < rifHstList.size(); j++) {
                Element el = (Element) rifHstList.get(j);
                String nomeUff = el.attributeValue("nome_uff", "");
                int sepPos = nomeUff.indexOf("#^#");
                if (sepPos != -1) {
                    if (this.readProperty("multiSocieta", "no").equalsIgnoreCase("si")) {
                        String socCode = nomeUff.substring(sepPos + 3);
                        nomeUff = nomeUff.substring(0, sepPos) + " (" + Multisociety.getInstance().getSocietyNameByCode(socCode) + ")";
                    } else {
                        nomeUff = nomeUff.substring(0, sepPos);
                    }
                    el.addAttribute("nome_uff", nomeUff);
                }
            }
        } else {
            // Neither visible nor saving a segnatura: only the placeholder with the rights report
            // is returned.
            this.responseDocument = this.creaXmlPerNonDisponibile(rights.getUserCanSeeReport());
        }
        return this;
    }
    
    /**
     * Writes the parent attributes, then the navigation and workflow state. It must run after
     * exec, since it reads `theDocument` to choose the personal view.
     */
    public void _showdocSendAttributes(Writer w) throws IOException {
        super.sendAttributes(w);
        
        this.sendAttribute(w, "sele", this.accumulatedSearchTree);
        this.sendAttribute(w, "pos", Integer.toString(this.position));
        this.sendAttribute(w, "count", Integer.toString(this.foundCount));
        // `keypath` and `keylist` are always sent empty by this implementation.
        this.sendAttribute(w, "keypath", "");
        this.sendAttribute(w, "keylist", "");
        this.sendAttribute(w, this.extraViewTupleName, this.extraView);
        this.sendAttribute(w, this.selectedIndexTupleName, this.selectedIndex);
        
        if (this.attach != null) {
            this.sendAttribute(w, attachTupleName, this.attach);
            this.sendAttribute(w, fileNameTupleName, this.fileName);
        }
        this.sendAttribute(w, "wfId", this.wfId);
        this.sendAttribute(w, "wfAction", this.wfAction);
        this.sendAttribute(w, "wfDoc", this.wfDoc);
        this.sendAttribute(w, "wfText", this.wfText);
        this.sendAttribute(w, "wfLock", this.wfLock);
        this.sendAttribute(w, "wfSelId", this.wfSelId);
        this.sendAttribute(w, "wfPos", String.valueOf(this.wfPos));
        this.sendAttribute(w, "wfFCount", String.valueOf(this.wfFCount));
        
        // The personal view depends on the loaded document; a failure is logged and rethrown as an
        // `IOException`, so the attribute stream stops here.
        try {
            this.personalView = getPersonalView(this.theDocument);
        } catch (Exception e) {
            log.error("Showdoc.sendAttributes(): got exception:", e);
            throw new IOException();
        }
        if (this.personalView.length() > 0)
            this.sendAttribute(w, "personalViewToUse", this.personalView);
        
        this.sendAttribute(w, "convReq", this.convRequested);
        this.sendAttribute(w, this.showLinkedDocsInfoTupleName, this.showLinkedDocsInfo);
        
        // Builds a query-string-like value. With the default properties it reads
        // "dicitPubblico=Pubblico|Pubblici&dicitRiservato=Riservato|Riservati&..."
        // (singular|plural for each level).
        String dicitVis = "dicitPubblico=" + readProperty("dicitPubblico", "Pubblico|Pubblici");
        dicitVis += "&dicitRiservato=" + readProperty("dicitRiservato", "Riservato|Riservati");
        dicitVis += "&dicitAltConf=" + readProperty("dicitAltamenteConfidenziale", "Altamente Confidenziale|Altamente Confidenziali");
        dicitVis += "&dicitSegreto=" + readProperty("dicitSegreto", "Segreto|Segreti");
        this.sendAttribute(w, "dicitVis", dicitVis);
    }
    
    /**
     * Lets a caller drive showdoc programmatically: it sets the navigation state and verb, copies
     * the same value into `xverb` and `xxverb`, and runs the decorated exec.
     */
    public IResponse exec(String _xverb, String _selId, int _foundCount, int _position) throws Exception {
        this.selId = _selId;
        this.foundCount = _foundCount;
        this.position = _position;
        this.verb = "showdoc"; /* verbo standard */
        this.xverb = _xverb;
        this.xxverb = _xverb;
        return this.exec();
    }
    
    /**
     * Same as the overload above, except that `xxverb` is set separately from `xverb`.
     */
    public IResponse exec(String _xverb, String xxverb, String _selId, int _foundCount, int _position) throws Exception {
        this.selId = _selId;
        this.foundCount = _foundCount;
        this.position = _position;
        this.verb = "showdoc"; /* verbo standard */
        this.xverb = _xverb;
        this.xxverb = xxverb;
        return this.exec();
    }
    
    /**
     * Default loader: parses the archive document's XML text.
     */
    public XMLDocumento _loadDocument(Doc doc) throws DocumentException {
        return new XMLDocumento(doc.XML());
    }
    
    public String getDbTable() {
        return this.dbTable;
    }
    
    public void setReloadPrevent() {
        this.oldTable = this.dbTable;
        this.dbTable = "@reload";
    }
    
    /**
     * Sets up the navigation state like `exec` would, but instead of loading it marks the response
     * for reload.
     */
    public void setReloadPrevent(String _xverb, String _selId, int _foundCount, int _position) {
        /*
         * se la selId è vuota, dobbiamo calcolare l'esatto NdOrd del documento da leggere
         */
        if (_selId.equals("")) {
            // Without a selection the physical number is the one-based position, so position 0
            // maps to document 1.
            this.physDoc = _position + 1;
        }
        this.selId = _selId;
        this.foundCount = _foundCount;
        this.position = _position;
        this.verb = "showdoc"; /* verbo standard */
        this.xverb = _xverb;
        this.xxverb = _xverb;
        
        this.oldTable = this.dbTable;
        this.dbTable = "@reload";
    }
    
    /**
     * True when the root `persona_interna` carries `tipo` equal to `profilo`.
     */
    private boolean isProfile(XMLDocumento doc) {
        return doc.testAttributeValue("/persona_interna/@tipo", this.profileAttrValue);
    }
    
    /**
     * Marks internal references the user may discard. A reference qualifies when it is not
     * "tutti", not a role, has both office and person codes, and was not inherited from a folder
     * (`cc_from_fasc` empty). It must also point to one of the user's `doceditUOR` offices or to
     * the user, or `doceditUOR` must be "-1". With `doceditUOR` "U1,U2", a reference with
     * `cod_uff` U2 is marked.
     */
    private void setCCScartabili(XMLDocumento doc) {
        Vector v = Text.split(this.doceditUOR, ",");
        List l = doc.selectNodes("/" + doc.getIUName() + "/rif_interni/rif[@cod_uff!=\"" + "tutti" + "\"][not(@tipo_uff='ruolo')]");
        for (int i = 0; i < l.size(); i++) {
            Element el = (Element) l.get(i);
            String cod_uff = el.attributeValue("cod_uff");
            String cod_persona = el.attributeValue("cod_persona");
            if (cod_uff != null && cod_uff.length() > 0 && cod_persona != null && cod_persona.length() > 0 && el.attributeValue("cc_from_fasc", "").length() == 0
                    && (v.contains(cod_uff) || cod_persona.equals(this.codPersona) || this.doceditUOR.equals("-1")))
                el.addAttribute("scartabile", "true");
        }
    }

    /**
     * Adds a thesaurus path element to the root for every element named `nodeName`. The code comes
     * from the `cod` attribute, or from the text before " - ": "3.1 - Contracts" gives "3.1".
     * Elements where neither yields a code are skipped.
     */
    protected void buildThPaths(XMLDocumento doc, String nodeName, Thesauro ths, String searchAlias) throws DocumentException {
        log.info("Showdoc.buildThPaths(): creating thesaurus paths for node \"" + nodeName + "\" with search alias \"" + searchAlias + "\"");
        
        List l = doc.selectNodes("//*[name()='" + nodeName + "']");
        for (int j = 0; j < l.size(); j++) {
            Element el = (Element) l.get(j);
            String cod = el.attributeValue("cod");
            String content = el.getText();
            int pos;
            if (cod == null) {
                if ((pos = content.indexOf(" - ")) == -1) {
                    log.warn("Showdoc.buildThPaths(): error getting classif. code [element: " + el.asXML() + "] ");
                    continue;
                } else
                    cod = content.substring(0, pos);
            }
            
            // The channel is the element name by default; subclasses can override `getThChannel`,
            // and an empty channel skips the element.
            String channel = getThChannel(el);
            log.debug("Showdoc.buildThPaths(): found thesaurus' channel \"" + channel + "\"");
            
            if (channel.length() == 0) {
                log.warn("Showdoc.buildThPaths(): error getting thesaurus' channel --> skip to next element");
                continue;
            }
            
            String lastTerm;
            // Without multilingual navigation the key is the full "cod - text", adding the prefix
            // when the text lacks it; with it, the bare code is the key.
            if (!doThMultilangNav && content.indexOf(cod + " - ") != -1)
                lastTerm = content;
            else if (!doThMultilangNav)
                lastTerm = cod + " - " + content;
            else
                lastTerm = cod;
            
            String path = ths.createCPathFromKey(lastTerm, channel);
            if (path.length() > 0) {
                // The generated path XML is parsed and tagged with the source element name, so
                // several classification nodes can be told apart in the output.
                Document thPath = DocumentHelper.parseText(ths.createThPath(path, channel, true, searchAlias));
                thPath.getRootElement().addAttribute("classifElemName", nodeName);
                doc.getRootElement().add(thPath.getRootElement());
            }
            
            // In multilingual mode the element text is rewritten as "cod - translation" only when
            // the translation differs from the code.
            if (doThMultilangNav) {
                String keyTranslated = ths.translateThKey(channel, cod);
                if (!keyTranslated.equals(cod))
                    ((Element) l.get(j)).setText(cod + " - " + keyTranslated);
            }
        }
    }
    
    protected String getThChannel(Element el) {
        return el.getName();
    }
    
    /**
     * True when the user is the operator recorded in the document's creation history entry.
     */
    protected boolean isProtocollista(XMLDocumento doc) {
        return doc.testAttributeValue("/" + doc.getIUName() + "/storia/creazione/@cod_oper", this.codPersona);
    }
    
    /**
     * Adds a `rif_contenuto_in` list of the binders that contain this document, looked up by its
     * `nrecord`. This happens only for databases whose name starts with `xdocwaydoc`.
     */
    protected void addRaccoglitoriInfo(XMLDocumento doc, Connessione cn) {
        if (cn.getDb().startsWith("xdocwaydoc")) {
            try {
                log.debug("Showdoc.addRaccoglitoriInfo(): looking for doc's binders (ricerca dei raccoglitori del documento)");
                Element rifs = DocumentHelper.createElement("rif_contenuto_in");
                Element el = doc.getRootElement();
                String nrecord = el.attributeValue("nrecord");
                if (nrecord != null && nrecord.length() > 0) {
                    Selezione selezione = new Selezione(cn);
                    int count = selezione.Search("[rac_rifcontenutooggettocodice]=" + nrecord, null, "xml(xpart:/raccoglitore/oggetto)", 0, 0);
                    boolean atLeastOne = false;
                    // Titles are fetched for every hit of the search; each one is rebuilt as XML
                    // to read the binder code and its state.
                    Vector v1 = this.rq.connessione.getBroker().getTitles(this.rq.connessione.getConnection(), this.rq.connessione.getDb(), selezione.getQueryResult(), 0, count, "");
                    for (int i = 0; i < count; i++) {
                        Title titolo = (Title) v1.get(i);
                        String titoloS = titolo.getTitle();
                        XMLDocumento xmlRacDocument = Titoli.buildXMLDoc(titoloS);
                        // The title text after "|epn|" is split on "|", and the field at index 13
                        // becomes the element text.
                        titoloS = titoloS.substring(titoloS.indexOf("|epn|") + 5);
                        Vector v = Text.split(titoloS, "|");
                        
                        String oggetto = (String) v.get(13);
                        String cod = xmlRacDocument.getAttributeValue("/raccoglitore/@nrecord");
                        
                        boolean canRepeat = ripetiInRaccolgitoreAbilitato(xmlRacDocument);
                        
                        Element el1 = DocumentHelper.createElement("contenuto_in");
                        el1.addAttribute("cod", cod);
                        if (canRepeat)
                            el1.addAttribute("canrepeat", "true");
                        el1.setText(oggetto);
                        rifs.add(el1);
                        atLeastOne = true;
                    }
                    // The list element is added only when at least one binder was found.
                    if (atLeastOne)
                        doc.getRootElement().add(rifs);
                }
            } catch (Exception e) {
                // On any failure a list with a single error entry (`cod` "_") is added instead, so
                // the page shows that the binder information could not be read.
                Element rifs = DocumentHelper.createElement("rif_contenuto_in");
                Element el1 = DocumentHelper.createElement("contenuto_in");
                el1.setText("!!!Errore nell'estrazione delle informazioni relative ai raccoglitori!!!");
                el1.addAttribute("cod", "_");
                doc.getRootElement().add(rifs);
                rifs.add(el1);
                log.error("Showdoc.addRaccoglitoriInfo(): got exception:", e);
            }
        } else
            log.debug("Showdoc.addRaccoglitoriInfo(): this db doesn't support binders (il db corrente non supporta i raccoglitori)");
    }
    
    /**
     * Repeating into a binder needs it to be open; public binders allow it to anyone, while the
     * rest need edit rights (no special folders are passed).
     */
    private boolean ripetiInRaccolgitoreAbilitato(XMLDocumento xmlRacDocument) {
        boolean aperto = xmlRacDocument.testAttributeValue("/raccoglitore/@stato", "aperto");
        if (!aperto)
            return false;
        else {
            boolean pubblico = xmlRacDocument.testAttributeValue("/raccoglitore/@pubblico", "si");
            if (pubblico)
                return true;
            
            Rights rights = new Rights(this.repManager);
            boolean edit = rights.userCanEditDoc(xmlRacDocument, this.cod_sede, this.codUff, this.codPersona, this.doceditUOR, this.personalRights, this.personalRightsEnc, this.specificAppCode, this.specificDbCode,
                    this.groups, null, this.mansioni, this.multiSocieta);
            
            return edit;
        }
    }
    
    /**
     * Runs the `query` request parameter as a queryplain search, after substituting values taken
     * from this document.
     */
    protected void getLinkedDocs(XMLDocumento doc) {
        log.debug("Showdoc.getLinkedDocs(): linked documents requested...");
        String query = this.rq.readParameterValue("query");
        if (query.length() > 0) {
            /*
             * we must replace all getFromXPath() tuples with XPaths' values which refer to the source doc
             */
            query = buildQueryForLinkedDocs(query, doc);
            if (query == null) {
                log.debug("Showdoc.getLinkedDocs(): exiting without retrieving linked documents...");
                return;
            }
            log.info("Showdoc.getLinkedDocs(): executing query \"" + query + "\"...");
            IResponse r;
            try {
                // The request is rewritten to the queryplain verb with no selection so that
                // `buildResponse` creates a fresh search. Any failure is logged and leaves the
                // current document as it was.
                this.rq.writeParameterValue("selid", "");
                this.rq.writeParameterValue("verbo", "queryplain");
                this.rq.highwayVerb = "queryplain";
                Queryplain queryResponse = (Queryplain) this.rq.buildResponse("queryplain");
                r = queryResponse.exec(query, "");
            } catch (Throwable ex) {
                log.error("Showdoc.getLinkedDocs(): caugth exception executing query", ex);
                return;
            }
            XMLDocumento queryRes = null;
            // A single hit comes back as a Showdoc whose XML is in `theDocument`; multiple hits,
            // or an error, come back in `responseDocument`.
            if (r instanceof Showdoc) {
                queryRes = ((Showdoc) r).theDocument;
                log.trace("Showdoc.getLinkedDocs(): got xml from 'theDocument'");
            } else {
                queryRes = ((Response) r).responseDocument;
                log.trace("Showdoc.getLinkedDocs(): got xml from 'responseDocument'");
            }
            if (queryRes.isXPathFound("//errore")) {
                log.warn("Showdoc.getLinkedDocs(): linked documents not found");
            } else if (queryRes.isXPathFound("//titolo")) {
                /* inseriamo i titoli in un nodo del doc principale */
                int tilesFound = insertLinkedDocsTitlesInDoc(doc, queryRes, "extra.linked_docs");
                if (tilesFound > 0) {
                    this.showLinkedDocsInfo = ((Response) r).selId + "|" + String.valueOf(tilesFound);
                    log.debug("Showdoc.getLinkedDocs(): tuple showLinkedDocsInfo is \"" + this.showLinkedDocsInfo + "\"");
                }
            } else {
                /* abbiamo trovato un solo documento */
                if (r instanceof Showdoc && ((Showdoc) r).nonDisponibile())
                    this.responseDocument = ((Showdoc) r).responseDocument;
                // One hit: the linked document replaces the current one and the navigation state
                // points at it. If it is unavailable, its placeholder response is copied too.
                this.theDocument = queryRes;
                this.foundCount = 1;
                this.position = 0;
                this.selId = ((Response) r).selId;
                this.extrawayQOrd = "";
                this.physDoc = ((Response) r).physDoc;
                this.xxverb = "";
                this.xverb = "";
            }
        } else
            log.warn("Showdoc.getLinkedDocs(): tuple 'query' is empty --> impossible to procede!");
    }
    
    /**
     * Moves every `titolo` of the search result under a new element at the dotted path; the
     * element's name is the last segment, so "extra.linked_docs" gives "linked_docs". Returns the
     * number of titles, 0 when none.
     */
    protected int insertLinkedDocsTitlesInDoc(XMLDocumento sourceDoc, XMLDocumento titles, String destElemDotXPath) {
        List l = titles.selectNodes("//titolo");
        if (l.size() > 0) {
            log.info("Showdoc.insertTitlesInDoc(): found " + String.valueOf(l.size()) + " linked documents");
            String destElemName;
            if (destElemDotXPath.indexOf(".") == -1)
                destElemName = destElemDotXPath;
            else
                destElemName = destElemDotXPath.substring(destElemDotXPath.lastIndexOf(".") + 1);
            Element linkedDocs = DocumentHelper.createElement(destElemName);
            linkedDocs.setContent(l);
            sourceDoc.insertElement(destElemDotXPath, linkedDocs);
            
            /* carico l'attributo 'info' del nodo inserito per info varie */
            log.debug("Showdoc.insertTitlesInDoc(): examining 'toDo' tuple [toDo=\"" + this.toDo + "\"]...");
            int start;
            if ((start = this.toDo.indexOf("setLinkedDocsInfo(")) != -1) {
                // search for the ending ')'
                int end;
                if ((end = this.toDo.indexOf(")", start)) != -1) {
                    String attrValue = this.toDo.substring(start + "setLinkedDocsInfo(".length(), end);
                    this.toDo = this.toDo.substring(0, start) + this.toDo.substring(end + 1);
                    log.debug("Showdoc.insertTitlesInDoc(): cleaned 'toDo' tuple is \"" + this.toDo + "\"");
                    Attribute linkedDocsAttr = DocumentHelper.createAttribute(linkedDocs, "info", attrValue);
                    sourceDoc.insertElement(destElemDotXPath + ".@info", linkedDocsAttr);
                } else {
                    log.debug("Showdoc.insertTitlesInDoc(): 'toDo' tuple contains an instruction 'setLinkedDocsInfo(' not closed by ')'");
                }
            } else {
                log.debug("Showdoc.insertTitlesInDoc(): 'toDo' tuple does not contain information to be put in '" + destElemDotXPath + ".@info'");
            }
        } else {
            log.error("Showdoc.insertTitlesInDoc(): error parsing titles: 0 titles found!" + "\r\n" + titles.getStringDocument());
        }
        return l.size();
    }
    
    /**
     * Replaces each getFromXPath(xp) with the quoted text found at xp in the source document:
     * "[k]=getFromXPath(/doc/oggetto)" becomes "[k]=\"text\"". It returns null when an instruction
     * has no closing parenthesis or when the value is missing or empty.
     */
    protected String buildQueryForLinkedDocs(String theQuery, XMLDocumento sourceDoc) {
        int getStart = 0;
        int getEnd;
        while ((getStart = theQuery.indexOf("getFromXPath(", getStart)) != -1) {
            getEnd = theQuery.indexOf(")", getStart);
            if (getEnd == -1) {
                log.error("Showdoc.buildQueryForLinkedDocs(): syntax error: instruction 'getFromXPath(' is not terminated by ')' in query \"" + theQuery + "\"");
                return null;
            } else {
                String xPath = theQuery.substring(getStart + "getFromXPath(".length(), getEnd);
                Node el = sourceDoc.getElement(xPath);
                String value = el != null ? el.getText() : "";
                if (value.length() == 0) {
                    log.error("Showdoc.buildQueryForLinkedDocs(): element \"" + xPath + "\" not found or empty --> " + "impossible to procede!" + "\r\n" + sourceDoc.getStringDocument());
                    return null;
                }
                // Scanning resumes at the start of the inserted value, so each replacement is
                // followed by a search for the next instruction.
                theQuery = theQuery.substring(0, getStart) + "\"" + value + "\"" + theQuery.substring(getEnd + 1);
            }
        }
        return theQuery;
    }
    
    /**
     * Becomes true once `creaXmlPerNonDisponibile` has replaced the response document, or once
     * `getLinkedDocs` has copied such a placeholder from a linked hit.
     */
    public boolean nonDisponibile() {
        // Il documento non è disponibile quando il responseDocument contiene
        // l'elemento <non_disponibile>
        return this.responseDocument.isXPathFound("//non_disponibile");
    }
    
    /**
     * Writes the document XML only when one was loaded and it is visible, then the parent content;
     * an unavailable document contributes an empty string.
     */
    public void _showdocSendContent(Writer w) throws Exception {
        if (this.theDocument != null && !nonDisponibile()) {
            String theDocXml = this.theDocument.getStringDocument();
            log.trace("Showdoc.sendContent(): sending content:" + "\r\n" + theDocXml);
            w.write(theDocXml);
        } else
            w.write("");
        super.sendContent(w);
    }
    
    public XMLDocumento cloneTheDocument() throws Exception {
        return (XMLDocumento) this.theDocument.clone();
    }
    
    /**
     * Builds the unavailable placeholder, with a reference line in `estremi`. A draft gives "Bozza
     * del <creation date>", a "varie" document gives "Non protocollato del <date>", and anything
     * else gives "Prot. n. <num> del <date>".
     */
    private XMLDocumento creaXmlPerNonDisponibile(String report) {
        String data_prot = this.theDocument.getAttributeValue("doc/@data_prot");
        if (data_prot != null) {
            data_prot = new Protocollo().dateFormat(data_prot);
        }
        
        String estremi = "";
        // Bozza non protocollata
        if (this.theDocument.testAttributeValue("doc/@bozza", "si")) {
            data_prot = this.theDocument.getAttributeValue("doc/storia/creazione/@data");
            if (data_prot != null) {
                data_prot = new Protocollo().dateFormat(data_prot);
            }
            estremi = "Bozza del " + data_prot;
        } else if (this.theDocument.testAttributeValue("doc/@tipo", "varie")) {
            // Documento Non Protocollato
            estremi = "Non protocollato del " + data_prot;
        } else {
            estremi = "Prot.";
            String numProt = this.theDocument.getAttributeValue("/doc/@num_prot");
            if (numProt != null) {
                if (numProt.trim().length() > 0) {
                    // Only the part after the last "-" is kept, without leading zeros: "X-0000123"
                    // becomes "123".
                    numProt = GenericUtils.trimLeftZeros(numProt.substring(numProt.lastIndexOf("-") + 1));
                }
                estremi += " n. " + numProt;
            }
            estremi += " del " + data_prot;
        }
        Element el = DocumentHelper.createElement("non_disponibile");
        // Uses the rights report as text, or a fixed message when the report is empty.
        el.setText(report.length() > 0 ? report : "DOCUMENTO NON DISPONIBILE");
        el.addAttribute("estremi", estremi);
        
        return new XMLDocumento(el);
    }
    
    /**
     * Each public entry point below casts `decorator` to `IShowdocDecorator`. The object it refers
     * to must implement that interface, or the call fails with a `ClassCastException`.
     */
    public void showdocSendAttributes(Writer w) throws IOException {
        ((IShowdocDecorator) this.decorator)._showdocSendAttributes(w);
    }
    
    @Override
    public void sendAttributes(Writer w) throws IOException {
        this.showdocSendAttributes(w);
    }
    
    public IResponse showdocExec() throws Exception {
        return ((IShowdocDecorator) this.decorator)._showdocExec();
    }
    
    @Override
    public IResponse exec() throws Exception {
        return this.showdocExec();
    }
    
    public void showdocSendContent(Writer w) throws Exception {
        ((IShowdocDecorator) this.decorator)._showdocSendContent(w);
    }
    
    @Override
    public void sendContent(Writer w) throws Exception {
        this.showdocSendContent(w);
    }
    
    /**
     * Used by `_showdocExec`, so a decorator's `_loadDocument` decides how the archive document is
     * parsed.
     */
    public XMLDocumento loadDocument(Doc doc) throws Exception {
        return ((IShowdocDecorator) this.decorator)._loadDocument(doc);
    }
    
    // name is a whole entry of list: on each side, past any spaces, an end or a separator (not a letter, digit, apostrophe or space)
    private static boolean inList(String list, String name) {
        // "u1; u12" contains "u1", because ";" counts as a separator. "a b" does not contain "a":
        // after the optional spaces the next character is a letter, and a space is not a
        // separator.
        return Pattern.compile("(^|[^\\p{L}\\p{N}' ]) *" + Pattern.quote(name) + " *([^\\p{L}\\p{N}' ]|$)").matcher(list).find();
    }
    
    /**
     * Detaches `xw:file` elements that the user may not see. The user list is matched on the
     * person's name and takes precedence; the office list is matched on `codUff` only when the
     * user list is missing or empty.
     */
    private void checkAttachmentsVisibility(XMLDocumento xmlDoc) {
        log.debug("Showdoc.checkAttachmentsVisibility(): looking for attachments with UOR/user restrictions...");
        /*
         * Filtriamo gli xw:file che contengono le liste di diritti black_uor_list o black_users_list
         */
        List attachments = xmlDoc.selectNodes("//*[name()='xw:file'][count(@acl.black_uor_list)>0 or count(@acl.black_users_list)>0]");
        log.debug("Showdoc.checkAttachmentsVisibility(): found " + attachments.size() + " attachments with UOR/user restrictions");
        boolean usersListNotOperatorFound;
        boolean userFound;
        boolean uorListNotOperatorFound;
        boolean uorFound;
        log.debug("Showdoc.checkAttachmentsVisibility(): user: " + this.nomePersona);
        log.debug("Showdoc.checkAttachmentsVisibility(): codUff: " + this.codUff);
        for (int j = 0; j < attachments.size(); j++) {
            Element xwFile = (Element) attachments.get(j);
            /*
             * Recupero il valori delle liste di diritti, se vuote saltiamo l'elemento
             */
            String blackUsersList = xwFile.attributeValue("acl.black_users_list");
            String blackUORList = xwFile.attributeValue("acl.black_uor_list");
            if (blackUsersList != null && blackUsersList.length() > 0) {
                // A leading "!" turns the list into an allow list. "!u1, u2" keeps the file for u1
                // and removes it for u3, and "all" removes it for everyone, while "!all" keeps it
                // for everyone.
                usersListNotOperatorFound = blackUsersList.startsWith("!");
                userFound = blackUsersList.equalsIgnoreCase("all") || blackUsersList.equalsIgnoreCase("!all") || inList(blackUsersList, this.nomePersona);
                if ((userFound && !usersListNotOperatorFound) || (!userFound && usersListNotOperatorFound)) {
                    log.debug("Showdoc.checkAttachmentsVisibility(): removing element: " + xwFile.asXML());
                    // Se si trova nella lista oppure se non
                    // si trova nella lista relativa all'operatore '!' togliere dal doc
                    xwFile.detach();
                }
            } else if (blackUORList != null && blackUORList.length() > 0) {
                // The same rule as for users: found in a plain list, or absent from a "!" list,
                // means the attachment is removed.
                uorListNotOperatorFound = blackUORList.startsWith("!");
                uorFound = blackUORList.equalsIgnoreCase("all") || blackUORList.equalsIgnoreCase("!all") || inList(blackUORList, this.codUff);
                if ((uorFound && !uorListNotOperatorFound) || (!uorFound && uorListNotOperatorFound)) {
                    log.debug("Showdoc.checkAttachmentsVisibility(): removing element: " + xwFile.asXML());
                    // Se si trova nella lista oppure se non
                    // si trova nella lista relativa all'operatore '!' togliere dal doc
                    xwFile.detach();
                }
            }
        }
    }
}
