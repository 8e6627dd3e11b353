/*
 * Response that shows a message box. exec builds a "msg" element with a handType attribute and
 * title, message, type and button children, and adds it to the response root. It then sets the
 * verb to "messaggio" and the destination page to newVerbo.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponseContext;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Messaggio extends Response
{
  public Messaggio(Request request, IResponseContext ctx) throws Exception
  {
    super(request,ctx);
    super.exec();
  }
  
  protected void exec(String title,String message,String type,String button,String newVerbo,String handType) throws Exception
  {
    Element msg=DocumentHelper.createElement("msg");
    msg.addAttribute("handType",handType);
    Element el;
    el=DocumentHelper.createElement("title");
    el.setText(title); msg.add(el);
    el=DocumentHelper.createElement("message");
    el.setText(message); msg.add(el);
    el=DocumentHelper.createElement("type");
    el.setText(type); msg.add(el);
    el=DocumentHelper.createElement("button");
    el.setText(button); msg.add(el);
    this.responseDocument.getRootElement().add(msg);
    this.verb="messaggio";
    this.destPage=newVerbo;
  }
}
