/*
 * Builds the history view of a document: it loads the document through a "showdoc" response,
 * checks whether the user may see it, and then rebuilds the document's "storia" children as a flat
 * list of "item" rows. Dates are normalized first, and the "visto" and "scarto" events stored as
 * attributes become separate rows, inserted by date and time. Each row then gets a type label, an
 * index and an "operatore" attribute. When xverb is set, the rows are also re-sorted by it.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.code.Rights;
import it.quarozo.db.Doc;

import java.util.List;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Storia_response extends Response {

	Doc extrawayDoc = null;
	/**
	 * Set by exec and decides whether the history rows or the "not available" element are
	 * returned.
	 */
	protected boolean userCanEdit = false;

	public Storia_response(Request request, IResponseContext ctx)
			throws Exception {
		super(request, ctx);
				
		// Calls the base class exec explicitly, not the override below.
		super.exec();
	}
	
	@Override
	public IResponse exec() throws Exception {
		Showdoc docResponse = (Showdoc) rq.buildResponse("showdoc");
		// With a selection the stored position is used; without one the physical document number
		// minus one is passed.
		docResponse.exec("",selId,foundCount,selId.length()>0?position:physDoc-1);
		docResponse.dbTable = "@history";
		
		// When the "mostraStoria" property is "Si", the rights check is skipped and the history is
		// always shown.
		if ( readProperty("mostraStoria", "No").equals("Si") )
			this.userCanEdit = true;
		else {
			repManager.initializeByRights(personalRightsEnc);
			Rights rights = new Rights(repManager);
			this.userCanEdit = rights.userCanEditDoc(docResponse.theDocument, cod_sede,
					codUff, codPersona, doceditUOR, this.personalRights,
					this.personalRightsEnc, specificAppCode,
					specificDbCode, groups, this.getSpecificAppPropertyListWithDb("fascicoliSpeciali",this.specificAppName,rq.connessione.getDb()),mansioni,multiSocieta);
		}
				
		// Denied users get a response that holds only the "DOCUMENTO NON DISPONIBILE" element.
		if (this.userCanEdit==false){
			Element el = DocumentHelper.createElement("non_disponibile");
			el.setText("DOCUMENTO NON DISPONIBILE");
			docResponse.responseDocument = new XMLDocumento(el);
		}else{
			XMLDocumento document = new XMLDocumento(DocumentHelper.createElement("DUMMY"));
			
			//Sposto il nodo storia in un nuovo documento
			Element el = (Element) docResponse.theDocument.selectSingleNode("//storia");
			
			
			if (el != null){
				// The storia node is detached so that it can be moved under the DUMMY root of the
				// new document.
				el.detach();
				document.getRootElement().add(el);
				
				// The returned list is separate from the tree, so the visto and scarto rows added
				// later go into this list and do not become children of storia.
				List l = document.selectNodes("//storia/*");
				Element root = document.getRootElement();
				  
				//normalizzo le date
				Vector v = new Vector();
				for(int i=0;i<l.size();i++){
					Element el1 = (Element)l.get(i);
					normalizeData(el1, "data");
					normalizeData(el1, "data_visto");
					normalizeData(el1, "data_scarto");
					// The originals are copied first because addVisto and addScarto insert into l
					// while the second loop runs.
					v.add(el1);
				}
				for(int i=0;i<v.size();i++){
					Element e = (Element)v.get(i);
					//INSERIMENTO visto
					addVisto(l, e);
					//INSERIMENTO scarto
					addScarto(l, e);
				}
				
				//Trasformo i nodi in righe item
				for(int i=0;i<l.size();i++){
					Element e = (Element)l.get(i);
					// Each row is moved from storia to the root, so storia ends up empty and the
					// items follow it in list order.
					e.detach();
					String tipo = e.getName();
					// For example, an in_fascicolo element with tipo="X" gets tipo="X_fascicolo",
					// and its own tipo attribute is overwritten.
					if (tipo.equals("ultima_modifica"))
						tipo = "modifica";
					else if ( tipo.equals("in_fascicolo"))
						tipo = e.attributeValue("tipo")+"_fascicolo";
					else if ( tipo.equals("in_raccoglitore"))
						tipo = e.attributeValue("tipo")+"_raccoglitore";
					e.addAttribute("index", Integer.toString(i));
					e.addAttribute("tipo", tipo);
					e.setName("item");
					normalizeOperatore(e);
					root.add(e);
				}
				
				if (this.xverb.length()>0) {
					// The second argument of dom4j's selectNodes is a sort expression, so items
					// come back ordered by xverb and are then renumbered and appended again in
					// that order.
					l = document.selectNodes("/DUMMY/item",this.xverb);
					root = document.getRootElement();
					for(int i=0;i<l.size();i++){
						Element e = (Element)l.get(i);
						e.addAttribute("index", Integer.toString(i));
						e.detach();
						root.add(e);
					}
				}
				
				
			}
			
									
			docResponse.responseDocument.addDocument(document);
			docResponse.view = this.xverb;
		}

		return docResponse;
	}

	/**
	 * metto l'attributo "operatore" 
	 * se non c'è, controllo se c'è "oper" XX ="uff_oper" YY>  <XX(YY)>
	 */
	private void normalizeOperatore(Element element){
		Attribute operatore = element.attribute("operatore");
		Attribute oper = element.attribute("oper");
		Attribute uff_oper = element.attribute("uff_oper");
		// An existing operatore is kept; otherwise oper="A" with uff_oper="B" gives
		// operatore="A(B)".
		if(operatore == null && oper != null){
			String operatore_value = oper.getValue();
			if(uff_oper != null){
				operatore_value = operatore_value +"("+ uff_oper.getValue()+")";
			}
			element.addAttribute("operatore",operatore_value);
		}
	}
	
	private void addVisto (List l, Element elOriginale){
		String data_visto = elOriginale.attributeValue("data_visto");
		String ora_visto = elOriginale.attributeValue("ora_visto");
		String visto_da = elOriginale.attributeValue("visto_da");
		String nome_persona = elOriginale.attributeValue("nome_persona");
		String nome_uff = elOriginale.attributeValue("nome_uff");
		// No row is made without a visto date, so the sorted insert always has a non-null date to
		// compare.
		if(data_visto != null){
			Element element = DocumentHelper.createElement("visto");
			element.addAttribute("nome_persona", nome_persona);
			element.addAttribute("nome_uff", nome_uff);
			element.addAttribute("data", data_visto);
			if(ora_visto != null)
				element.addAttribute("ora", ora_visto);
			if(visto_da != null)
				element.addAttribute("operatore", visto_da);
			addWithOrdinamentoDataOra(l, element);
		}
	}
	private void addScarto (List l, Element elOriginale){
		String data_scarto = elOriginale.attributeValue("data_scarto");
		String ora_scarto = elOriginale.attributeValue("ora_scarto");
		String scartato_da = elOriginale.attributeValue("scartato_da");
		String nome_persona = elOriginale.attributeValue("nome_persona");
		String nome_uff = elOriginale.attributeValue("nome_uff");
		// Works like addVisto, using the scarto attributes.
		if(data_scarto != null){
			Element element = DocumentHelper.createElement("scarto");
			element.addAttribute("nome_persona", nome_persona);
			element.addAttribute("nome_uff", nome_uff);
			element.addAttribute("data",data_scarto);
			if(ora_scarto != null)
				element.addAttribute("ora", ora_scarto);
			if(scartato_da != null)
				element.addAttribute("operatore", scartato_da);
			addWithOrdinamentoDataOra(l, element);
		}
	}
	/**
	 * Inserts before the first element with a later date, or with the same date and a later time;
	 * if there is none, the element is appended. Values are compared as strings, so the order
	 * depends on the normalized format. Elements without a date are skipped.
	 */
	private void addWithOrdinamentoDataOra(List l, Element element){
		//ordino per data
		String data_el = element.attributeValue("data");
		String ora_el = element.attributeValue("ora");
		
		String data_el1;
		boolean isAdd=false;
		for(int i=0;i<l.size()&& !isAdd;i++){
			Element el1 = (Element)l.get(i);
			data_el1 = el1.attributeValue("data");
			if(data_el1 != null && data_el1.compareTo(data_el)>0){
				l.add(i, element);
				isAdd=true;
			}
			else if (data_el1 != null && data_el1.equals(data_el)){
				//se la data è uguale cerco di capire quale orario è maggiore
				String ora_el1 = el1.attributeValue("ora");
				if(ora_el1 != null && ora_el != null && ora_el1.compareTo(ora_el)>0){
					l.add(i, element);
					isAdd=true;
				}
			}
		}
		if (!isAdd)
			l.add(element);
	}
	
	private void normalizeData(Element el, String attrName){
		String val = el.attributeValue(attrName);
		// Missing or empty values are left as they are.
		if(val != null && val.length()>0){
			val = XmlReplacer.normalizeDate(val);
			el.addAttribute(attrName, val);
		}
	}
	

}
