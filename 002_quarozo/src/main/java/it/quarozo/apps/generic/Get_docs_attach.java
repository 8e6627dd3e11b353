package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.code.Rights;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.db.Doc;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Text;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Recupera gli allegati dei documenti di una selezione.
 */
public class Get_docs_attach extends Queryplain {
     
     
     public Get_docs_attach(Request rq, IResponseContext resCtxt) throws Exception {
          super(rq, resCtxt);
          
          forzaPaginaUnica = true;
     }
     
     
     public IResponse exec() throws Exception {
          try {
               // tipo degli allegati
               String xpath, attachType = rq.readParameterValue("attachType", "");
               if (attachType.length() == 0) {
                    // default = tutti
                    xpath = "//";
               } else if (attachType.equalsIgnoreCase("files") || attachType.equalsIgnoreCase("immagini")) {
                    // files o immagini, anche le versioni annidate nella prima (non le miniature, in thumb)
                    xpath = "//" + attachType + "/descendant-or-self::*[name()!='thumb']/";
               } else {
                    throw new Exception("Il tipo degli allegati richiesti e' sconosciuto! [tipo: " + attachType + "]");
               }
               // solo gli elementi xw:file senza xw:file figli e non derivati da altri file
               xpath += "*[name()='xw:file'][count(./*[name()='xw:file'])=0][not(@der_from)]";
               
               // metodo custom (facoltativo) indicato in "customClassForAdditionalInfo" che permette
               // di aggiungere informazioni a livello di attachments di ogni documento che verra'
               // restituito.
               String customClassForAdditionalInfoStr = rq.readParameterValue("customClassForAdditionalInfo", "");
               log.debug("Get_docs_attach.exec(): customClassForAdditionalInfo: "+customClassForAdditionalInfoStr);
               Method additionalInfoMethod = null;
               if (customClassForAdditionalInfoStr.length() > 0) {
                    // formato: <classe>|<metodo>
                    int sepPos = customClassForAdditionalInfoStr.indexOf("|");
                    // The format is class|method; without "|" indexOf returns -1 and substring
                    // throws, which the outer catch turns into an error response.
                    String className = customClassForAdditionalInfoStr.substring(0,sepPos);
                    String methodName = customClassForAdditionalInfoStr.substring(sepPos+1);
                    log.debug("Get_docs_attach.exec(): loading class: "+className);
                    // initialize=false defers the class's static initialisation until the method
                    // is first invoked.
                    Class customClassForAdditionalInfo = Class.forName(className, false, Get_docs_attach.class.getClassLoader());
                    // argomenti: Element, XMLDocumento, Response
                    log.debug("Get_docs_attach.exec(): looking for method: "+methodName);
                    Class[] argsTypes = { Element.class, XMLDocumento.class, Response.class };
                    additionalInfoMethod = customClassForAdditionalInfo.getMethod(methodName, argsTypes);
                    // The method must be static because it is invoked with a null target for every
                    // document.
                    if (!Modifier.isStatic(additionalInfoMethod.getModifiers())) {
                         throw new Exception("Il metodo indicato in customClassForAdditionalInfo non e' statico! [" + customClassForAdditionalInfoStr + "]");
                    }
               }
               
               // lista di documenti scelti dall'utente
               String selectedDocsStr = rq.readParameterValue("keylist","");
               // query opzionale
               if (query != null && query.length()>0) {
                    log.debug("Get_docs_attach.exec(): executing query: "+query);
                    IResponse queryResp = super.exec();
                    if (queryResp instanceof Errormsg) {
                         log.error("Get_docs_attach.exec(): returning error response...");
                         // privilegio l'errore nella query all'errore nel caricare la sel. alla riga seguente
                         return queryResp;
                    } else {
                         // si usano tutti i documenti della selezione, non la lista scelta dall'utente
                         selectedDocsStr = "";
                    }
               }
               // carico la selezione di documenti
               QueryResult qr = getSearch(rq, rq.highwayDb, selId);
               // An empty selection returns this response with no attachments element at all.
               if (qr.elements > 0) {
                    // recupero la lista di tutti gli attachments di tutti i documenti della sel.
                    Element attachmentsEl = DocumentHelper.createElement("attachments");
                    responseDocument.getRootElement().add(attachmentsEl);
                    
                    long numDocsWithAttachments = 0; // numero di documenti che hanno allegati
                    
                    log.debug("Get_docs_attach.exec(): getting doc's attachments of selection \""+selId+"\" ["+qr.elements+" documents]...");
                    int i, options;
                    boolean isCollection, cicla;
                    
                    // lista documenti scelti dall'utente
                    log.debug("Get_docs_attach.exec(): selected documents: "+ selectedDocsStr);
                    Vector selectedDocs = null;
                    int numDocsToBeLoaded;
                    if (selectedDocsStr.length() > 0) {
                         // esiste una lista di documenti scelti dall'utente
                         selectedDocs = Text.split(selectedDocsStr, "}{");
                         // ordino i numeri dei docs ricevuti
                         selectedDocs = GenericUtils.orderNumericStringVector(selectedDocs);
                         // An empty list after sorting means the keylist could not be read, so
                         // every document of the selection is loaded instead.
                         if (selectedDocs.size() > 0) {
                              // numero di doc. da caricare
                              numDocsToBeLoaded = selectedDocs.size();
                         } else {
                              // se c'e' stato un errore nella lista dei docs. ("caratteri strani" ecc.) creo una lista di tutti i docs
                              numDocsToBeLoaded = qr.elements;
                              selectedDocs = null;
                         }
                    } else {
                         // carico tutti i docs.
                         numDocsToBeLoaded = qr.elements;
                    }
                    // Collections (selId prefix "3co") and selections with bit 0 of their options
                    // set are scanned from the last index down; the end test below repeats this
                    // condition.
                    isCollection = selId.startsWith("3co");
                    options = SearchTree.getOptions(accumulatedSearchTree, selId);
                    if (isCollection || (options & 1)!=0) {
                         log.debug("Get_docs_attach.exec(): scanning selection in reverse order");
                         if (selectedDocs == null) {
                              i = qr.elements-1; // ATTENZIONE: uso "i" invertito!
                         } else {
                              i = selectedDocs.size()-1; // ATTENZIONE: uso "i" invertito!
                         }
                    } else {
                         i = 0;
                    }
                    cicla = true;
                    
                    Selezione selezione = new Selezione(rq.connessione,qr);
                    Documento documento = new Documento(selezione);
                    
                    while (cicla) {
                         // N.B. la selectedDocs viene ordinata in modo crescente!
                         int docToBeLoaded;
                         if (selectedDocs == null) {
                              docToBeLoaded = i;
                         } else {
                              docToBeLoaded = ((Integer) selectedDocs.get(i)).intValue() - 1;
                         }
                         // i numeri della keylist partono da 1, i documenti da caricare da 0
                         log.debug("Get_docs_attach.exec(): loading document "+ docToBeLoaded +"...");
                         Doc extrawayDoc = documento.getDoc(docToBeLoaded);
                         XMLDocumento doc = new XMLDocumento(extrawayDoc.XML());
                         // aggiungo al documento le CC fascicolo
                         log.info("Get_docs_attach.exec(): adding fasc. CCs to loaded document...");
                         GenericUtils.inserisciCCFascicolo(rq.connessione, doc, false);
                         // devo vedere se l'utente puo' vedere il documento
                         boolean canSee;
                         
                         // controllo se l'utente ha i diritti per visualizzare il documento
                         repManager.initializeByRights(personalRightsEnc);
                         Rights rights = new Rights(repManager);
                         canSee = rights.userCanSeeDoc( doc, cod_sede, codUff, codPersona, showdocUOR, personalRights, personalRightsEnc, specificAppCode, specificDbCode,
                                                      mansioni, multiSocieta );
                         // Documents the user cannot see leave no trace in the output and do not
                         // count towards num_docs.
                         if (canSee) {
                              log.debug("Get_docs_attach.exec(): looking for document's attachments [xpath: "+xpath+"]");
                              List attachmentsList = doc.selectNodes(xpath);
                              log.debug("Get_docs_attach.exec(): found "+attachmentsList.size()+" attachments");
                              if (attachmentsList.size() > 0) {
                                   Element docEl = DocumentHelper.createElement("document");
                                   attachmentsEl.add(docEl);
                                   docEl.addAttribute("physdoc", String.valueOf(extrawayDoc.numDoc));
                                   docEl.addAttribute("nrecord", doc.getRootElement().attributeValue("nrecord","?"));
                                   // creo gli elementi attachment
                                   Element attachEl, newAttachEl; // attachEl = vecchio; newAttachEl = nuovo
                                   for (int k=0; k<attachmentsList.size(); k++) {
                                        attachEl = (Element) attachmentsList.get(k);
                                        newAttachEl = DocumentHelper.createElement("attachment");
                                        docEl.add(newAttachEl);
                                        // Only the encrypted file name and the title are copied;
                                        // other xw:file attributes are not emitted here.
                                        newAttachEl.addAttribute("name", GenericUtils.encryptFileId(attachEl.attributeValue("name","")));
                                        newAttachEl.addAttribute("title", attachEl.attributeValue("title",""));
                                   }
                                   // invoco un metodo custom per aggiungere informazioni a livello di attachment ...
                                   if (additionalInfoMethod != null) {
                                        log.debug("Get_docs_attach.exec(): invoking method: "+additionalInfoMethod.getName());
                                        // The custom method receives the document element already
                                        // filled with its attachments, so it can add to them.
                                        additionalInfoMethod.invoke(null, new Object[] { docEl, doc, this });
                                   }
                                   // alla fine incremento il numero totale di doc. con allegati
                                   numDocsWithAttachments++;
                              }
                         } else {
                              log.warn("Get_docs_attach.exec(): user can't see document " + docToBeLoaded + " --> skipping document!");
                              // documento non visibile --> salto al prossimo documento ...
                         }
                         
                         // fine ciclo
                         if (isCollection || (options & 1)!=0) {
                              i--;
                              if (i < 0) cicla = false;
                         } else {
                              i++;
                              if (i >= numDocsToBeLoaded) cicla = false;
                         }
                    }
                    // aggiungo un attributo per dire quanti documenti hanno allegati
                    attachmentsEl.addAttribute("num_docs", String.valueOf(numDocsWithAttachments));
                    log.debug("Get_docs_attach.exec(): XML\n"+attachmentsEl.asXML());
               } else {
                    log.debug("Get_docs_attach.exec(): selection is empty --> exiting... ");
               }
               return this;
          } catch (Throwable t) {
               log.error("Get_docs_attach.exec(): got exception:", t);
               return createErrorResp("", "Errore nel recupero degli allegati della selezione '"+selId+"'", t.getMessage(), null, null);
          }
     }
     
}
