/*
 * Builds the "query" page of a document archive. exec() turns the accumulated search tree and
 * request parameters into a query string, runs it and records the result as a new node of the
 * search tree. It also handles a few special modes: cutting tree branches, password change, admin
 * tools, properties and metadata listings. composeQueryStart, composeQueryElement and
 * composeQueryEnd are called in that order to fill highwayQuery and a readable queryExplanation,
 * and composedQueryIsValid gates the search. sendAttributes and sendContent later write the
 * response, and an xverb starting with "prop@" skips exec() and streams an XML resource instead.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.code.Rights;
import it.quarozo.apps.generic.queues.FailedEmailQueue;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.apps.generic.utils.db.MetadataXMLKeysParser;
import it.quarozo.broker.XMLCommand;
import it.quarozo.util.Text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Properties;
import java.util.Vector;

public class Query extends GenericQuery {

private String xmlSearchTree;
/**
 * True until the first element is appended, so that element gets no " and " or " e " before it; it
 * starts true only when extraQuery is empty.
 */
private boolean skipFirstIntroducer;
/**
 * Human-readable text of the query, stored as the label of the search-tree node created for the
 * result.
 */
private StringBuffer queryExplanation;

/**
 * Prefix of xverb that switches to raw resource output; the rest of xverb names the property, e.g.
 * "prop@menu" gives "menu".
 */
public String propXverbValue = "prop@";

public static final String DEFAULT_ORD_NAME = "ordinamento";
/**
 * Named view the client should use; filled from the request in exec() or from the
 * queryMainPage/queryAdmTools properties in sendAttributes.
 */
protected String personalView = "";


protected final void composeQueryStart(SearchTree st) {
	highwayQuery = new StringBuffer(extraQuery);
	queryExplanation = new StringBuffer(
		queryDescription(unparsedExtraQuery,st)
	);
	// A non-empty extraQuery already holds a condition, so the first element must be joined to it
	// with " and ".
	skipFirstIntroducer = highwayQuery.length() == 0;
}

protected final void composeQueryEnd() {
	composedQueryIsValid = highwayQuery.length() > 0;
}

/**
 * Adds one "(name = key)" condition, joined with " and ". With an empty extraQuery, ("a","1") then
 * ("b","2") gives "(a = 1) and (b = 2)", and the explanation gets "1 e 2".
 */
protected final void composeQueryElement(String name,String key) {
	if(!(skipFirstIntroducer)) {
		highwayQuery.append(" and ");
		queryExplanation.append(" e ");
	} else skipFirstIntroducer = false;
	highwayQuery.append("(");
	highwayQuery.append(name);
	highwayQuery.append(" = ");
	highwayQuery.append(key);
	highwayQuery.append(")");
	queryExplanation.append(key);
}

public void sendContent(Writer w) throws Exception {
	super.sendContent(w);
	if( xverb.startsWith(propXverbValue) ) {
		String prop = xverb.substring( propXverbValue.length() );
		// The property can point to another resource; without it the default is "/<name>.xml".
		String resource = readProperty(prop,"/"+prop+".xml");
		InputStream is = this.getClass().getClassLoader().getResourceAsStream(resource);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// Reads until read returns 0 or -1, so the whole resource ends up in os.
		for(int count;((count=is.read(b))>0);) os.write(b,0,count);
		b = os.toByteArray();
		String encoding = XMLCommand.getEncoding(b);
		String result;
		// When an encoding is detected, decoding starts at the offset returned by getRoot;
		// otherwise the whole byte array is read as ISO-8859-1.
		if(encoding != null) {
			int pos = XMLCommand.getRoot(b);
			result = new String(b,pos,b.length-pos,encoding);
		} else result = os.toString("ISO-8859-1");
		w.write(result);
		return;
	}
}

  public void sendAttributes(Writer w) throws IOException {

   // With no xverb, table or view, queryMainPage supplies both as "table|view", split at the first
   // pipe. For example "docs|list" gives dbTable "docs" and personalView "list", while a value
   // with no pipe sets only the view.
   if( (xverb.equals("")&& dbTable.equals("") && personalView.equals("")) ){
   
     log.info("Query.exec(): looking for property \"queryMainPage\"...");
     String queryMainPage = readProperty("queryMainPage","");
     if(queryMainPage.length() > 0){
     	int pipePos = queryMainPage.indexOf("|");
       if(pipePos != -1) {
        dbTable = queryMainPage.substring(0, pipePos);
        personalView = queryMainPage.substring(pipePos + 1);
       }
       else personalView = queryMainPage;
     }
     log.info("Query.exec(): using dbTable="+dbTable+" and personalView="+personalView);
   }
   
   // Runs after the block above, so a queryMainPage that names "@adm_tools" without a view is then
   // completed from queryAdmTools in the same "table|view" form.
   if( dbTable.equals("@adm_tools") && personalView.equals("") ){
   
     log.info("Query.exec(): looking for property \"queryAdmTools\"...");
     String queryAdmTools = readProperty("queryAdmTools","");
     if(queryAdmTools.length() > 0){
       
     	int pipePos = queryAdmTools.indexOf("|");
       if(pipePos != -1) {
        dbTable = queryAdmTools.substring(0, pipePos);
        personalView = queryAdmTools.substring(pipePos + 1);
       }
       else personalView = queryAdmTools;
     }
     log.info("Query.exec(): using dbTable="+dbTable+" and personalView="+personalView);
   }
   
   if(dbTable.equals("@stampe") || dbTable.equals("@stampe_rep")) {
       String keyList = rq.readParameterValue("keylist","");
        sendAttribute(w, "keylist", keyList);
       if(keyList.length() > 0) {
           // keylist holds keys joined by "}{". Blank pieces are removed walking backwards, so
           // removals never shift indices still to be visited.
           Vector selectedDocs = Text.split(keyList, "}{");
           for(int j = selectedDocs.size()-1; j >= 0; j--) if(((String)selectedDocs.get(j)).trim().length() == 0) selectedDocs.remove(j);
           // foundCount is replaced by the number of selected keys only when at least one
           // non-blank key exists, and this happens before super.sendAttributes is called.
           if(selectedDocs.size()>0) foundCount = selectedDocs.size();
       }
   }
   
   super.sendAttributes(w);
   
   if( personalView.length() > 0 )
      sendAttribute( w, "personalViewToUse", personalView );
  }


