/*
 * Adds, edits and removes postit elements in an XMLDocumento that the caller supplies and later
 * saves. Each note it adds or edits is stamped with the date and time given to the constructor.
 * Positions are zero-based indexes into all postit elements of the document, in document order,
 * and an out-of-range position is only logged.
 */
package it.quarozo.apps.generic;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Postit
{
    private static Log log = LogFactory.getLogger(Postit.class);
	private XMLDocumento document;
	private String data;
	private String ora;


	public XMLDocumento getDocument()
	{
		return document;
	}

	public Postit(XMLDocumento doc,String data,String ora) throws DocumentException
	{
		document = doc;
		this.data = new String(data);

		this.ora = new String(ora);
	}

	public void addPostit(String text,String operatore,String cod_operatore) throws DocumentException
	{
		Element element = DocumentHelper.createElement("postit");
		// xml:space="preserve" asks XML consumers to keep the whitespace and line breaks of the
		// note text.
		element.addAttribute("xml:space","preserve");
		element.addAttribute("cod_operatore",cod_operatore);
		element.addAttribute("operatore",operatore);
		element.addAttribute("data",data);
		element.addAttribute("ora",ora);
		// crei il nodo text dell'elemento
		element.addText(text);

		// li appendo come postit
		document.getRootElement().add(element);
	}

	public void removePostit(int pos)
	{
		List l = document.selectNodes("//postit");
		// When pos is not below the number of postits, nothing changes and the warning reports how
		// many exist; modifyPostit uses the same check.
		if (l != null && l.size() > pos) {
		  Element el = (Element)l.get(pos);
		  el.detach();
		}
		else
		  log.warn(new StringBuilder("postit ").append(String.valueOf(pos)).append(" not found [").append(l == null ? "0" : String.valueOf(l.size())).append(" postit found]").toString());
	}

	public void modifyPostit(String text,String operatore,String cod_operatore,int pos) throws UnsupportedEncodingException
	{
		List l = document.selectNodes("//postit");
		if (l != null && l.size() > pos) {
		  Element el = (Element)l.get(pos);
  		// An edit overwrites the author and timestamp with the current operator and this
  		// instance's date and time, and setText replaces the whole text content.
  		el.addAttribute("cod_operatore",cod_operatore);
  		el.addAttribute("operatore",operatore);
  		el.addAttribute("data",data);
  		el.addAttribute("ora",ora);
      el.setText(text);
		}
  	else
  	  log.warn(new StringBuilder("postit ").append(String.valueOf(pos)).append(" not found [").append(l == null ? "0" : String.valueOf(l.size())).append(" postit found]").toString());
	}
}
