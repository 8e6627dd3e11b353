package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.util.Text;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Select_response extends Response {
	
	private String possibilities = "";
	
	Element xmlStructure;
	
	// marks the choices as allowing multiple people
	private boolean multiplePeople = false;
	
	/**
	 * Select_response
	 * 
	 * @param request
	 *            client requests.
	 * @param ctx
	 *            response context
	 * @throws Exception
	 *             if something is wrong...
	 */
	public Select_response(Request request, IResponseContext ctx)
			throws Exception {
		super(request, ctx);
		super.exec();
	}

	/**
	 * Elaborate the request and build the response with the list of choices
	 * 
	 * @param _verb
	 *            string value referred to the action performed by the user
	 * @param _xverb
	 *            extended verb, "sel_plus_persone" marks the choices as multiple
	 * @param whatShow
	 *            the choices to show, separated by "_|_"
	 * @return the object itself
	 * @throws Exception
	 */
	public IResponse exec(String _verb, String _xverb, String whatShow)
			throws Exception {
		verb = _verb;
		
		// Any other extended verb leaves multiplePeople unchanged. Once set to true, it stays true
		// for later calls on this instance.
		if (_xverb.equalsIgnoreCase("sel_plus_persone") ) { 
			multiplePeople = true;
		} 
		
		xverb = "select";
		xverbContainsChiocciola = determinaChiocciola(xverb, "");
		possibilities = whatShow;
		return exec();
	}
	
	@Override
	public IResponse exec() throws Exception {
		// Only the "select" verb builds the list. For any other verb, xmlStructure stays as it
		// was.
		if (xverb.equals("select") ) {
			
			xmlStructure = DocumentHelper.createElement("elenco");
			
			// Choices are separated by "_|_", and empty pieces are skipped. For example,
			// "a_|__|_b" yields two choice elements.
			Vector choices = Text.split(possibilities, "_|_");
			
			for (int i = 0; i < choices.size(); i++) {
				String choice = (String)choices.get(i);
				if (choice.length() > 0) {
					Element el1 = DocumentHelper.createElement("choice");
					if (multiplePeople) {
						el1.addAttribute("multiple", "yes");
					}
					el1.setText(choice);
					xmlStructure.add(el1);
				}
								
			}
			
			
			return this;
		}
		
		
		return this;
	}
	
	@Override
	public void sendAttributes(Writer w) throws IOException {
		super.sendAttributes(w);
		
		// The list is attached only if exec built it.
		if (xmlStructure != null) {
			responseDocument.getRootElement().add(xmlStructure);
		}
	}
	
	

}
