/*
 * Handles print requests by reading the report template and the profile type, then taking one of
 * three routes: hand off to a custom response class, print the current document, or print a whole
 * selection. Printing the current document uses either the FOP route (the document XML goes
 * through the usual showdoc transform) or the Jasper route (jasperHandler builds a JasperPrint).
 * Printing a selection may first narrow it to user-chosen keys through a temporary collection,
 * replace it with a new query, or re-sort it. The selection is then handed to a loading bar that
 * runs a print class named by string. The field jasperPrintObj links exec to doTransform, so exec
 * must run before the transform.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.generic.utils.db.XWCollection;
import it.quarozo.db.Doc;
import it.quarozo.db.QueryResult;
import it.quarozo.xway4jasper.JasperReportUtils;
import it.quarozo.xway4jasper.Xw4JasperBridge;

import java.awt.HeadlessException;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.transform.TransformerException;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * Handler generico per la stampa:
 * - xverb = "print_doc" -> stampa documento
 * - xverb = "print_sel" -> stampa selezione documenti
 */
public class Genericprinthandler extends Response {
     
     /**
      * Stays null on the FOP and selection routes. It becomes non-null only when jasperHandler
      * succeeds, and that switches doTransform from the default transform to a Jasper export.
      */
     protected JasperPrint jasperPrintObj = null;
     /**
      * Set from printTemplate in exec. jasperHandler and launchLoadingBar read it, so they depend
      * on exec having run first.
      */
     protected String reportFile = "";
     /**
      * Starts as an empty map so that the size check in jasperHandler and the JRXW constructor
      * argument still work when no jReportParams parameter is sent. It is replaced as a whole when
      * the parameter is present.
      */
     protected HashMap jReportParams = new HashMap();
     
     public Genericprinthandler(Request rq, IResponseContext resCtxt) throws Exception {
          super(rq, resCtxt);
     }
     
