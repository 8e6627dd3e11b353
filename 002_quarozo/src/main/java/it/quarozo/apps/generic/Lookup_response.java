/*
 * Builds the answer to a lookup request. It reads lookup settings from request parameters,
 * switches to the database named by lookup_db, and runs a new search or reopens a stored
 * selection. It can then rearrange, remove or sort the hits, and adds one "titolo" element per hit
 * on the current page, each with "campo" children for extra fields. When lookup_db starts with
 * "generic-lookup-call;", it instead loads a GenericLookup class named in a property, hands it the
 * whole state as Properties and copies the state back. sendAttributes writes that state out
 * afterwards.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.db.QueryResult;
import it.quarozo.db.Title;
import it.quarozo.util.Text;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.xml.transform.TransformerConfigurationException;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Lookup_response extends Response
{
  
  /**
   * Parameter names; they are reused as attribute names in sendAttributes and as keys of the
   * Properties handed to a GenericLookup.
   */
  private final String keyListTupleName="keylist";
  /**
   * Prefix that xverb must start with for the hits listed in keyList to be removed.
   */
  private final String removeXVerb="remove";

  private final String titoloTupleName = "lookup_titolo";
  private final String campiTupleName = "lookup_campi";
  private final String xqTupleName = "lookup_xq";
  private final String newrecordTupleName = "lookup_new";
  private final String dbTupleName = "lookup_db";
  private final String fieldValTupleName = "lookup_fieldVal";
  private final String aliasTupleName = "lookup_alias";
  private final String selectedCampiTupleName = "selected_campi";
 
  private String keyList;
  /**
   * When non-empty, the text after "rightCode=" is the right code checked to enable the
   * "ins_record" functionality.
   */
  private String newRecord;
  protected String newDb;
  private String alias;
  /**
   * Halves of alias_complete split at its first "|"; both equal alias_complete when there is no
   * "|".
   */
  private String alias1;
  private String campi;
  private String selCampi;
  private String titolo;
  private String alias_complete;
  private String xq;
  private String fieldVal;
  
  protected boolean disableAutoClose=false;

  /**
   * Each holds a start timestamp while its phase runs and is then turned into elapsed milliseconds
   * by subtraction.
   */
  private long lookupSearchDuration=0,lookupGetTitlesDuration=0,lookupXmlCreationDuration=0;
  /**
   * Result of the last exec, returned by getLookupQueryResult.
   */
  private QueryResult qr;
  
  /**
   * When true, exec still searches and updates the counts but adds no titolo elements.
   */
  private boolean disableXMLCreation=false;

  /**
   * Appends the lookup state after the base attributes, so the next request can send it back as
   * parameters.
   */
  @Override
  public void sendAttributes(Writer w) throws IOException 
  {
    super.sendAttributes(w);
    sendAttribute(w,"sele",this.accumulatedSearchTree);
    sendAttribute(w,"pos",Integer.toString(this.position));
    sendAttribute(w,"count",Integer.toString(this.foundCount));
    sendAttribute(w,keyListTupleName,this.keyList);
    sendAttribute(w,titoloTupleName,this.titolo);
    sendAttribute(w,campiTupleName,this.campi);
    sendAttribute(w,fieldValTupleName,this.fieldVal);
    sendAttribute(w,selectedCampiTupleName,this.selCampi);
    sendAttribute(w,dbTupleName,this.newDb);
    sendAttribute(w,newrecordTupleName,this.newRecord);
    sendAttribute(w,aliasTupleName,this.alias_complete);
    sendAttribute(w,xqTupleName,this.xq);
    sendAttribute(w,"disableAutoClose",this.disableAutoClose?"true":"false");
  }

  /**
   * Gets the title of hit index, whose document may live in another database. The broker may write
   * a database name into db; if it does, the connection and rq.highwayDb switch to it before the
   * title is read. The caller reuses one buffer per page and reads it back as the element's db
   * attribute.
   */
  private String getTitle(Request request, QueryResult qr, int index, StringBuffer db) throws java.sql.SQLException
  {
    int docNumber=request.connessione.getBroker().getNumDoc(request.connessione.getConnection(),request.highwayDb,qr,index,db);
    if (db.length()>0)
      request.connessione.connect(request.highwayDb=db.toString());
    return request.connessione.getBroker().getTitle(request.connessione.getConnection(),request.highwayDb,docNumber).getTitle();
  }

  /**
   * The base processing runs first; the parameters read here are the ones exec uses unless the
   * seven-argument exec overrides them.
   */
  public Lookup_response(Request request, IResponseContext ctx) throws Exception 
  {
    super(request,ctx);
    super.exec();
    this.newDb=request.readParameterValue(this.dbTupleName);
    this.titolo=rq.readParameterValue(this.titoloTupleName);
    this.fieldVal=rq.readParameterValue(this.fieldValTupleName);
    this.alias_complete=rq.readParameterValue(this.aliasTupleName);
    this.xq=rq.readParameterValue(this.xqTupleName);
    this.campi=rq.readParameterValue(this.campiTupleName);
  }
  
  /**
   * Turns "a=X ; b=Y" into "\"a#\" X \"|\" \"b#\" Y ", dropping the last 4 characters (the
   * trailing "|" token). Titles built with it therefore carry "a#value|b#value", which exec splits
   * back into campo elements.
   */
  private String getXData(String input)
  {
    // Empty input returns here, before the final 4-character cut is applied to a string too short
    // for it.
    if (input.length()==0) return "";
    
    String output = "",inputHtml,campoXml,tmpS;
    int index;
    
    Vector v=Text.split(input," ; ");
    for(int i=0;i<v.size();i++)
    {
      tmpS=(String)v.get(i);
      index=tmpS.indexOf("=");
      inputHtml=tmpS.substring(0,index);
      campoXml=tmpS.substring(index+1);
      output+="\""+inputHtml+"#\" "+campoXml+" \"|\" ";
    }
    output=output.substring(0,output.length()-4);

    
    return output;
  }
  
  /**
   * Takes the lookup settings from the arguments instead of the request, sets the verb and runs
   * the normal exec; newDb still comes from the constructor.
   */
  public IResponse exec(String titolo,String alias_complete,String xq,String fieldVal,String campi,String qord,String selId) throws IOException,javax.xml.transform.TransformerConfigurationException,java.sql.SQLException,InterruptedException,org.dom4j.DocumentException
  {
    this.titolo=titolo;
    this.alias_complete=alias_complete;
    this.xq=xq;
    this.fieldVal=fieldVal;
    this.campi=campi;
    this.extrawayQOrd=qord;
    this.selId=selId;
    verb="lookup_response";
    return exec();
  }
  
  public IResponse execLight() throws IOException,javax.xml.transform.TransformerConfigurationException,java.sql.SQLException,InterruptedException,org.dom4j.DocumentException
  {
    return exec();
  }

  /**
   * Archive active before exec switched databases; it is restored once the lookup finishes.
   */
  String oldDb;
  
  /**
   * Optional hook. When set, each raw title goes through processTitle and each built element
   * through processLookupTitleXML.
   */
  private TitlesProcessor titlesProcessor;
  
  /**
   * When true, getTitles receives an empty option string instead of the title template plus xdata
   * fields.
   */
  private boolean cachedTitles4Lookup=false;
  
  @Override
  public IResponse exec() throws IOException,javax.xml.transform.TransformerConfigurationException,java.sql.SQLException,InterruptedException,org.dom4j.DocumentException
  {
    // An empty lookup_db means the current database.
    if (newDb.length()==0) newDb=rq.highwayDb;
    // This prefix selects the generic lookup branch further down; any other value names a database
    // to search.
    if (!newDb.startsWith("generic-lookup-call;"))
    {
      // Saved so that both this field and rq.highwayDb can be reset once the lookup finishes.
      oldDb=extrawayArchive;
      rq.connessione.connect(newDb);
      rq.highwayDb=newDb;
      extrawayArchive=newDb;
      try
      {
        newRecord=rq.readParameterValue(this.newrecordTupleName);
        if (newRecord.length()>0)
        {
          // "rightCode=" is 10 characters, so "x;rightCode=12" yields code "12".
          String code=newRecord.substring(newRecord.indexOf("rightCode=")+10);
          if (this.personalRights.getBooleanValue(this.personalRightsEnc, code))
            this.responseDocument.addFunctionality("ins_record","true");
        }
        
        this.keyList=rq.readParameterValue(this.keyListTupleName);
        this.selCampi=rq.readParameterValue(this.selectedCampiTupleName);
        
        int index;
        // With no selection id a new search is run and the position resets to 0; otherwise the
        // stored selection is reopened, keeping the current position and count.
        if (this.selId.length()==0)
        {
          // For example, "A|B" gives alias "A" and alias1 "B".
          if ((index=this.alias_complete.indexOf("|"))!=-1)
          {
            this.alias=this.alias_complete.substring(0,index);
            this.alias1=this.alias_complete.substring(index+1);
          }
          else
            this.alias=this.alias1=this.alias_complete;
          this.lookupSearchDuration=System.currentTimeMillis();
          Lookup lookup=new Lookup(rq.connessione,this.extrawayQOrd,this.extrawayQOpt,this.extrawayQAdj);
          this.qr=lookup.simpleLookup(alias,fieldVal,xq,alias1);
          this.lookupSearchDuration=System.currentTimeMillis()-this.lookupSearchDuration;
          this.selId=qr.id;
          this.foundCount=qr.elements;
          this.position=0;
        }
        else qr=getSearch(rq,rq.highwayDb,selId);
  
        if (!this.disableXMLCreation)
        {
          // Titles are built only when there is a selection id and at least one hit.
          if (this.selId.length()>0 && this.foundCount>0)
          {
            
            log.debug("pos="+position+" count="+foundCount+" chunk="+pageCount);

            if (qr!=null)
            {
              StringBuffer db;
              int i,end,options;
              // Bit 1 of the options: when it is clear, hits are addressed from the end (see the
              // removal loop and the getTitles call).
              options=SearchTree.getOptions(accumulatedSearchTree,selId);
              String pairList;
              if (keyList.length()>0)
              {
                // a leading "@...@" section holds the pairs used to rearrange the result
                if (keyList.startsWith("@"))
                {
                  // For "@p@3,5" the pairs "p" rearrange the result and keyList becomes "3,5".
                  // With no closing "@", stop stays 0, so only the leading "@" is dropped.
                  int stop=keyList.indexOf('@',1);
                  if (stop<0)
                  {
                    log.debug("badly formed arrange string");
                    stop=0;
                  }
                  else
                  {
                    pairList=keyList.substring(1,stop);
                    if (pairList.length()>0)
                    {
                      rq.connessione.getBroker().arrangeQueryResult(rq.connessione.getConnection(),rq.highwayDb,qr,pairList);
                    }
                  }
                  keyList=keyList.substring(stop+1);
                }
                if (keyList.length()>0 && xverb.startsWith(removeXVerb))
                {
                  int[] idList=Text.split2intArray(keyList,",");
                  // Keys are sorted ascending so that the removal loops below can compensate for
                  // shifting indexes.
                  java.util.Arrays.sort(idList);
                  // For a reversed selection, key k maps to index elements-k. Adding the loop
                  // index compensates for earlier removals, assuming each removal lowers
                  // qr.elements by one. With 10 hits and keys 2,5, the indexes removed are 8, then
                  // 9+1-5=5.
                  if ((selId.compareTo(cIdTupleValue)!=0) && ((options & 1)==0))
                  {
                    for(index=0;index<idList.length;index++)
                      rq.connessione.getBroker().removeDocFromQueryResult(rq.connessione.getConnection(),rq.highwayDb,qr,qr.elements+index-idList[index]);
                  }
                  else for(index=idList.length-1;index>=0;index--)
                  {
                    rq.connessione.getBroker().removeDocFromQueryResult(rq.connessione.getConnection(),rq.highwayDb,qr,idList[index]-1);
                  }
                  // A position past the end snaps to the start of the last page: 25 hits with 10
                  // per page gives (24/10)*10=20. With 0 hits, the integer division gives 0.
                  if (this.position>=qr.elements) this.position=(((qr.elements-1)/pageCount)*pageCount);
                  foundCount=qr.elements;
                  keyList="";
                  // When the selection is the collection itself, the reduced list is saved back.
                  if (selId.compareTo(cIdTupleValue)==0)
                  {
                    rq.connessione.getBroker().collectionSave(rq.connessione.getConnection(),rq.highwayDb,cIdTupleValue,cNameTupleValue);
                  }
                }
              }
              if (xverb.compareTo("sort")==0)
              {
                // An order of "*" is passed as an empty order string with flag 1.
                qr=rq.connessione.getBroker().sortQueryResult(rq.connessione.getConnection(),rq.highwayDb,qr,extrawayQOrd.equals("*")?"":extrawayQOrd,extrawayQOrd.equals("*")?(byte)1:(byte)0);
                // Sorting produces a new selection id; if the sorted selection was the collection,
                // the collection id follows it.
                if (selId.equals(cIdTupleValue)) cIdTupleValue=qr.id;
                selId=qr.id;
              }
              int start=this.position,count=qr.elements;
              // Page window: with position 20, 10 per page and 25 hits, end is 25.
              end=Math.min(position+pageCount,count);
              // Hits of the collection are fetched one at a time through getTitle, because each
              // may come from a different database.
              if (selId.equals(cIdTupleValue))
              {
                db=new StringBuffer("");
                
                for(i=start;i<end;i++)
                {
                  Element el;
                  el=DocumentHelper.createElement("titolo");
                  el.addAttribute("indice",Integer.toString(i+1));
                  el.addAttribute("testo",getTitle(rq,qr,i,db));
                  el.addAttribute("db",db.toString());
                  responseDocument.getRootElement().add(el);
                }
              }
              else
              {
                boolean reverse;
                String riprOpz;
                
                if (cachedTitles4Lookup)
                  riprOpz="";
                else
                {
                  // The template is the title followed by the "!xdata|" marker and the xdata
                  // fields, so each returned title splits at that marker.
                  riprOpz=this.titolo+" \"!xdata|\" "+this.getXData(this.campi);
                }
                
                this.lookupGetTitlesDuration=System.currentTimeMillis();
                // When reversed, the broker starts at count-1-start with a negative count. With 25
                // hits, start 0 and end 10, it starts at 24 and counts -10.
                Vector result=rq.connessione.getBroker().getTitles(rq.connessione.getConnection(),rq.highwayDb,qr,
                    (reverse=((options & 1)==0))?count-1-start:start,
                    (reverse?-1:1)*(end-start),
                    riprOpz);
                this.lookupGetTitlesDuration=System.currentTimeMillis()-this.lookupGetTitlesDuration;
                this.lookupXmlCreationDuration=System.currentTimeMillis();
                  
                String title;
                Vector v;
                // Loops over the titles actually returned, which may be fewer than end-start.
                for(i=start;i<start+result.size();i++)
                {
                  title=((it.quarozo.db.Title)result.get(i-start)).getTitle();
                  v=null;
                  
                  String visPart;
                  // Deleted documents get fixed text and no campo children.
                  if (title.indexOf("DOCUMENTO CANCELLATO")!=-1)
                  {
                    visPart="*** Documento cancellato ***";
                    String dataPart="";
                  }
                  else
                  {
                    if (this.titlesProcessor!=null)
                    {
                      Hashtable<String,Object> fillData=new Hashtable<String,Object>();
                      fillData.put("lookup_fields",this.campi);
                      title=titlesProcessor.processTitle(title,fillData);
                    }
                    // The text before the marker is shown. The text after it, such as "a# X|b# Y",
                    // is split on "|" into name#value pieces.
                    visPart=title.substring(0,title.indexOf("!xdata|"));
                    String dataPart=title.substring(title.indexOf("!xdata|")+7);
                    if (dataPart.length()>0) v=Text.split(dataPart,"|");
                    
                  }


                  // The visible text passes through these Titoli cleanups in this order before it
                  // becomes the testo attribute.
                  visPart=Titoli.cleanRoleTitleFromSocietyCodes(visPart,true);
                  
                  
                  visPart=Titoli.cleanStruEstTitleFromEmptySAPCodes(visPart);
                  visPart=Titoli.checkPIVACodeInStruEstTitle(visPart);
                  visPart=Titoli.checkCodFiscInTitle(visPart);
                  visPart=Titoli.checkFaxInStruEstTitle(visPart);
                  
                  
                  
                  Element el1,el=DocumentHelper.createElement("titolo");
                  // indice is the 1-based absolute position of the hit, not its position within
                  // the page.
                  el.addAttribute("indice",Integer.toString(i+1));
                  el.addAttribute("testo",visPart);
                  el.addAttribute("db",rq.highwayDb);
                  responseDocument.getRootElement().add(el);
                  
                  String s,inputHtmlPart,fieldXmlPart;
                  int j;
                  for(j=0;v!=null && j<v.size();j++)
                  {
                    s=(String)v.get(j);
                    // Each piece splits at its first "#": the name becomes the nome attribute and
                    // the rest, trimmed, becomes the text.
                    inputHtmlPart=s.substring(0,s.indexOf("#")).trim();
                    fieldXmlPart=s.substring(s.indexOf("#")+1).trim();
                    el1=DocumentHelper.createElement("campo");
                    el1.addAttribute("nome",inputHtmlPart);
                    el1.setText(fieldXmlPart);
                    el.add(el1);
                  }
                  
                  if (this.titlesProcessor!=null)
                  {
                    this.titlesProcessor.processLookupTitleXML(el,this.responseDocument.getRootElement());
                  }

                }
                this.lookupXmlCreationDuration=System.currentTimeMillis()-this.lookupXmlCreationDuration; 
              }
              // Refreshed because removals or sorting may have changed the number of hits.
              foundCount=qr.elements;
            }
            else log.debug("Lookup_response.exec(): null result from selection "+selId);
          }
          else log.debug("Lookup_response.exec(): empty selId");
        }
        else log.debug("Lookup_response.exec(): xml creation disabled");

        // Both the archive fields and the connection return to the database used before the
        // lookup.
        extrawayArchive=rq.highwayDb=oldDb;
        rq.connessione.restoreConnect();
      }
      catch(java.io.IOException e)
      {
        // The connection is restored before the exception is rethrown.
        rq.connessione.restoreConnect();
        throw e;
      }
      catch(java.sql.SQLException e)
      {
        rq.connessione.restoreConnect();
        throw e;
      }
    }
    else
    {
      log.debug("performing a generic lookup call...");
      
      this.keyList=rq.readParameterValue(this.keyListTupleName);
      
      this.titolo = rq.readParameterValue(this.titoloTupleName);
      this.campi = rq.readParameterValue(this.campiTupleName);
      this.fieldVal = rq.readParameterValue(this.fieldValTupleName);
      this.selCampi = rq.readParameterValue(this.selectedCampiTupleName);
      this.newRecord = rq.readParameterValue(this.newrecordTupleName);
      this.alias_complete = rq.readParameterValue(this.aliasTupleName);
      this.xq = rq.readParameterValue(this.xqTupleName);
      
      // Everything after the first ";" is a property name: "generic-lookup-call;x" reads property
      // "x".
      String propertyName4LookupInfo=this.newDb.substring(this.newDb.indexOf(";")+1);
      if (propertyName4LookupInfo.length()>0)
      {
        String infoForLookup=this.readProperty(propertyName4LookupInfo,"");
        if (infoForLookup.length()>0)
        {
          // The property value has the form "className;callInfo"; without a ";", the whole value
          // is the class name and callInfo is empty.
          int sepPos=infoForLookup.indexOf(";");
          if (sepPos==-1) sepPos=infoForLookup.length();
          String className=infoForLookup.substring(0,sepPos);
          try
          {
            log.debug("loading class \""+className+"\"");
            // The class needs a public no-argument constructor, since the null parameter types
            // select it, and it must implement GenericLookup.
            Class genLookupClass=Class.forName(className);
            Class[] parTypes=null;
            Constructor theConstructor=genLookupClass.getConstructor(parTypes);
            Object[] pars=null;
            GenericLookup genLookup=(GenericLookup)theConstructor.newInstance(pars);
            
            // Besides string settings, the live request, the rights object and this response go in
            // through put, so the class can work on them directly.
            Properties tuples=new Properties();
            tuples.setProperty(dbTupleName,this.newDb);
            tuples.setProperty(keyListTupleName,this.keyList);
            tuples.setProperty(this.titoloTupleName,this.titolo);
            tuples.setProperty(this.campiTupleName,this.campi);
            tuples.setProperty(this.fieldValTupleName,this.fieldVal);
            tuples.setProperty(this.selectedCampiTupleName,this.selCampi);
            tuples.setProperty(this.newrecordTupleName,this.newRecord);
            tuples.setProperty(this.aliasTupleName,this.alias_complete);
            tuples.setProperty(this.xqTupleName,this.xq);
            tuples.setProperty("xverb",this.xverb);
            tuples.setProperty("pos",Integer.toString(this.position));
            tuples.setProperty("count",Integer.toString(this.foundCount));
            tuples.setProperty("pageCount",Integer.toString(this.pageCount));
            tuples.setProperty("selId",this.selId);
            tuples.put("rq", this.rq);
            tuples.setProperty("personalRightsEnc",this.personalRightsEnc);
            tuples.put("personalRights", this.personalRights);
            tuples.setProperty("extrawayQOrd",this.extrawayQOrd);
            tuples.setProperty("extrawayQOpt",Integer.toString(this.extrawayQOpt));
            tuples.setProperty("extrawayQAdj",Integer.toString(this.extrawayQAdj));
            tuples.setProperty("accumulatedSearchTree",this.accumulatedSearchTree);
            tuples.setProperty("removeXVerb",this.removeXVerb);
            tuples.setProperty("cIdTupleValue",this.cIdTupleValue);
            tuples.setProperty("cNameTupleValue",this.cNameTupleValue);
            tuples.setProperty("cod_sede", this.cod_sede);

            tuples.put("resp", this);

            genLookup.setLookupProperties(tuples);
            
            
            String callInfo;
            if (sepPos<infoForLookup.length()) callInfo=infoForLookup.substring(sepPos+1);
            else callInfo="";
            log.debug("performing lookup call...");
            // The document returned by the call is added to this response.
            this.responseDocument.addDocument(genLookup.execLookupCall(callInfo));

            
            tuples = genLookup.getLookupProperties();
            
            // State changed by the class is copied back; missing keys fall back to "" or "0".
            this.newDb = tuples.getProperty(dbTupleName,"");
            this.keyList= tuples.getProperty(keyListTupleName,"");
            this.titolo = tuples.getProperty(this.titoloTupleName,"");
            this.campi = tuples.getProperty(this.campiTupleName,"");
            this.fieldVal = tuples.getProperty(this.fieldValTupleName,"");
            this.selCampi = tuples.getProperty(this.selectedCampiTupleName,"");
            this.newRecord = tuples.getProperty(this.newrecordTupleName,"");
            this.alias_complete = tuples.getProperty(this.aliasTupleName,"");
            this.xq = tuples.getProperty(this.xqTupleName,"");
            this.xverb = tuples.getProperty("xverb","");
            // A non-numeric value here throws and is caught below; the fields copied before it
            // keep their new values.
            this.position = new Integer(tuples.getProperty("pos","0")).intValue();
            this.foundCount = new Integer(tuples.getProperty("count","0")).intValue();
            this.pageCount = new Integer(tuples.getProperty("pageCount","0")).intValue();
          }
          catch(Exception ex)
          {
            log.error("Lookup_response.exec(): got exception:",ex);
          }
        }
        else log.debug("property \""+propertyName4LookupInfo+"\" not found or empty");
      }
      else
        log.debug("name of property containing lookup info not found [lookup_db="+newDb+"]");
    }
    return this;
  }
  
  public String getFieldVal()
  {
    return this.fieldVal;
  }

  public void setFieldVal(String value)
  {
    this.fieldVal=value;
  }
  
  public void setNewDb(String _newDb)
  {
    this.newDb=_newDb;
  }
  
  public void setAliasComplete(String newAlias)
  {
    this.alias_complete=newAlias;
  }
  
  public void setTitlesProcessor(TitlesProcessor _titlesProcessor)
  {
    this.titlesProcessor=_titlesProcessor;
  }
  
  public void useCachedTitles4Lookup(boolean value)
  {
    this.cachedTitles4Lookup=value;
  }
  
  public long getLookupSearchDuration()
  {
    return this.lookupSearchDuration;
  }
  
  public long getLookupGetTitlesDuration()
  {
    return this.lookupGetTitlesDuration;
  }
  
  public long getLookupXmlCreationDuration()
  {
    return this.lookupXmlCreationDuration;
  }
  
  public QueryResult getLookupQueryResult()
  {
    return this.qr;
  }
  
  /**
   * Recomputed from the current search tree and selection id, so the result reflects any sort done
   * by exec.
   */
  public int getSearchOptions()
  {
    return SearchTree.getOptions(this.accumulatedSearchTree,this.selId);
  }

  public void setDisableXMLCreation(boolean val)
  {
    this.disableXMLCreation=val;
  }
  
  public Connessione getConnection()
  {
    return this.rq.connessione;
  }
  
}
