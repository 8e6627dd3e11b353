/*
 * Runs a search request and builds the reply for it: the query from the request gets a language
 * prefix, the search hierarchy's extension and, for each "|CNCT|" sub-query, the user's rights.
 * Each sub-query is searched in turn and merged with the previous result through "[?SEL]". The
 * final result, its id and count are kept in fields. exec then dispatches on xverb to printing,
 * storing, exporting or outputXML, which produces a count-only element, an error, a single
 * document or a title list. outputXML and exportQueryResult fill the three response fields, and
 * exec returns the first one set. doTransform and _send skip the normal transformation for export_
 * verbs and send the exported text as it is.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.code.PersonalRights;
import it.quarozo.apps.code.Rights;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Text;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Queryplain extends Response {
  /**
   * Sub-responses built by outputXML or exportQueryResult; exec returns the error one first, then
   * titles, then the document, and otherwise returns this object.
   */
  private Showtitles titResponse = null;
  private Showdoc docResponse = null;
  private Errormsg errResponse = null;

  protected String query;
  protected String userQuery;
  protected String listaRepVisCompleta;
  /**
   * Read from the "ropt" parameter; outputXML tests it bitwise against rOpt_WANTQUERY, so any odd
   * value gives the count-only reply.
   */
  protected int responseMode = 0;
  /**
   * ifOneShowDoc caches the "ifOneShowDoc" parameter, and hasOneShowDoc records that checkShowDoc
   * has already read it.
   */
  protected boolean ifOneShowDoc = true;
  protected boolean hasOneShowDoc = false;
  /**
   * Kept as text and compared to "true"; any other value leaves the choice to the hit count.
   */
  protected String forceShowDoc = "false";
  /**
   * When false, sub-queries reach Search without the rights restriction and without refreshing
   * listaRepVisCompleta.
   */
  protected boolean applyQueryRestriction = true;

  static final int rOpt_WANTTITLES = 0;  // will present document's titles (list)
  static final int rOpt_WANTQUERY = 1;  // will not present anything, only return the count and the search reference back to response

  /**
   * Latest search result; within exec each sub-query is merged with it, and the print, store and
   * export paths read it.
   */
  QueryResult result;

  /**
   * Lower-cased suffix of an export_ xverb, set by exportQueryResult and used by _send to pick the
   * content type.
   */
  protected String exportResType = "";

  /**
   * Passed on to the titles response so the whole list comes out as a single page.
   */
  protected boolean forzaPaginaUnica = false;

  /**
   * The parent's exec runs before any parameter is read here; userQuery keeps the raw query so the
   * hierarchy records what the user typed, not the extended query.
   */
  public Queryplain(Request request, IResponseContext ctx) throws Exception {
    super(request, ctx);
    super.exec();
    query = query = rq.readParameterValue("query");
    userQuery = query;

    this.forceShowDoc = rq.readParameterValue("forceShowDoc", "false");

    this.listaRepVisCompleta = rq.readParameterValue("repVisComp");
  }

  /**
   * Entry point for callers that supply their own query and selection; both override the values
   * taken from the request before the main exec runs.
   */
  protected IResponse exec(String theQuery, String theSelId) throws Exception {
    this.query = theQuery;
    this.selId = theSelId;
    return exec();
  }

  /**
   * Delegates to Rights; the encoded rights and the visibility list come from this instance's
   * fields, which exec refreshes just before each call, and subclasses may override this.
   */
  protected String restringiRicerca(Rights rights, String query, String cod_sede, String codPersona, String codUff, String showdocUOR, PersonalRights personalRights, String allRightsEnc, String specificAppCode, String specificDbCode, String listaRepOfTableVisCompleta, String groups, String extension, String mansioni, String multisocieta) {
    return rights.restringiRicerca(query, cod_sede, codPersona, codUff, showdocUOR, personalRights, this.personalRightsEnc, specificAppCode, specificDbCode, this.listaRepVisCompleta, groups, extension, mansioni, multisocieta);
  }

  public IResponse exec() throws Exception {
    // "dbToUse" defaults to the current archive; the connection, the archive field and highwayDb
    // are all switched to it before any search or hierarchy lookup.
    String newDb = rq.readParameterValue("dbToUse", extrawayArchive);
    rq.connessione.connect(newDb);
    this.extrawayArchive = newDb;
    rq.highwayDb = newDb;

    sHierarchy = getSearchHierarchy(rq);

    // Defaults to rOpt_WANTTITLES (0), so the title or document path is taken unless the caller
    // asks for bit 1.
    responseMode = rq.readParameterValue("ropt", rOpt_WANTTITLES);

    if (query.length() > 0) {
      // NB: if no query present, do not extract search

      // if enumerate languages is active && strCurrentLanguage is not empty and is != defaultAppLanguage
      // --> add language restriction to query
      if (this.enumerateLanguages) {
        if (strCurrentLanguage.length() > 0) {
          if (!strCurrentLanguage.equals(this.defaultAppLanguage)) {
            // The prefix ends with AND so it can be joined in front of each parenthesised
            // sub-query further down; e.g. language "en" adds "[doc_lingue]=en AND".
            this.extrawayQExt = this.extrawayQExt + "[doc_lingue]=" + strCurrentLanguage + " AND";
            log.info("applying language restriction to query. " + "Querying \"" + this.extrawayQExt + " " + query + "\"");
          }
        }
      }

      // A non-empty selId loads the existing search so the new query refines it; null marks a
      // fresh search, and the hierarchy later appends instead of inserting.
      if (selId.length() > 0) { // else do a simple search ...
        getSearch(rq, rq.highwayDb, selId);
        log.info("Queryplain.exec(): refining of the search \"" + selId + "\"...");
      } else {
        selId = null;
        log.info("Queryplain.exec(): empty selId --> simple search...");
      }

      if (sHierarchy != null) {
        query = sHierarchy.queryExtension(query);
      }

      // start applying rights to the query
      this.repManager.initializeByRights(this.personalRightsEnc);
      Rights rights = new Rights(this.repManager);
      // E.g. "a|CNCT|b" yields two sub-queries, searched one after the other; a query without the
      // separator gives a single element.
      Vector v = Text.split(query, "|CNCT|"); // an array of one, or more, sub-queries...

      for (int i = 0; i < v.size(); i++) {
        // ... iteratively apply rights to each sub-query ...
        query = (String) v.get(i);

        if (applyQueryRestriction) {
          // Recomputed on each pass, because restringiRicerca reads this field rather than its own
          // argument.
          this.listaRepVisCompleta = this.repManager.getListaRepertoriWithGenericVis(this.personalRightsEnc, this.specificAppCodeEnc);

          log.debug("Queryplain.exec(): applying restrictions to query: " + query);
          log.trace("Queryplain.exec(): [cod_sede=" + this.cod_sede + ", codPersona=" + this.codPersona + ", codUff=" + this.codUff + ", showdocUOR=" + this.showdocUOR + ", listaRepVisCompleta=" + this.listaRepVisCompleta + "]");
          query = restringiRicerca(rights, query, this.cod_sede, this.codPersona, this.codUff, this.showdocUOR, this.personalRights, this.personalRightsEnc, this.specificAppCode, this.specificDbCode, this.listaRepVisCompleta, this.groups, getQueryExtension(query),
                                   this.mansioni, this.multiSocieta);
        }

        // E.g. prefix "[doc_lingue]=en AND" and sub-query "x" give "[doc_lingue]=en AND (x)".
        if (this.extrawayQExt.length() > 0)
          query = this.extrawayQExt + " (" + query + ")";

        // merge query with previous result ...
        if (result != null && result.elements > 0) {
          // Unions this sub-query with the hits so far, e.g. "[?SEL]=\"S1\" OR (b)" after a first
          // search S1; an empty earlier result is not merged.
          query = "[?SEL]=\"" + result.id + "\" OR (" + query + ")";
          log.debug("querying \"" + query + "\"");
        }

        // Year stripping of repertory numbers is applied last, to the fully built query, right
        // before the search.
        query = checkNumReps(query);
        result = Search(rq, query, selId, this.extrawayQOrd, this.extrawayQOpt, this.extrawayQAdj);
      }
      // Hierarchy failures are logged at debug level only and do not stop the reply.
      try {
        // update search hierarchy w/ search ...
        if (sHierarchy != null) {
          // userQuery, not the extended query, is what gets stored in the hierarchy.
          if (selId != null)
            sHierarchy.insert(result, userQuery, selId);
          else
            sHierarchy.append(result, userQuery);

          // The updated hierarchy is written back to the request, and "hierSearchList" is emptied
          // afterwards.
          setSearchHierarchy(rq, sHierarchy);
          // clear variable 'hierSearchList'
          rq.writeParameterValue("hierSearchList", "");

        }
      } catch (Exception he) {
        log.debug("", he);
      }

      // ... and at the end ...
      selId = result.id;

      // ... go to prepare output
      foundCount = result.elements;

      // "print" and "genericPrint" both go to genericPrintResponse; these verbs return at once and
      // skip the response fields checked at the end.
      if (this.xverb.equals("print")) {
        return genericPrintResponse(this.rq);
      } else if (this.xverb.equals("genericPrint")) {
        return genericPrintResponse(this.rq);
      } else if (this.xverb.equals("store")) {
        return storeResponse(this.rq);
      } else if (this.xverb.equals("doneWithStore")) {
        return doneWithStoreResponse(this.rq);
      } else {
        outputXML(result.id, result.elements);
      }

    } else { // go to -re-prepare output
      // With no query the existing selection is reused; print, store and doneWithStore reload it
      // into result first, while genericPrint needs only selId.
      if (this.xverb.equals("print")) {
        result = this.getSearch(rq, this.rq.highwayDb, this.selId);
        return this.genericPrintResponse(this.rq);
      } else if (this.xverb.equals("genericPrint")) {
        return this.genericPrintResponse(this.rq);
      } else if (this.xverb.equals("store")) {
        result = this.getSearch(rq, this.rq.highwayDb, this.selId);
        return this.storeResponse(this.rq);
      } else if (this.xverb.equals("doneWithStore")) {
        result = this.getSearch(rq, this.rq.highwayDb, this.selId);
        return this.doneWithStoreResponse(this.rq);
      } else {
        // Default with no query: the whole archive is reported, with a null reference and
        // dbTotDocs as the count.
        this.selId = null;
        cCountTupleValue = Integer.toString(dbTotDocs);
        outputXML(null, dbTotDocs);
      }
    }

    // The order sets precedence: an error from Showdoc or from the export wins over any other
    // response built alongside it.
    if (errResponse != null)
      return errResponse;

    if (titResponse != null)
      return titResponse;

    if (docResponse != null)
      return docResponse;

    return (IResponse) this;
  }

  private void outputXML(String selId, int foundElements) throws Exception {
    // Count-only reply: a <ricerca> element carrying the selection id in "riferimento" and the
    // count in "totale", added to the root of the current response document, with the other
    // attributes left empty.
    if ((responseMode & rOpt_WANTQUERY) != 0) {
      Element el = DocumentHelper.createElement("ricerca");
      el.addAttribute("liv", "");
      el.addAttribute("open", "0");
      el.addAttribute("tdata", "");
      el.addAttribute("riferimento", selId);
      el.addAttribute("totale", Integer.toString(foundElements));
      el.addAttribute("uid", "");
      el.addAttribute("descr", "");

      responseDocument.getRootElement().add(el);
    } else {
      // Tests the foundCount field, not the foundElements argument.
      if (foundCount == 0) {
        errResponse = (Errormsg) rq.buildResponse("errormsg");
        query = query.replaceAll("\u0080", "&#x80;"); // todo: generalizza con caratteri speciali

        errResponse.exec("Esito della ricerca nullo.", "Ricerca impostata: " + query, "query", "history");
      } else {
        if (!this.xverb.startsWith("export_")) {
          boolean forceShowTitles = false;
          int start;
          if ((start = this.toDo.indexOf("queryBehaviour(")) != -1) {
            log.debug("Queryplain.outputXML(): examining tuple 'toDo' to get query's behaviour...");
            int end;
            if ((end = this.toDo.indexOf(")", start)) != -1) {
              String behaviour = this.toDo.substring(start + "queryBehaviour(".length(), end);
              if (behaviour.equals("forceShowTitles")) {
                forceShowTitles = true;
              }
              this.toDo = this.toDo.substring(0, start) + this.toDo.substring(end + 1);
              log.debug("Queryplain.outputXML(): cleaned 'toDo' tuple is \"" + this.toDo + "\"");
            } else {
              log.debug("Queryplain.outputXML(): 'toDo' tuple contains an instruction 'queryBehaviour(' not closed by ')' --> skip");
            }
          } else {
            log.debug("Queryplain.outputXML(): 'toDo' tuple does not contain an instruction 'queryBehaviour(forceShowTitles|normal)' --> default behaviour is 'normal'...");
          }

          log.info("Queryplain.outputXML(): forceShowTitles=" + String.valueOf(forceShowTitles));
          log.info("Queryplain.outputXML(): forceShowDoc=" + forceShowDoc);

          boolean callGenericShowdoc = false;
          // For getLinkedDocs the verbs are cleared and Showdoc is built directly, so the document
          // view does not see the getLinkedDocs verb.
          if (this.xverb.equals("getLinkedDocs")) {
            log.debug("Queryplain.outputXML(): cleaning xverb...");
            this.rq.writeParameterValue("xverb", "");
            this.rq.highwayXVerb = "";
            this.rq.highwayXXVerb = "";
            callGenericShowdoc = true;
          }

          // A document is shown unless titles are forced, when forceShowDoc is "true" or when
          // there is exactly one hit and "ifOneShowDoc" allows it.
          if (!forceShowTitles && (forceShowDoc.equals("true") || (foundCount == 1 && checkShowDoc()))) {
            log.debug("Queryplain.outputXML(): 1 document found --> returning document...");
            this.rq.highwayVerb = "showdoc";
            if (!callGenericShowdoc) {
              docResponse = (Showdoc) rq.buildResponse("showdoc");
            } else {
              docResponse = new Showdoc(this.rq, this.getContext());
            }
            // An Errormsg returned by Showdoc is moved into errResponse so that exec returns it
            // ahead of the document.
            IResponse r = docResponse.exec(this.rq.highwayXVerb, selId, foundCount, 0);
            if (r instanceof Errormsg) {
              errResponse = (Errormsg) r;
            }
          } else {
            log.debug("Queryplain.outputXML(): " + foundCount + " documents found --> returning titles...");
            this.rq.highwayVerb = "showtitles";
            titResponse = (Showtitles) rq.buildResponse("showtitles");
            // A "_SET_|" title is rebound to this selection, e.g. selId "S1" and "_SET_|abc" give
            // "S1|abc".
            if (stpTitle.startsWith("_SET_|")) {
              titResponse.stpTitle = selId + stpTitle.substring(stpTitle.indexOf("|"));
            }
            // force presence of only 1 page
            if (this.forzaPaginaUnica) {
              log.debug("Queryplain.outputXML(): using only 1 page for titles");
              titResponse.setForzaPaginaUnica(true);
            }
            titResponse.exec(selId, foundCount, 0);
          }
        } else {
          // export
          String exported = this.exportQueryResult().toString();
          if (errResponse == null)
            this.responseDocument = new XMLDocumento(exported);
        }
      }
    }
  }

  public void sendAttributes(Writer w) throws IOException {
    super.sendAttributes(w);
  }

  /**
   * Hands printing to PrintDocs.printDocs through the loading bar's observer, passing the user's
   * context as constructor arguments and the current result as the method argument.
   */
  private IResponse printResponse(Request request) throws Exception {
    Loadingbar req = (Loadingbar) request.buildResponse("loadingbar");
    Object[] constructorArgs = {request.connessione, this.cod_sede, this.codUff, this.codPersona, this.showdocUOR, this.specificAppCode, this.specificDbCode, this.groups, this.personalRightsEnc, this.personalRights, this.repManager, this.specificAppName, this.getSpecificAppPropertyListWithDb("fascicoliSpeciali", this.specificAppName, rq.connessione.getDb()), this.mansioni, this.multiSocieta};
    Object[] methodArgs = {result};
    req.launchObserver("it.quarozo.apps.generic.PrintDocs", "printDocs", "stampa in corso... ", constructorArgs, methodArgs);
    req.exec("");
    return (IResponse) req;
  }

  /**
   * "jReportInfo" holds "%"-separated fields: template, profile type, output type and data source,
   * plus initDb, initQuery and initOrd only when exactly seven fields are present; e.g.
   * "t%p%pdf%ds" sets four parameters.
   */
  private IResponse genericPrintResponse(Request request) throws Exception {
    String infoJasper = request.readParameterValue("jReportInfo");
    if (infoJasper.length() == 0) {
      return createErrorResp("some parameters are empty! Impossible to proceed.",
                             "Informazioni insufficienti per proseguire!",
                             "[ Dettaglio: impossibile determinare il profilo di stampa e/o il tipo di stampa ]", "", "history");
    } else {
      Vector v_tmp = Text.split(infoJasper, "%");

      request.writeParameterValue("printTemplate", (String) v_tmp.get(0));
      request.writeParameterValue("profileType", (String) v_tmp.get(1));
      request.writeParameterValue("outType", (String) v_tmp.get(2));
      request.writeParameterValue("dataSource", (String) v_tmp.get(3));

      if (v_tmp.size() == 7) {
        request.writeParameterValue("initDb", (String) v_tmp.get(4));
        request.writeParameterValue("initQuery", (String) v_tmp.get(5));
        request.writeParameterValue("initOrd", (String) v_tmp.get(6));
      }
    }

    // The handler finds the selection through the "selid" parameter and the print_sel verbs set
    // here.
    request.writeParameterValue("selid", this.selId);
    request.highwayXVerb = "print_sel";
    request.highwayXXVerb = "@print_sel";
    IResponse ir = request.buildResponse("genericPrintHandler");

    return ir.exec();
  }

  /**
   * Runs StoreDocs.storeDocs in the background on the current result, with the storage base path
   * taken from Storedocs_response.
   */
  private Response storeResponse(Request request) throws Exception {
    Loadingbar req = (Loadingbar) request.buildResponse("loadingbar");
    String basePath = Storedocs_response.getBasePath(this);
    Object[] constructorArgs = {request.connessione};
    Object[] methodArgs = {result, basePath};
    req.launchObserver("it.quarozo.apps.generic.StoreDocs", "storeDocs", "conservazione in corso... ", constructorArgs, methodArgs);
    req.exec("");
    return req;
  }

  /**
   * Runs StoreDocs.updateDocs on the current result, passing the user's name and the "storePath"
   * parameter.
   */
  private Response doneWithStoreResponse(Request request) throws Exception {
    Loadingbar req = (Loadingbar) request.buildResponse("loadingbar");
    Object[] constructorArgs = {request.connessione};
    Object[] methodArgs = {result, this.nomePersona, request.readParameterValue("storePath")};
    req.launchObserver("it.quarozo.apps.generic.StoreDocs", "updateDocs", "aggiornamento in corso...", constructorArgs, methodArgs);
    req.exec("");
    return req;
  }

  /**
   * E.g. "date;xml(x);default" loses its last ";" part and yields "xml(x)"; the first matching
   * entry wins, and an empty string comes back when none is marked.
   */
  protected String getDefaultExtrawayOrd(String ordName) {
    // takes the entry marked with ';default', drops that last tuple and returns what follows the first ';'
    Vector v = getSpecificAppPropertyList(ordName, this.specificAppName);
    for (int i = 0; i < v.size(); i++) {
      String entry = (String) v.get(i);
      if (entry.indexOf(";default") != -1) {
        entry = entry.substring(0, entry.lastIndexOf(";"));
        int index = entry.indexOf(";");
        String value = entry.substring(index + 1);
        return value;
      }
    }
    return "";
  }

  /**
   * The parameter is read once and cached; any value other than "true" turns off the automatic
   * single-document view.
   */
  protected boolean checkShowDoc() {
    if (!this.hasOneShowDoc) {
      String result = this.rq.readParameterValue("ifOneShowDoc", "true");
      this.ifOneShowDoc = (result.equals("true")) ? true : false;
      this.hasOneShowDoc = true;
    }
    return this.ifOneShowDoc;
  }

  // export of query's result in given format
  // can happen in following ways:
  // 1) ?xverb=export_xxx
  //    @xverb=NULL
  //    [-outContent]=... [optional]
  //    or
  //    ?xverb=export_xxx
  //    @xverb=NULL
  //    &outFile=/path/file [optional, inside the exportPath folder, by default the temporary folder]
  protected StringBuffer exportQueryResult() throws Exception {
    Connessione conn = rq.connessione;
    // E.g. "export_XML" gives "xml"; this value picks the branch below.
    exportResType = this.xverb.substring("export_".length()).toLowerCase();
    log.info("Queryplain.exportQueryResult(): exporting selection \"" + result.id + "\"");
    log.info("Queryplain.exportQueryResult(): export's type is \"" + exportResType + "\"");

    StringBuffer res = new StringBuffer("");
    FileWriter outFileW = null;

    String outFile = rq.readParameterValue("outFile", "");
    log.info("Queryplain.exportQueryResult(): outFile is \"" + outFile + "\"");
    // outFile is resolved against the canonical "exportPath" folder (the JVM temporary folder by
    // default) and must end up strictly inside it. "../x" is refused, and so is the folder itself.
    // Any IOException sets errResponse and returns an empty buffer.
    if (outFile.length() > 0) {
      try {
        File exportFolder = new File(readProperty("exportPath", System.getProperty("java.io.tmpdir"))).getCanonicalFile();
        File target = exportFolder.toPath().resolve(outFile).toFile().getCanonicalFile();
        if (!target.getPath().startsWith(exportFolder.getPath() + File.separator))
          throw new IOException("file outside the export folder " + exportFolder.getPath());
        outFile = target.getPath();
        outFileW = new FileWriter(outFile);
      } catch (IOException ex) {
        log.error("Queryplain.exportQueryResult(): error opening/creating file \"" + outFile + "\"", ex);
        this.errResponse = (Errormsg) this.rq.buildResponse("errormsg");
        this.errResponse.exec("Errore nell'apertura/creazione del file di output \"" + outFile + "\"", "", "query", "history");
        return res;
      }
    }

    ExportDocs exp = new ExportDocs(conn);

    if (exportResType.equals("xml")) {
      String pnce = rq.readParameterValue("pnce", "list_of_doc");
      // The placeholders are filled only when an XSL filter is named; without one, the template is
      // passed unchanged with an empty filter name.
      String basicPathXslFilters = "http://%HOST%:%PORT%/xway/application/%APP_NAME%/formatter/factory/%ARCH_NAME%/exportXslFilters/";

      String xslFilterName = rq.readParameterValue("xslFilter", "");
      if (xslFilterName.length() > 0) {
        basicPathXslFilters = basicPathXslFilters.replaceAll("%HOST%", this.httpHost);
        basicPathXslFilters = basicPathXslFilters.replaceAll("%PORT%", String.valueOf(this.httpPort));
        basicPathXslFilters = basicPathXslFilters.replaceAll("%APP_NAME%", this.specificAppName);
        basicPathXslFilters = basicPathXslFilters.replaceAll("%ARCH_NAME%", rq.highwayDb);
      }

      // Only "true", in any letter case, builds a document URL; otherwise ExportDocs gets an empty
      // one.
      String buildDocUrl = rq.readParameterValue("buildDocUrl", "").toLowerCase();
      String docUrl;
      if (buildDocUrl.equals("true")) {
        docUrl = prepareDocURL();
      } else {
        docUrl = "";
      }

      // A null from exportXML becomes an error reply; on success "outContent" is set to "xml".
      String xml = exp.exportXML(result, pnce, basicPathXslFilters + xslFilterName, docUrl);
      if (xml != null) {
        res.append(xml);
        rq.writeParameterValue("outContent", "xml");
      } else {
        errResponse = (Errormsg) rq.buildResponse("errormsg");
        errResponse.exec("Errore in fase di export.", "Per maggiori informazioni fare riferimento ai log.", "query", "history");
      }
    } else if (exportResType.equals("csv")) {

    } else if (exportResType.equals("doclinks")) {
      // A null list of links just leaves the buffer empty, with no error reply.
      String docUrl = prepareDocURL();
      String urls = exp.exportDocLinks(result, docUrl);
      if (urls != null) {
        res.append(urls);
      }
    } else {
      log.error("Queryplain.exportQueryResult(): export's type " + "\"" + exportResType + "\"" + " not managed!");
      errResponse = (Errormsg) rq.buildResponse("errormsg");
      errResponse.exec("Tipo di export non gestito.", "Tipo richiesto: " + exportResType, "query", "history");
    }

    // With an output file, the content is written only if non-empty, and the reply becomes a short
    // message; for XML it is wrapped in a declaration and a <msg> element so it stays a document.
    // A write failure gives an error and an empty buffer.
    if (outFileW != null) {
      try {
        if (res.toString().length() > 0) {
          log.info("Queryplain.exportQueryResult(): writing export's result in \"" + outFile + "\"...");
          outFileW.write(res.toString());
        }
        outFileW.close();

        if (exportResType.equals("xml")) {
          res = new StringBuffer("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>" + "<msg>Risultato dell'export salvato in \"" + outFile + "\"</msg>");
        } else {
          res = new StringBuffer("Risultato dell'export salvato in \"" + outFile + "\"");
        }

      } catch (IOException ex) {
        log.error("Queryplain.exportQueryResult(): error writing/closing file \"" + outFile + "\"", ex);
        this.errResponse = (Errormsg) this.rq.buildResponse("errormsg");
        this.errResponse.exec("Errore nella scrittura/chiusura del file di output \"" + outFile + "\"", "", "query", "history");
        res = new StringBuffer("");
      }
    }

    return res;
  }

  /**
   * Export output is already final, so it is written raw to the writer instead of going through
   * the parent's transformation.
   */
  public void doTransform(String what) throws IOException, TransformerException {
    if (!this.xverb.startsWith("export_")) {
      log.debug("Queryplain.doTransform(): export not called --> normal transform...");
      super.doTransform(what);
    } else {
      log.debug("Queryplain.doTransform(): export called --> no transform needed...");
      Writer wres = getWriter();
      wres.write(what);
    }
  }

  /**
   * Export replies send only the content; doclinks is marked text/html, and other types keep the
   * content type already set.
   */
  public void _send(Writer w) throws Exception {
    if (!this.xverb.startsWith("export_")) {
      log.debug("Queryplain._send(): export not called --> sending a normal response...");
      super._send(w);
    } else {
      log.debug("Queryplain._send(): export called --> sending only export's result...");
      if (this.exportResType.equals("doclinks")) {
        this.setContentType("text/html");
      }
      this.sendContent(w);
    }
  }

  /**
   * Hook whose result goes to restringiRicerca as the extension argument; here it is always empty.
   */
  protected String getQueryExtension(String query) {
    return "";
  }
  
  // controllo la querystring e n° repertorio x verificare se ha l'anno e in caso lo elimino
  // in maniera condizionata
  protected String checkNumReps(String _query) throws Exception {
    int numRepStart, numRepEnd = -1, numRepQueryStart, numRepQueryEnd = -1;
    char numRepEndChar, numRepQueryEndChar; // terminators of the rep. number and of its query value
    if ((numRepQueryStart = _query.indexOf("[doc_repertorionumero]=")) != -1 || (numRepQueryStart = _query.indexOf("/doc/repertorio/@numero")) != -1) {
      log.debug("Queryplain.checkNumReps(): query for rep. number --> checking if rep. number must be without year...");
      // numRepStart marks the number itself, while numRepQueryStart keeps the opening quote or
      // brace so the part replaced later includes it.
      numRepStart = numRepQueryStart = _query.indexOf("]=", numRepQueryStart) + 2; // +2 --> ]= is two chars
      // check for presence of "" or {} (starting from _query.charAt("]=".length))
      if (_query.charAt(numRepQueryStart) == '\"') {
        numRepEndChar = numRepQueryEndChar = '\"';
        // Quoted values: the number runs to the next quote.
        numRepStart++;
      } else if (_query.charAt(numRepQueryStart) == '{') { // if open brace {
        // then with ends must be a '}'
        numRepQueryEndChar = '}';
        // and in rep number must start and end with '|'
        numRepEndChar = '|';
        // Braced values: the number runs to the first "|", while the whole value runs to "}".
        numRepStart++;
      } else {
        // unquoted value: ends at a space or ')'
        numRepEndChar = ' ';
        // Unquoted values end at a space, a ")" or the end of the query.
        numRepQueryEndChar = ' ';
      }

      // find the end of numRep (the rep number)
      for (int j = numRepStart; j < _query.length(); j++) {
        if (numRepEndChar != ' ') { // => the rep number is quoted or in braces
          if (_query.charAt(j) == numRepEndChar) {
            numRepEnd = j;
            break;
          }
        } else { // here if the rep number is unquoted
          if (_query.charAt(j) == numRepEndChar || _query.charAt(j) == ')') {
            numRepEnd = j;
            break;
          }
        }
      }
      // An unquoted value that reaches the end of the query has no terminator, so it ends at the
      // query's length.
      if (numRepEnd == -1 && numRepEndChar == ' ')
        numRepEnd = _query.length();
      String numRep = _query.substring(numRepStart, numRepEnd);

      // extrapolate rep. number ...
      if (numRep.startsWith("\""))
        numRep = numRep.substring(1);

      if (numRep.endsWith("\""))
        numRep = numRep.substring(0, numRep.length() - 1);

      // if the rep number is == to "&null;" do nothing
      if (numRep.equals("&null;")) {
        log.debug("Queryplain.checkNumReps(): extracted rep. number is \"&null;\". Exiting...");
        return _query;
      }

      // The repertory code is the text before "^"; without a "^" there is no code to look up and
      // the query is returned unchanged.
      int indexOfCaret = numRep.indexOf("^");
      if (indexOfCaret == -1) {
        log.debug("Queryplain.checkNumReps(): extracted rep. number \"" + numRep + "\" has no rep. code. Exiting...");
        return _query;
      }
      String codRep = numRep.substring(0, indexOfCaret);

      log.debug("Queryplain.checkNumReps(): extracted rep. number: " + numRep);
      log.debug("Queryplain.checkNumReps(): extracted rep. code: " + codRep);
      log.debug("Queryplain.checkNumReps(): " + "checking if \"" + codRep + "\" has numbers without year...");
      // check if rep. with code == codRep has numbers without year...
      if (this.repManager.repHasNumberWithoutYear(this.specificAppCode, codRep)) {
        log.debug("Queryplain.checkNumReps(): " + "\"" + codRep + "\" has numbers without year --> updating query...");
        // remove yyyy- in query for rep. number
        // search for numRepQueryEnd
        for (int j = numRepStart; j < _query.length(); j++) {
          if (numRepQueryEndChar != ' ') { // => the query value is quoted or in braces
            if (_query.charAt(j) == numRepQueryEndChar) {
              numRepQueryEnd = j;
              break;
            }
          } else { // here if the query value is unquoted
            if (_query.charAt(j) == numRepQueryEndChar || _query.charAt(j) == ')') {
              numRepQueryEnd = j;
              break;
            }
          }
        }
        if (numRepQueryEnd == -1 && numRepQueryEndChar == ' ')
          numRepQueryEnd = _query.length();
        String numRepQuery = _query.substring(numRepQueryStart, numRepQueryEnd);
        log.debug("Queryplain.checkNumReps(): " + "query's part that must be updated is: " + numRepQuery);
        int yearStart = -1;
        String newNumRepQuery = numRepQuery;
        // Each "-" is kept and the four characters after it are dropped, e.g. "\"R^9-2024X"
        // becomes "\"R^9-X".
        while ((yearStart = newNumRepQuery.indexOf("-", yearStart + 1)) != -1) {
          newNumRepQuery = newNumRepQuery.substring(0, yearStart + 1) + newNumRepQuery.substring(yearStart + 5); // 5 is caused from "-" of "yyyy-" in rep. number
        }
        log.debug("Queryplain.checkNumReps(): " + "updated query's part is: " + newNumRepQuery);
        // The original value text in the query is replaced with its shortened form.
        _query = XmlReplacer.replaceString(_query, numRepQuery, newNumRepQuery);
      } else { // doesnt have rep. numbers without year
        log.debug("Queryplain.checkNumReps(): " + "\"" + codRep + "\" has not numbers without year --> query is ok");
      }
    }

    return _query;
  }

}