     public IResponse exec() throws Exception {
          // The parent exec runs before any of the inherited fields used below, such as xverb,
          // selId and position, are read.
          super.exec();
          
          // nome file del report
          reportFile = rq.readParameterValue("printTemplate", "");
          
          // tipo di profilo di stampa
          String profileType = rq.readParameterValue("profileType", "");
          
          // Both printTemplate and profileType must be non-empty. Otherwise the last else returns
          // an error response that quotes both values.
          if (reportFile.length() != 0 && profileType.length() != 0) {
               // Only the exact, case-sensitive values "fop" and "jasper" are accepted. Any other
               // value gets the "profile's type not supported" error.
               if (profileType.equals("fop") || profileType.equals("jasper")) {
                    String useCustomClass = rq.readParameterValue("useCustomClass", "");
                    // When a custom class is named, highwayVerb is overwritten so the built
                    // response carries that name. Its exec result is returned as is, so none of
                    // the printing below runs and jReportParams is never parsed.
                    if (useCustomClass.length() > 0) {
                         // uso una classe Java custom al posto della standard Genericprinthandler
                         log.info("Genericprinthandler.exec(): using custom class \"" + useCustomClass + "\"...");
                         rq.highwayVerb = useCustomClass;
                         IResponse r = rq.buildResponse(useCustomClass);
                         return r.exec();
                    } else {
                         // creo la mappa dei parametri di report
                         String jReportParamsStr = rq.readParameterValue("jReportParams", "");
                         // The string is parsed only when it is sent. Otherwise the empty map from
                         // the field initializer stays in place for both the Jasper handler and
                         // the selection route.
                         if (jReportParamsStr.length() > 0) {
                              jReportParams = JasperReportUtils.createJReportParamsMap(jReportParamsStr);
                         }
                         // gestione stampa documento/selezione/...
                         if (xverb.equals("print_doc")) {
                              // stampa del documento attualmente ro/rw
                              if (profileType.equals("fop")) {
                                   // report in Fop
                                   return fopHandler();
                              } else {
                                   // report in Jasperreports
                                   return jasperHandler();
                              }
                         } else if (xverb.equals("print_sel")) {
                              // stampa della selezione
                              QueryResult qr = null;
                              // Key narrowing applies only when a selection id already exists.
                              // With an empty selId, only initQuery can still supply a selection.
                              if (selId.length() > 0) {
                                   // bisogna stampare una selezione di documenti
                                   qr = getSearch(rq, rq.highwayDb, selId);
                                   // verifico se c'e' una lista di documenti scelti dall'utente
                                   String selectedDocuments;
                                   if ((selectedDocuments = rq.readParameterValue("keylist", "")).length() > 0) {
                                        // esiste una lista di documenti selezionati --> bisogna costruire una collezione temporanea
                                        // contenente i soli documenti scelti e sovrascriverla in sel. corr.
                                        log.info("Genericprinthandler.exec(): some documents have been selected --> creating a temporary collection...");
                                        // Bit 0 of the search options for this query sets the
                                        // direction: options 0 gives reverse true, and options 1
                                        // gives reverse false.
                                        int options = SearchTree.getOptions(accumulatedSearchTree, qr.id);
                                        boolean reverse = (options & 1)==0;
                                        XWCollection collection = new XWCollection(rq.connessione);
                                        // creo una collezione temporanea
                                        String tmpCollectionId = collection.create("gph_tmp_"+System.currentTimeMillis(), false);
                                        // aggiungo alle collezione i documenti/le relazioni scelte
                                        selectedDocuments = XmlReplacer.replaceString(selectedDocuments, "{}", ",");
                                        selectedDocuments = XmlReplacer.replaceString(selectedDocuments, "{", "");
                                        selectedDocuments = XmlReplacer.replaceString(selectedDocuments, "}", "");
                                        collection.addDocs(qr, selectedDocuments, reverse);
                                        // prepara la sel. temporanea
                                        qr = getSearch(rq.connessione, rq.highwayDb, tmpCollectionId);
                                        selId = qr.id;
                                        // cancello la chiave delle doc. selezionati
                                        rq.writeParameterValue("keylist", "");
                                   }
                              }
                              // eseguo una nuova query (facoltativa), prima della stampa
                              String initQuery = rq.readParameterValue("initQuery", "");
                              // These keep the selection and database from before initQuery. They
                              // stay null when no initQuery is sent and are forwarded only on the
                              // JRXW Jasper route.
                              String origSel = null;
                              String origDb = null;
                              if (initQuery.length() > 0) {
                                   origSel = selId;
                                   origDb = rq.highwayDb;
                                   String initDb = rq.readParameterValue("initDb", "");
                                   String initOrd = rq.readParameterValue("initOrd", "");
                                   // Without initDb, the new query runs on the current database.
                                   if (initDb.length() == 0) initDb = rq.highwayDb;
                                   log.info("Genericprinthandler.exec(): changing original selection");
                                   log.debug("Genericprinthandler.exec(): initQuery: " + initQuery);
                                   log.debug("Genericprinthandler.exec(): initDb: " + initDb);
                                   log.debug("Genericprinthandler.exec(): initOrd: " + initOrd);
                                   // faccio la query e preparo la nuova sel.
                                   rq.connessione.connect(initDb);
                                   rq.connessione.setOldDb(initDb);
                                   Selezione s = new Selezione(rq.connessione);
                                   s.Search(initQuery, null, initOrd, extrawayQOpt, extrawayQAdj);
                                   qr = s.getQueryResult();
                                   selId = qr.id;
                                   // The selid parameter is rewritten, so anything that reads the
                                   // request afterwards sees the new selection.
                                   rq.writeParameterValue("selid", selId);
                                   rq.highwayDb = initDb;
                                   // cancello la chiave dei doc. selezionati
                                   rq.writeParameterValue("keylist", "");
                                   log.info("Genericprinthandler.exec(): new selId is \""+selId+"\" - elements: "+qr.elements);
                              }
                              // controllo sulla selezione di documenti
                              if (selId.length() > 0) {
                                   // This loads the selection only if no earlier step has already
                                   // produced a query result.
                                   if (qr == null) qr = getSearch(rq, rq.highwayDb, selId);
                                   // An empty selection ends the request with an error, and no
                                   // loading bar is started.
                                   if (qr.elements == 0) {
                                        return createErrorResp("empty selection!", "La selezione di documenti che si vuole stampare risulta essere vuota.", "Nessun documento da stampare.", "", "history");
                                   } else {
                                        // After initQuery the order given by initOrd has already
                                        // been applied, so selOrder is ignored.
                                        if (initQuery.length() == 0) {
                                             // se e' stata fatta una nuova ricerca (initQuery) l'ordinamento della selezione e' stato gia' fatto
                                             String selOrder = rq.readParameterValue("selOrder", "");
                                             if (selOrder.length() > 0) {
                                                  // devo riordinare i documenti della selezione prima della stampa
                                                  log.info("Genericprinthandler.exec(): reordering selection " + selId + " using expression: " + selOrder);
                                                  // A selOrder of "*" passes an empty expression with
                                                  // flag 1. Any other value is passed as the
                                                  // expression with flag 0. The sorted result replaces
                                                  // both qr and selId.
                                                  qr = rq.connessione.getBroker().sortQueryResult(rq.connessione.getConnection(), extrawayArchive, qr, selOrder.equals("*") ? "" : selOrder, selOrder.equals("*") ? (byte) 1 : (byte) 0);
                                                  selId = qr.id;
                                             }
                                        }
                                        log.info("Genericprinthandler.exec(): printing selection " + selId + "...");
                                        // origSel and origDb are still null here unless initQuery
                                        // ran.
                                        return launchLoadingBar(qr, profileType, origSel, origDb);
                                   }
                              } else {
                                   // This is reached when neither the request nor initQuery
                                   // supplied a selection id.
                                   return createErrorResp("tuple selId is empty!", "Impossibile determinare la selezione di documenti che si vuole stampare.", "L'identificatore di tale selezione risulta essere vuoto.", "", "history");
                              }
                         } else {
                              return createErrorResp("xverb \"" + xverb + "\" not supported!", "Operazione non supportata", "[ Dettaglio: xverb sconosciuto ]", "", "history");
                         }
                    }
               } else {
                    return createErrorResp("profile's type \"" + profileType + "\" not supported!", "Tipo di profilo", "[ Dettaglio: profileType sconosciuto ]", "", "history");
               }
          } else {
               return createErrorResp("some parameters are empty! Impossible to proceed... [printTemplate=\"" + reportFile + "\", profileType=\"" + profileType + "\"]", "Informazioni insufficienti per proseguire!", "[ Dettaglio: impossibile determinare il profilo di stampa e/o il tipo di stampa ]", "", "history");
          }
     }
     