public Query(Request request,IResponseContext ctx) throws Exception {
	super(request,ctx);
	// Calls the inherited exec explicitly, not the override below.
	super.exec();
}

public void exec(String xverb, String dbTable) throws Exception {
   this.verb = "query";
   this.xverb = xverb;
   this.dbTable = dbTable;
   exec();
}


/**
 * A "prop@" request needs no search; sendContent streams the resource instead.
 */
public IResponse exec() throws Exception {
   if( xverb.startsWith(propXverbValue) )
      return(this);

   String cuttingBranch = rq.readParameterValue("cuttingBranch","false");
   personalView = rq.readParameterValue("personalView");

   // "one" removes the selected branch from the stored hierarchy and "all" discards the whole
   // hierarchy. Both clear selId, so the next result is added at the root.
   if( cuttingBranch.equals("one") && selId.length() > 0 ){
      sHierarchy = getSearchHierarchy(rq);
      if( sHierarchy != null ){
         sHierarchy.cutting(selId);
         setSearchHierarchy(rq,sHierarchy);
      }
      selId = "";
      
   } else if( cuttingBranch.equals("all") && selId.length() > 0 ){
      setSearchHierarchy(rq,null);
      sHierarchy = getSearchHierarchy(rq);
      selId = "";
   }
   
   if(xverb.equals("changePwd")) {
       String login = rq.readParameterValue("pwdLogin");
       if(login.length()>0) pwdLogin = login;
       else pwdLogin = rq.loginUser;

       // The life and lock times default to 180, and a non-numeric property makes parseInt throw.
       personalRights.checkPasswordValidityLockDocAndSetLastLogin(
			pwdLogin,
			Integer.parseInt(readProperty("passwordLifeTime","180")),
			Integer.parseInt(readProperty("passwordLockTime","180")),
			false,
			specificAppName
		);

       pwdLock = personalRights.loginUserLock;
       // Only a lock obtained on the user's record switches the page to the "@pwd" form; otherwise
       // the change is refused.
       if((pwdLock!=null)&&(pwdLock.length()>0)) {
           pwdPhysdoc = personalRights.physDoc;
           dbTable = "@pwd";
       }
       else throw new Exception("Impossibile cambiare la password.\nLa scheda dell'utente è prenotata in modifica da altra persona. Riprovare in un secondo momento o contattare l'amministratore.");
   }

   if(dbTable.equals("@adm_tools") && (xverb.length()==0 || xverb.startsWith("setPropertyValue:") )) {
       Rights rights = new Rights();
       // Right RIS32 for this app and archive: when it is defined and false, an error page is
       // returned instead of the tools.
       if(rights.testRight(personalRightsEnc, specificAppCode+"-"+specificDbCode+"-"+"RIS32")) {
           if(!personalRights.getBooleanValue(personalRightsEnc, specificAppCode+"-"+specificDbCode+"-"+"RIS32")) {
               try{
                   Errormsg errResponse = (Errormsg) (rq.buildResponse("errormsg"));
                   errResponse.exec("Impossibile eseguire l'operazione richiesta","Non si dispone dei diritti necessari", "showdoc", "history");
                   return errResponse;
               }
               catch(Throwable e) {}
           }
           else {
           if(xverb.startsWith("setPropertyValue:")) {

               // xverb has the form "setPropertyValue:<name>:<value>".
               Vector v = Text.split(xverb,":");
               String propName = (String)(v.get(1));
               String propVal = (String)(v.get(2));
               writeProperty(propName, propVal, true);
               
               FailedEmailQueue feQueue = FailedEmailQueue.getInstance();
               if( feQueue!=null )
                  feQueue.setSendingEmailEnabled( readProperty("invioEmailNotifica","si").equalsIgnoreCase("si") );
           }
           String funzDisponibili = getParameterFromCustomTupleValue( "listOfPropertiesAdmTools" );
           // Entries are "name:default:expected" joined by "|". The status is "true" when the
           // property, or its default, equals expected ignoring case. For example
           // "invioEmailNotifica:si:si" with the property set to "no" gives "false".
           Vector v = Text.split(funzDisponibili,"|");
           for(int i=0;i<v.size();i++) {
               String funzDisponibile = (String)(v.get(i));

               Vector vDisp = Text.split(funzDisponibile,":");
               String propName = (String)(vDisp.get(0));
               String propDefaultVal = (String)(vDisp.get(1));
               String funzDispVal = (String)(vDisp.get(2));
               String status = String.valueOf( (  readProperty(propName,propDefaultVal).equalsIgnoreCase(funzDispVal) ) );
               responseDocument.addFunctionality(propName, status);
           }
           }
       }
   }

	// childLast set: new node goes after its siblings (2), otherwise before them (1)
	int treeAppendMode = (rq.readParameterValue("childLast",0) != 0)
		? 2 : 1;

	// Taken before the search, because selId is overwritten with the new result id below.
	boolean isRootSelection = selId.length() == 0;
	SearchTree tree = new SearchTree(accumulatedSearchTree);

      xmlSearchTree = tree.outputXML();
	   parseXQuery(tree);
	   compose(rq,tree);
	addExtrawayOrdOptions(responseDocument,DEFAULT_ORD_NAME);

   if (dbTable.equals("@personalView"))
	  responseDocument.addDocument(getListOfPersonalViewWithRepInfo(false));


   int options=0;
	if(qr == null && composedQueryIsValid && highwayQuery.length() > 0) {
       // The extension is prefixed with a separating space.
       if(extrawayQExt.length() > 0 ) highwayQuery.insert(0, extrawayQExt + " ");

	   qr = Search(rq,highwayQuery.toString(),null,extrawayQOrd,extrawayQOpt,extrawayQAdj);
   }
	else log.error("invalid query=\""+highwayQuery+"\"");

	if(qr != null) {
		foundCount = qr.elements;
		log.info( "elements = " + foundCount );
		if(isRootSelection) tree.add(
			0,qr.id,foundCount,(extrawayQOpt&1)
			,queryExplanation.toString(),treeAppendMode
		);
		else tree.addByUid(
			selId,qr.id,foundCount,(extrawayQOpt&1)
			,queryExplanation.toString(),treeAppendMode
		);
		xmlSearchTree = tree.outputXML();
      // The serialized tree carries the search history on to the next request.
      accumulatedSearchTree = tree.toString();

		position = 0;
		// selId moves to the new result only when it has hits, and is echoed in the Hw-Selid
		// header.
		if(foundCount > 0) {
			selId = qr.id;
			setHeader("Hw-Selid",selId);
		}
	}
	
	if(selId!=null && selId.length()>0) responseDocument.addFunctionality("showRefine", "true");
	responseDocument.addDocument(new XMLDocumento(tree.outputXML()));
	hideXPathRight(specificAppName,rq.connessione.getDb(),null,responseDocument,personalRightsEnc);

  String loadPropertiesList = getParameterFromCustomTupleValue("loadPropertiesList");
   
  // The tuple is read a second time for the comparison; only the exact string "true" adds the
  // properties list.
  if( loadPropertiesList!=null && getParameterFromCustomTupleValue("loadPropertiesList").equals("true") ){
   
    Properties prop=getProperties(rq.packageName,rq.appName);
    String propContainer=rq.packageName+"."+rq.appName;
    GenericUtils.insertPropertiesListDoc(propContainer, prop, responseDocument);
  }

  if(readProperty("extractMetadataXmlKeysInfo", "no").equalsIgnoreCase("si")) {
      log.info("Query.exec(): looking for metadata xml keys of archive \""+rq.connessione.getDb()+"\"...");
       // Failures are logged and not thrown, so the page is still returned without the metadata
       // keys.
       try{
          MetadataXMLKeysParser metaXmlKeyParser = new MetadataXMLKeysParser(rq.connessione);
          XMLDocumento parsedMetaXmlKeys = metaXmlKeyParser.getParsedMetadataXmlKeysInfo4QueryPages();
          if(parsedMetaXmlKeys!=null) {
              responseDocument.addDocument(parsedMetaXmlKeys);
          }
       } catch(Exception ex) {log.error("Query.exec(): got exception:",ex);}
  }
			
  return this;
  }

}
