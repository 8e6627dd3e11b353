package it.quarozo.apps;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.Selezione;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.apps.generic.XmlDoc;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.broker.Broker;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ShowFcsTxtAttachInfo
{
  private static final Log log = LogFactory.getLogger(ShowFcsTxtAttachInfo.class);
  private Broker broker;
  private int connId;
  private String dbName;
  private String query;
  
  public ShowFcsTxtAttachInfo(Broker broker, int connId, String dbName, String query)
  {
    this.broker = broker;
    this.connId = connId;
    this.dbName = dbName;
    // The query is trimmed once here, so a query made only of blanks counts as empty later.
    this.query = query.trim();
  }
  
  public Document getFcsTxtAttachInfo()
  {
    XmlDoc xdoc = null;
    Connessione conn = null;
    Document report = null;
    try
    {
      log.info("ShowFcsTxtAttachInfo.getFcsTxtAttachInfo(): ****************** method start ******************");
      // Results are added under this <report> root, and setErrorMsg renames the same root on
      // errors, so one document carries either outcome.
      report = DocumentHelper.parseText("<?xml version=\"1.0\" encoding=\"UTF-8\"?><report></report>");
      if (query.length() > 0)
      {
        log.info("ShowFcsTxtAttachInfo.getFcsTxtAttachInfo(): executing query: "+query);
        conn = new Connessione(broker, connId, dbName);
        Selezione sel = new Selezione(conn);
        // Search returns the hit count; the selection it creates is the one XmlDoc loads through
        // sel.getSelId().
        int elements = sel.Search(query, null, "", 0, 0);
        log.info("ShowFcsTxtAttachInfo.getFcsTxtAttachInfo(): found "+elements+" documents");
        // Zero hits and several hits both produce an error report that quotes the query and the
        // count.
        if (elements == 1)
        {
          log.debug("ShowFcsTxtAttachInfo.getFcsTxtAttachInfo(): loading document...");
          xdoc = new XmlDoc(sel.getSelId(), 0, -1, conn);
          xdoc.load();
          XMLDocumento doc = xdoc.getDocument();
          // The level check keeps the whole document from being serialised to a string unless
          // tracing is on.
          if (log.getLogLevel().startsWith("TRACE"))
            log.trace("ShowFcsTxtAttachInfo.getFcsTxtAttachInfo(): loaded document:\r\n\n"+doc.asXML());
          // Matches xw:file elements with a non-empty der_from whose name contains .txt anywhere,
          // so a name such as a.txt.bak also qualifies.
          List allegatiTxtFCS = doc.selectNodes("//*[name()='xw:file'][@der_from!=''][contains(@name,'.txt')]");
          for (int i = 0; i < allegatiTxtFCS.size(); i++)
          {
            Element el = (Element)allegatiTxtFCS.get(i);
            String name = el.attributeValue("name");
            String title = el.attributeValue("title", "");
            String index = el.attributeValue("index", "");
            String der_from = el.attributeValue("der_from");
            // The source file is found by matching its name attribute against der_from, which is
            // placed inside double quotes in the XPath.
            Element originalFile = (Element)doc.selectSingleNode("//*[name()='xw:file'][@name=\""+der_from+"\"]");
            Element file = DocumentHelper.createElement("file");
            file.addAttribute("name", name);
            file.addAttribute("title", title);
            file.addAttribute("original", der_from);
            file.addAttribute("original_title", originalFile.attributeValue("title", ""));
            // Only the exact value yes gives required; a missing index attribute defaults to empty
            // and gives not required.
            file.addAttribute("indexing", index.equals("yes") ? "required" : "not required");
            file.addAttribute("xml:space", "preserve");
            // The attachment bytes fetched by name are decoded with the platform default charset
            // and become the element's text.
            file.setText(new String(GenericUtils.getAttach(name, conn)));
            report.getRootElement().add(file);
          }
        }
        else
        {
          log.error("ShowFcsTxtAttachInfo.getFcsTxtAttachInfo(): only 1 document expected! Exiting...");
          setErrorMsg(report, "Only 1 document expected! Query '"+query+"' has found "+elements+" documents.");
        }
      }
      else
      {
        log.error("ShowFcsTxtAttachInfo.getFcsTxtAttachInfo(): empty query! Exiting...");
        setErrorMsg(report, "No query specified.");
      }
    }
    catch (Exception e)
    {
      log.error("ShowFcsTxtAttachInfo.getFcsTxtAttachInfo(): got exception:", e);
      setErrorMsg(report, "Error: "+e.getMessage());
    }
    log.trace("ShowFcsTxtAttachInfo.getFcsTxtAttachInfo(): returning:\r\n\n"+report.asXML()+"\n");
    log.info("ShowFcsTxtAttachInfo.getFcsTxtAttachInfo(): ****************** method end ******************");
    return report;
  }
  
  /**
   * Renames the report root to error and sets the message as its text.
   */
  private void setErrorMsg(Document report, String msg)
  {
    Element rootEl = report.getRootElement();
    rootEl.setName("error");
    rootEl.setText(msg);
  }
  
}