     /**
      * Stampa del documento rw/ro (Fop).
      */
     protected IResponse fopHandler() throws Exception {
          try {
               // Any failure here, including the exception thrown by getDocXml for a missing
               // document, is caught below and turned into an error response that quotes position.
               responseDocument.addDocument(new XMLDocumento(getDocXml()));
               // preparo la response in modo da avere la stessa procedura nei 2 casi:
               verb = "showdoc";
               xxverb = "";
               xverb = "";
               // outContent copies outType and falls back to "pdf". jasperHandler sets it the same
               // way.
               rq.writeParameterValue("outContent", rq.readParameterValue("outType", "pdf"));
               return this;
          } catch (Exception ex) {
               log.error("Genericprinthandler.fopHandler(): exception:", ex);
               return createErrorResp("not able to load document "+position, "Impossibile caricare il documento da stampare", "", "", "history");
          }
     }
     
     /**
      * Stampa del documento corrente con JasperReports.
      */
     protected IResponse jasperHandler() throws Exception {
          log.debug("Genericprinthandler.jasperHandler(): report's file is: "+reportFile);
          String dataSourceInfo = rq.readParameterValue("dataSource", "");
          // creo il bridge e imposto i diritti utente
          Xw4JasperBridge bridge = new Xw4JasperBridge();
          // The rights class name comes from the jReportParams key JRXWRightsCustomClass. If that
          // key is missing or empty, the standard rights setup runs instead, with the same user
          // fields in the same order.
          String jRXWRightsCustomClass = null;
          if (jReportParams != null && (jRXWRightsCustomClass = (String) jReportParams.get("JRXWRightsCustomClass")) != null && jRXWRightsCustomClass.length() > 0) {
               log.debug("Genericprinthandler.jasperHandler(): using custom class \""+jRXWRightsCustomClass+"\" for rights handling");
               bridge.setUserRightsUsingCustomClass(jRXWRightsCustomClass, cod_sede, codPersona, codUff, showdocUOR, personalRights, personalRightsEnc, specificAppCode, specificAppCodeEnc, specificDbCode, groups, mansioni, multiSocieta);
          } else {
               log.debug("Genericprinthandler.jasperHandler(): using standard class \"it.quarozo.xway4jasper.JRXWRights\" for rights handling");
               bridge.setUserRights(cod_sede, codPersona, codUff, showdocUOR, personalRights, personalRightsEnc, specificAppCode, specificAppCodeEnc, specificDbCode, groups, mansioni, multiSocieta);
          }
          JRDataSource jrds;
          // A dataSource that starts with "JRXW" selects the xWay data source. When a selection is
          // loaded, the document position comes from the selPos parameter (default -1). Otherwise
          // physDoc is used.
          if (dataSourceInfo.startsWith("JRXW")) {
               QueryResult qr = null;
               if (selId!=null && selId.length()>0) {
                    qr = getSearch(rq, rq.highwayDb, selId);
               }
               // data-source di xWay
               jrds = JasperReportUtils.createDataSource(dataSourceInfo,"",qr,rq.connessione,(qr!=null)?Integer.parseInt(rq.readParameterValue("selPos","-1")):physDoc,null,bridge.getUserRights());
          } else {
               // data-source in XML
               jrds = JasperReportUtils.createDataSource(dataSourceInfo, getDocXml(), null,null,-1,null,null);
          }
          // If no data source could be built, an error is returned and no report is created.
          if (jrds != null) {
               bridge.setRequest(rq);
               HashMap params = new HashMap();
               // inserisco il bridge tra i parametri del report
               params.put("xwBridge", bridge);
               if (jReportParams.size()>0) {
                    // ci sono altri parametri
                    params.putAll(jReportParams);
               }
               // creo il report vero e proprio
               String errorMsg = "Errore in fase di stampa!"; // default
               // Only a HeadlessException is caught here, and its message becomes the error text.
               // Any other exception propagates from jasperHandler. A null result also leads to
               // the error branch, with the default message.
               try {
                    jasperPrintObj = JasperReportUtils.createReport(reportFile, jrds, getClass().getClassLoader(), params);
               } catch (HeadlessException ex) {
                    errorMsg = ex.getMessage();
               }
               if (jasperPrintObj != null) {
                    // preparo la response in modo da avere la stessa procedura nei 2 casi:
                    rq.writeParameterValue("outContent", rq.readParameterValue("outType", "pdf"));
                    // Returning this with jasperPrintObj set makes doTransform export the report
                    // instead of running the default transform.
                    return this;
               } else {
                    return createErrorResp(null, errorMsg, "Si vedano i log per maggiori dettagli...", "", "history");
               }
          } else {
               return createErrorResp(null, "Errore nella creazione della sorgente dati per la stampa.", "", "", "history");
          }
     }
     
     protected String getDocXml() throws Exception {
          log.info("Genericprinthandler.getDocXml(): loading document "+position+"...");
          // The document fetched is position plus one, so position 0 requests getDoc(1). A null
          // result throws, and only fopHandler turns that throw into an error response.
          Doc extrawayDoc = getDoc(position+1);
          if (extrawayDoc != null) {
               String xml = extrawayDoc.XML();
               return xml;
          } else {
               throw new Exception("Impossibile caricare il documento da stampare [position=" + position + "]");
          }
     }
     
     /**
      * Builds the loading bar that runs a selection print and returns it as the response. It picks
      * one of three print classes, with matching constructor and method argument arrays, based on
      * the profile type and the data source. It then asks the loading bar to run that class's
      * printSel method.
      */
     protected IResponse launchLoadingBar(QueryResult qr, String profType, String origSel, String origDb) throws Exception {
          String outType = rq.readParameterValue("outType", "pdf");
          // cambio settaggi della request prima di creare il loading bar
          rq.highwayXVerb = "stampe";
          rq.highwayXXVerb = "stampe";
          // creo il loading bar
          Loadingbar loadingbar = (Loadingbar) rq.buildResponse("loadingbar");
          
          String dataSourceInfo;
          
          // An empty array is passed as the field list to both the FOP and the Jasper-XML print
          // classes.
          String[] htmlFields = new String[0];
          Object[] constructorArgs;
          String className;
          Object[] methodArgs;
          
          // The FOP route uses Print_selection with four constructor arguments and four method
          // arguments: the query result, the selection id, the keylist and the accumulated search
          // tree.
          if (profType.equals("fop")) {
               constructorArgs = new Object[4];
               constructorArgs[0] = rq.connessione;
               constructorArgs[1] = htmlFields;
               constructorArgs[2] = outType;
               constructorArgs[3] = prepareDocURL();
               className = "it.quarozo.apps.generic.Print_selection";
               methodArgs = new Object[4];
               methodArgs[0] = qr;
               methodArgs[1] = selId;
               methodArgs[2] = rq.readParameterValue("keylist", "");
               methodArgs[3] = accumulatedSearchTree;
          } else {
               // vedo il tipo della sorgente dati
               dataSourceInfo = rq.readParameterValue("dataSource","");
               // Any data source not starting with "JRXW" uses the XML-based Jasper printer. Its
               // fifth constructor argument joins the data source and the report file with a pipe,
               // so "X" and "r" become "X|r".
               if (!dataSourceInfo.startsWith("JRXW")) {
                    constructorArgs = new Object[5];
                    constructorArgs[0] = rq.connessione;
                    constructorArgs[1] = htmlFields;
                    constructorArgs[2] = outType;
                    constructorArgs[3] = prepareDocURL();
                    constructorArgs[4] = dataSourceInfo + "|" + reportFile;
                    className = "it.quarozo.apps.generic.PrintSel4JasperXmlDs";
                    methodArgs = new Object[4];
                    methodArgs[0] = qr;
                    methodArgs[1] = selId;
                    methodArgs[2] = rq.readParameterValue("keylist","");
                    methodArgs[3] = accumulatedSearchTree;
               } else {
                    // The JRXW route passes 17 method arguments. In order, they are the query
                    // result, the report file, the same user-rights fields that jasperHandler
                    // gives the bridge, the keylist, and the original selection and database,
                    // which become empty strings when no initQuery ran.
                    constructorArgs = new Object[3];
                    constructorArgs[0] = rq.connessione;
                    constructorArgs[1] = outType;
                    constructorArgs[2] = jReportParams;
                    className = "it.quarozo.apps.generic.PrintSel4JasperJRXWDs";
                    methodArgs = new Object[17];
                    methodArgs[0] = qr;
                    methodArgs[1] = reportFile;
                    methodArgs[2] = cod_sede;
                    methodArgs[3] = codPersona;
                    methodArgs[4] = codUff;
                    methodArgs[5] = showdocUOR;
                    methodArgs[6] = personalRights;
                    methodArgs[7] = personalRightsEnc;
                    methodArgs[8] = specificAppCode;
                    methodArgs[9] = specificAppCodeEnc;
                    methodArgs[10] = specificDbCode;
                    methodArgs[11] = groups;
                    methodArgs[12] = mansioni;
                    methodArgs[13] = multiSocieta;
                    methodArgs[14] = rq.readParameterValue("keylist","");
                    methodArgs[15] = (origSel!=null) ? origSel : "";
                    methodArgs[16] = (origDb!=null) ? origDb : "";
                    // The loading bar receives the original database for its error messages only
                    // when initQuery switched databases.
                    if (origDb!=null) loadingbar.setOriginalDb4ErrorMsg(origDb);
               }
          }
          // The observer is registered with its class, method and arguments before the loading
          // bar's exec runs.
          loadingbar.launchObserver(className, "printSel", "", constructorArgs, methodArgs);
          loadingbar.exec("");
          
          return loadingbar;
     }
     
     public void doTransform(String what) throws IOException, TransformerException {
          // When no JasperPrint was built, as on the FOP and error routes, the parent transform
          // produces the output.
          if (jasperPrintObj == null) {
               // transform di default
               log.debug("Genericprinthandler.doTransform(): normal transform...");
               super.doTransform(what);
          } else {
               // gestisco l'output di JasperReports
               log.debug("Genericprinthandler.doTransform(): jasper print --> no transform needed...");
               // outType is read with an empty default here and is passed to the Jasper export as
               // the output format.
               String outType = rq.readParameterValue("outType", "");
               JasperReportUtils.exportReport(this, jasperPrintObj, outType);
          }
     }
     
}
