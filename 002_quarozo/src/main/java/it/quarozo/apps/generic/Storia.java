/*
 * Keeps a running history log inside an XML document, appending one child element per event under
 * a storia element beneath the document root. Each entry is stamped with the date and time strings
 * fixed at construction. Entries can also carry workflow identifiers when the five-argument
 * constructor was used. Entry builders share two private factories for common attribute sets and
 * funnel through addEntry, which creates the storia container on first use. Later calls such as
 * addVisto and addScarto go back over entries already written and stamp them in place, so they
 * only affect entries added earlier to the same document.
 */
package it.quarozo.apps.generic;

import it.quarozo.apps.generic.utils.GenericUtils;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * One instance is tied to a single document and a single timestamp, so every entry and every stamp
 * made through it gets the same data and ora values.
 */
public class Storia
{
	/**
	 * Target document whose storia element receives every entry; it is shared with the caller, so
	 * changes show up in the caller's object at once.
	 */
	private XMLDocumento theDocument;
	private String data;
	private String ora;
	/**
	 * Workflow id copied onto entries by the methods that check it; it stays null with the
	 * three-argument constructor, and then no workflow attributes are written.
	 */
	private String hWfId;
	/**
	 * Written together with hWfId and only when hWfId is non-null, so a null action id with a
	 * non-null workflow id still reaches addAttribute.
	 */
	private String hActionId;
	public XMLDocumento getDocument( ) {
		return theDocument;
	}

	/**
	 * data and ora must be non-null, because new String(...) throws NullPointerException on a null
	 * argument.
	 */
	public Storia	( XMLDocumento doc, String data, String ora )
	{
		this.theDocument =doc;
		this.data =new String(data);
		this.ora =new String(ora);
	}
	public Storia	( XMLDocumento doc, String data, String ora, String wfId, String actionId )
	{
		this.theDocument =doc;
		this.data =new String(data);
		this.ora =new String(ora);
		hWfId =wfId;
		hActionId =actionId;
	}

	/**
	 * Stamps the entry with this instance's data and ora, then appends it as the last child of
	 * storia, so entries keep their call order.
	 */
	private void addEntry(Element el)
	{
		el.addAttribute("data",data);
		el.addAttribute("ora",ora);
					
		String rootName=this.theDocument.getIUName(); 
		// The path is built from getIUName(); if it finds no storia there, a new one is made under
		// getRootElement() and found by later calls through the same lookup.
		Element storia=(Element)this.theDocument.selectSingleNode("/"+rootName+"/storia");
		if (storia==null)
		{
			storia=DocumentHelper.createElement("storia");
			this.theDocument.getRootElement().add(storia);
		}
		storia.add(el);
	}

	/**
	 * The parameter order here (cod_uff, cod_persona, nome_uff, nome_persona, operatore,
	 * cod_operatore) differs from the public callers' order, so callers reorder the arguments when
	 * passing them; keep that in mind when adding callers.
	 */
	private Element createElementCuCpNuNpOCo(String elName, String cod_uff, String cod_persona, String nome_uff, String nome_persona, String operatore, String cod_operatore)
	{
		Element el=DocumentHelper.createElement(elName);
		el.addAttribute("cod_persona",cod_persona);
		el.addAttribute("cod_uff",cod_uff);
		el.addAttribute("nome_persona",nome_persona);	
		el.addAttribute("nome_uff", nome_uff);							
		el.addAttribute("operatore",operatore);	
		el.addAttribute("cod_operatore",cod_operatore);	
		return el;
	}
	/**
	 * Takes (oper, cod_oper, uff_oper, cod_uff_oper), while the public callers take (cod_oper,
	 * cod_uff_oper, oper, uff_oper) and swap them when calling.
	 */
	private Element createElementOCoUoCuo(String elName, String oper, String cod_oper, String uff_oper, String cod_uff_oper)
	{
		Element el=DocumentHelper.createElement(elName);
		el.addAttribute("oper",oper);
		el.addAttribute("cod_oper",cod_oper);
		el.addAttribute("uff_oper",uff_oper);
		el.addAttribute("cod_uff_oper",cod_uff_oper);
		return el;
	}
	public void addRimozioneCC(String cod_uff, String cod_persona, String cod_operatore, String operatore, String nome_uff, String nome_persona)
	{		
		Element el=createElementCuCpNuNpOCo("rimozione_cc", cod_uff, cod_persona, nome_uff, nome_persona, operatore, cod_operatore);
		// Workflow attributes go only on the removal kinds that check hWfId; addRimozioneCDS does
		// not write them.
		if(hWfId!=null)
		{
			el.addAttribute("wfId",hWfId);
			el.addAttribute("actionId",hActionId);
		}
		this.addEntry(el);
	}
	public void addRimozioneOP(String cod_uff, String cod_persona, String cod_operatore, String operatore, String nome_uff, String nome_persona)
	{
		Element el=createElementCuCpNuNpOCo("rimozione_op", cod_uff, cod_persona, nome_uff, nome_persona, operatore, cod_operatore);
		if(hWfId!=null)
		{
			el.addAttribute("wfId",hWfId);
			el.addAttribute("actionId",hActionId);
		}
		this.addEntry(el);
	}




	public void addRimozioneOPM(String cod_uff, String cod_persona, String cod_operatore, String operatore, String nome_uff, String nome_persona)
	{
		Element el=createElementCuCpNuNpOCo("rimozione_opm", cod_uff, cod_persona, nome_uff, nome_persona, operatore, cod_operatore);
		if(hWfId!=null)
		{
			el.addAttribute("wfId",hWfId);
			el.addAttribute("actionId",hActionId);
		}
		this.addEntry(el);
	}	
	/**
	 * Unlike the other removal methods, this one writes no wfId or actionId even when the instance
	 * has them.
	 */
	public void addRimozioneCDS(String cod_uff, String cod_persona, String cod_operatore, String operatore, String nome_uff, String nome_persona)
	{
		Element el=createElementCuCpNuNpOCo("rimozione_cds", cod_uff, cod_persona, nome_uff, nome_persona, operatore, cod_operatore);
		this.addEntry(el);
	}	
	public void addAssegnazioneCC(String cod_uff, String cod_persona, String cod_operatore, String operatore, String nome_uff, String nome_persona)
	{
		Element el=createElementCuCpNuNpOCo("assegnazione_cc", cod_uff, cod_persona, nome_uff, nome_persona, operatore, cod_operatore);

		// Self-assignment: when cod_persona "P1" equals cod_operatore "P1" the entry is born
		// already seen, with data_visto, ora_visto and visto_da set, so addVisto and isVistoToSave
		// skip it later; cod_persona must not be null here.
		if(cod_persona.equals(cod_operatore))
			{
			el.addAttribute("data_visto",data);
			el.addAttribute("ora_visto",ora);
			el.addAttribute("visto_da",operatore);
		}
		if(hWfId!=null)
		{
			el.addAttribute("wfId",hWfId);
			el.addAttribute("actionId",hActionId);
		}
		this.addEntry(el);
	}	
	public void addAssegnazioneCDS(String cod_uff, String cod_persona, String cod_operatore, String operatore, String nome_uff, String nome_persona)
	{
		Element el=createElementCuCpNuNpOCo("assegnazione_cds", cod_uff, cod_persona, nome_uff, nome_persona, operatore, cod_operatore);

		if(cod_persona.equals(cod_operatore))
			{
			el.addAttribute("data_visto",data);
			el.addAttribute("ora_visto",ora);
			el.addAttribute("visto_da",operatore);
		}
		if(hWfId!=null)
		{
			el.addAttribute("wfId",hWfId);
			el.addAttribute("actionId",hActionId);
		}
		this.addEntry(el);
	}
	public void addAssegnazioneOP(String cod_uff, String cod_persona, String cod_operatore, String operatore, String nome_uff, String nome_persona)
	{
		Element el=createElementCuCpNuNpOCo("assegnazione_op", cod_uff, cod_persona, nome_uff, nome_persona, operatore, cod_operatore);
		if(cod_persona.equals(cod_operatore))
			{
			el.addAttribute("data_visto",data);
			el.addAttribute("ora_visto",ora);
			el.addAttribute("visto_da",operatore);
		}
		if(hWfId!=null)
		{
			el.addAttribute("wfId",hWfId);
			el.addAttribute("actionId",hActionId);
		}
		this.addEntry(el);
	}
	public void addAssegnazioneOPM(String cod_uff, String cod_persona, String cod_operatore, String operatore, String nome_uff, String nome_persona)
	{
		Element el=createElementCuCpNuNpOCo("assegnazione_opm", cod_uff, cod_persona, nome_uff, nome_persona, operatore, cod_operatore);
		if(cod_persona.equals(cod_operatore))        // autoassegnazione: aggiungo attributi vistato
			{
			el.addAttribute("data_visto",data);
			el.addAttribute("ora_visto",ora);
			el.addAttribute("visto_da",operatore);
		}
		if(hWfId!=null)
		{
			el.addAttribute("wfId",hWfId);
			el.addAttribute("actionId",hActionId);
		}
		this.addEntry(el);
	}

	/**
	 * Both responsibility kinds share addRPAorRPAM and differ only in the element name passed.
	 */
	public void addResponsabilita(String cod_uff, String cod_persona, String cod_operatore, String operatore, String nome_uff, String nome_persona)
	{
		addRPAorRPAM(cod_uff, cod_persona, cod_operatore, operatore, nome_uff, nome_persona, "responsabilita");
	}

	public void addResponsabilitaMinuta(String cod_uff, String cod_persona, String cod_operatore, String operatore, String nome_uff, String nome_persona)
	{
		addRPAorRPAM(cod_uff, cod_persona, cod_operatore, operatore, nome_uff, nome_persona, "responsabilita_minuta");
	}

	/**
	 * Same steps as the assegnazione methods: shared attributes, seen-stamp on self-assignment,
	 * optional workflow ids, then addEntry.
	 */
	private void addRPAorRPAM(String cod_uff, String cod_persona, String cod_operatore, String operatore, String nome_uff, String nome_persona, String el_name)
	{
		Element el=createElementCuCpNuNpOCo(el_name, cod_uff, cod_persona, nome_uff, nome_persona, operatore, cod_operatore);
		
		if(cod_persona.equals(cod_operatore))        // autoassegnazione: messa in visione
		{
			el.addAttribute("data_visto",data);
			el.addAttribute("ora_visto",ora);
			el.addAttribute("visto_da",operatore);
		}
		if(hWfId!=null)
		{
			el.addAttribute("wfId",hWfId);
			el.addAttribute("actionId",hActionId);
		}

		this.addEntry(el);
	}

	/**
	 * Creation entries carry no workflow ids, unlike addProtocollazione.
	 */
	public void addCreazione(String cod_oper,String cod_uff_oper,String oper,String uff_oper)
	{
		Element el=createElementOCoUoCuo("creazione", oper, cod_oper, uff_oper, cod_uff_oper);
		this.addEntry(el);
	}
	public void addProtocollazione(String cod_oper,String cod_uff_oper,String oper,String uff_oper)
	{
		Element el=createElementOCoUoCuo("protocollazione", oper, cod_oper, uff_oper, cod_uff_oper);
		if(hWfId!=null)
		{
			el.addAttribute("wfId",hWfId);
			el.addAttribute("actionId",hActionId);
		}
		this.addEntry(el);
	}
	public void addModifica(String cod_oper,String cod_uff_oper,String oper,String uff_oper, String azione)
	{
		addModifica(cod_oper,cod_uff_oper,oper,uff_oper,azione,null);
	}
	/**
	 * At most one ultima_modifica is kept current by this method: the earlier one found is renamed
	 * before the new one is appended.
	 */
	public void addModifica(String cod_oper,String cod_uff_oper,String oper,String uff_oper, String azione, String intervento)
	{
		// se e' conservata l'ultima modifica precedente la rinomino come modifica (non piu' ultima)
		Element el=(Element)this.theDocument.selectSingleNode("/"+this.theDocument.getIUName()+"/storia/ultima_modifica");
		// selectSingleNode returns only the first match, so only that one is renamed if several
		// exist.
		if(el!=null)
			el.setName("modifica");
		el=createElementOCoUoCuo("ultima_modifica", oper, cod_oper, uff_oper, cod_uff_oper);
		el.addAttribute("azione",azione);
		this.addEntry(el);
		// The intervention text is attached after addEntry, which works because el is the same
		// object that is already in the tree.
		if(intervento!=null)
		{
			Element el1=DocumentHelper.createElement("mod_intervento");
			// xml:space="preserve" asks XML consumers to keep the whitespace of the intervention
			// text as written.
			el1.addAttribute("xml:space","preserve");
			el1.setText(intervento);
			el.add(el1);
		}
	}
	/**
	 * Filing entries record the operator and the target code but carry no office data and no
	 * workflow ids.
	 */
	public void addInFascicolo(String cod_operatore, String operatore, String tipo, String cod_fasc)
	{
		Element el=DocumentHelper.createElement("in_fascicolo");
		el.addAttribute("tipo",tipo);
		el.addAttribute("codice",cod_fasc);
		el.addAttribute("operatore",operatore);	
		el.addAttribute("cod_operatore",cod_operatore);		
		this.addEntry(el);
	}
	public void addInRaccoglitore(String cod_operatore, String operatore, String tipo, String oggetto)
	{
		Element el=DocumentHelper.createElement("in_raccoglitore");
		el.addAttribute("tipo",tipo);
		el.addAttribute("oggetto",oggetto);
		el.addAttribute("operatore",operatore);	
		el.addAttribute("cod_operatore",cod_operatore);		
		this.addEntry(el);
	}
	/**
	 * The date and time come in as parameters; addVisto passes this instance's data and ora.
	 */
	private void addVistoAttributes(Element el, String data, String ora, String operatore)
	{
		el.addAttribute("data_visto",data);
		el.addAttribute("ora_visto",ora);
		el.addAttribute("visto_da",operatore);
	}
	/**
	 * Marks as seen, for the given person name, every unseen entry of six assignment or
	 * responsibility kinds; entries with a non-empty data_visto keep their first stamp.
	 */
	public void addVisto(String nome_persona, String operatore)
	{
		// not(@data_visto != '') matches entries with no data_visto attribute and those where it
		// is empty: if the attribute is absent, the comparison on the empty node set is false, so
		// not() is true; if it is "", it is also false; if it is "01/02", the entry is left out.
		List l=this.theDocument.selectNodes("/"+this.theDocument.getIUName()+"/storia/responsabilita[not(@data_visto != '')][@nome_persona="+GenericUtils.getXPathString(nome_persona)+"]");
		for(int i=0;i<l.size();i++)
			addVistoAttributes((Element)l.get(i),this.data,this.ora,operatore);
		l=this.theDocument.selectNodes("/"+this.theDocument.getIUName()+"/storia/assegnazione_cc[not(@data_visto != '')][@nome_persona="+GenericUtils.getXPathString(nome_persona)+"]");
		for(int i=0;i<l.size();i++)
			addVistoAttributes((Element)l.get(i),this.data,this.ora,operatore);
		l=this.theDocument.selectNodes("/"+this.theDocument.getIUName()+"/storia/assegnazione_cds[not(@data_visto != '')][@nome_persona="+GenericUtils.getXPathString(nome_persona)+"]");
		for(int i=0;i<l.size();i++)
			addVistoAttributes((Element)l.get(i),this.data,this.ora,operatore);
		l=this.theDocument.selectNodes("/"+this.theDocument.getIUName()+"/storia/responsabilita_minuta[not(@data_visto != '')][@nome_persona="+GenericUtils.getXPathString(nome_persona)+"]");
		for(int i=0;i<l.size();i++)
			addVistoAttributes((Element)l.get(i),this.data,this.ora,operatore);
		l=this.theDocument.selectNodes("/"+this.theDocument.getIUName()+"/storia/assegnazione_op[not(@data_visto != '')][@nome_persona="+GenericUtils.getXPathString(nome_persona)+"]");
		for(int i=0;i<l.size();i++)
			addVistoAttributes((Element)l.get(i),this.data,this.ora,operatore);

		l=this.theDocument.selectNodes("/"+this.theDocument.getIUName()+"/storia/assegnazione_opm[not(@data_visto != '')][@nome_persona="+GenericUtils.getXPathString(nome_persona)+"]");

		for(int i=0;i<l.size();i++)
			addVistoAttributes((Element)l.get(i),this.data,this.ora,operatore);

	}
	/**
	 * Answers whether addVisto would stamp anything for this person, with the same six kinds and
	 * the same missing-or-empty test; it returns true at the first such entry and false only after
	 * all six lists are checked.
	 */
	public boolean isVistoToSave(String nome_persona)
	{
		List l=this.theDocument.selectNodes("/"+this.theDocument.getIUName()+"/storia/responsabilita[@nome_persona="+GenericUtils.getXPathString(nome_persona)+"]");
		for(int i=0;i<l.size();i++)
			if(((Element)l.get(i)).attribute("data_visto")==null||((Element)l.get(i)).attributeValue("data_visto").length()==0)
				return true;
		l=this.theDocument.selectNodes("/"+this.theDocument.getIUName()+"/storia/assegnazione_cc[@nome_persona="+GenericUtils.getXPathString(nome_persona)+"]");
		for(int i=0;i<l.size();i++)
			if(((Element)l.get(i)).attribute("data_visto")==null||((Element)l.get(i)).attributeValue("data_visto").length()==0)
				return true;
		l=this.theDocument.selectNodes("/"+this.theDocument.getIUName()+"/storia/assegnazione_cds[@nome_persona="+GenericUtils.getXPathString(nome_persona)+"]");
		for(int i=0;i<l.size();i++)
			if(((Element)l.get(i)).attribute("data_visto")==null||((Element)l.get(i)).attributeValue("data_visto").length()==0)
				return true;
		l=this.theDocument.selectNodes("/"+this.theDocument.getIUName()+"/storia/responsabilita_minuta[@nome_persona="+GenericUtils.getXPathString(nome_persona)+"]");
		for(int i=0;i<l.size();i++)
			if(((Element)l.get(i)).attribute("data_visto")==null||((Element)l.get(i)).attributeValue("data_visto").length()==0)
				return true;
		l=this.theDocument.selectNodes("/"+this.theDocument.getIUName()+"/storia/assegnazione_op[@nome_persona="+GenericUtils.getXPathString(nome_persona)+"]");
		for(int i=0;i<l.size();i++)
			if(((Element)l.get(i)).attribute("data_visto")==null||((Element)l.get(i)).attributeValue("data_visto").length()==0)
				return true;
		l=this.theDocument.selectNodes("/"+this.theDocument.getIUName()+"/storia/assegnazione_opm[@nome_persona="+GenericUtils.getXPathString(nome_persona)+"]");
		for(int i=0;i<l.size();i++)
			if(((Element)l.get(i)).attribute("data_visto")==null||((Element)l.get(i)).attributeValue("data_visto").length()==0)
				return true;
		return false;
	}
	/**
	 * Only assegnazione_cc entries are marked; here storia is found with //, which searches the
	 * whole document rather than only under the root.
	 */
	public void addScarto(String nome_persona, String operatore)
	{
		// Matches by nome_persona alone, so every carbon-copy entry for that name is marked,
		// whether or not it was seen.
		List l=this.theDocument.selectNodes("//storia/assegnazione_cc[@nome_persona="+GenericUtils.getXPathString(nome_persona)+"]");
		for(int i=0;i<l.size();i++)
		{
			Element el=(Element)l.get(i);
			if(el.attributeValue("data_scarto")==null) // aggiungo i dati di scarto solo se non ci sono gia'
			{
				el.addAttribute("data_scarto",this.data);
				el.addAttribute("ora_scarto",this.ora);
				el.addAttribute("scartato_da",operatore);				
			}
			if(this.hWfId!=null) // aggiungo comunque l'informazione sul wf
			{
				el.addAttribute("wfId_scarto",this.hWfId);
				el.addAttribute("actionId_scarto",this.hActionId);
			}
		}
	}
	/**
	 * Opening, closing, cancellation and validation entries record only the operator, with no
	 * workflow ids; cancellation keeps its reason as the element text.
	 */
	public void addChiusuraFascicolo(String cod_operatore, String operatore)
	{
		Element el=DocumentHelper.createElement("chiusura");
		el.addAttribute("operatore",operatore);		
		el.addAttribute("cod_operatore",cod_operatore);		
		this.addEntry(el);
	}
	public void addAperturaFascicolo(String cod_operatore, String operatore)
	{
		Element el=DocumentHelper.createElement("apertura");
		el.addAttribute("operatore",operatore);		
		el.addAttribute("cod_operatore",cod_operatore);		
		this.addEntry(el);
	}
	public void addAnnullamentoDoc(String motivazione,String cod_operatore, String operatore)
	{
		Element el=DocumentHelper.createElement("annullamento");
		el.addAttribute("operatore",operatore);		
		el.addAttribute("cod_operatore",cod_operatore);
		el.setText(motivazione);
		this.addEntry(el);
	}
	public void addValidazioneDoc(String cod_operatore, String operatore)
	{
		Element el=DocumentHelper.createElement("validazione");
		el.addAttribute("operatore",operatore);		
		el.addAttribute("cod_operatore",cod_operatore);
		this.addEntry(el);
	}
	public void addSegnatura(String cod_oper,String cod_uff_oper,String oper,String uff_oper)
	{
		Element el=createElementOCoUoCuo("segnatura", oper, cod_oper, uff_oper, cod_uff_oper);
		this.addEntry(el);
	}
	/**
	 * Expects a storia element to exist already, since unlike addEntry it never creates one; it
	 * appends to the first storia found anywhere in the document.
	 */
	public void addReso(String cod_uff, String cod_persona, String cod_operatore, String operatore, String nome_uff, String nome_persona)
	{
		// The date and time are written by hand below because this path skips addEntry.
		Element el=(Element)this.theDocument.selectSingleNode("//storia");		
	
		Element el1=DocumentHelper.createElement("reso");
		el1.addAttribute("cod_uff",cod_uff);
		el1.addAttribute("cod_persona",cod_persona);
		el1.addAttribute("nome_uff",nome_uff);
		el1.addAttribute("nome_persona",nome_persona);
		el1.addAttribute("cod_operatore",cod_operatore);
		el1.addAttribute("operatore",operatore);
		el1.addAttribute("data",this.data);
		el1.addAttribute("ora",this.ora);
		
		el.add(el1);
	}

	/**
	 * The intervention and file-keeper entries use the shared attribute set but never add
	 * seen-stamps or workflow ids, even on self-assignment.
	 */
	public void addIncaricatoTenutaFascicolo(String cod_uff, String cod_persona, String cod_operatore, String operatore, String nome_uff, String nome_persona)
	{		
		Element el=createElementCuCpNuNpOCo("incaricato_tenuta_fascicolo", cod_uff, cod_persona, nome_uff, nome_persona, operatore, cod_operatore);
		this.addEntry(el);
	}
	public void addAssegnazioneIntervento(String cod_uff, String cod_persona, String cod_operatore, String operatore, String nome_uff, String nome_persona)
	{		
		Element el=createElementCuCpNuNpOCo("assegnazione_intervento", cod_uff, cod_persona, nome_uff, nome_persona, operatore, cod_operatore);
		this.addEntry(el);
	}
	public void addRimozioneIntervento(String cod_uff, String cod_persona, String cod_operatore, String operatore, String nome_uff, String nome_persona)
	{		
		Element el=createElementCuCpNuNpOCo("rimozione_intervento", cod_uff, cod_persona, nome_uff, nome_persona, operatore, cod_operatore);
		this.addEntry(el);
	}
	public void addAcquisizioneImmagini(String cod_oper,String cod_uff_oper,String oper,String uff_oper)
	{
		Element el=createElementOCoUoCuo("acquisizione_immagini", oper, cod_oper, uff_oper, cod_uff_oper);
		this.addEntry(el);
	}
	public void addRitiroBando(String cod_oper,String cod_uff_oper,String oper,String uff_oper)
	{ 
		Element el=createElementOCoUoCuo("ritiro_bando", oper, cod_oper, uff_oper, cod_uff_oper);
		this.addEntry(el);
	}
	
	/**
	 * Import creations use a fixed operator label and empty codes and office names, since no user
	 * performs them.
	 */
	public void addCreazione_ImportCsv()
	{
		String oper="Sistema importazione fascicoli";
		Element el=createElementOCoUoCuo("creazione", oper, "", "", "");
		this.addEntry(el);
	}
	
	public void addCreazione_ImportStatini()
	{
		String oper="Sistema importazione statini";
		Element el=createElementOCoUoCuo("creazione", oper, "", "", "");
		this.addEntry(el);
	}
	/**
	 * Classification change and restore entries record only the operator, plus the file code for
	 * the restore kinds; none carry workflow ids.
	 */
	public void addModificaClassificazione(String cod_operatore, String operatore)
	{
		Element el=DocumentHelper.createElement("modClassif");
		el.addAttribute("operatore",operatore);		
		el.addAttribute("cod_operatore",cod_operatore);		
		this.addEntry(el);
	}
	public void addRipristinoClassificazioneDa(String cod_operatore, String operatore, String cod_fasc)
	{
		Element el=DocumentHelper.createElement("ripristino_classif_da");
		el.addAttribute("operatore",operatore);		
		el.addAttribute("cod_operatore",cod_operatore);		
		el.addAttribute("codice",cod_fasc);
		this.addEntry(el);
	}
	public void addRipristinoClassificazioneIn(String cod_operatore, String operatore, String cod_fasc)
	{
		Element el=DocumentHelper.createElement("ripristino_classif_in");
		el.addAttribute("operatore",operatore);		
		el.addAttribute("cod_operatore",cod_operatore);		
		el.addAttribute("codice",cod_fasc);
		this.addEntry(el);
	}
	public void addModificaClassificazioneMinuta(String cod_operatore, String operatore)
	{
		Element el=DocumentHelper.createElement("modClassifMinuta");
		el.addAttribute("operatore",operatore);		
		el.addAttribute("cod_operatore",cod_operatore);		
		this.addEntry(el);
	}
	/**
	 * Recorded as a separate entry; it does not touch the per-person scarto attributes that
	 * addScarto writes.
	 */
	public void addScartoRuoli(String cod_operatore, String operatore)
	{
		Element el=DocumentHelper.createElement("scartoRuoli");
		el.addAttribute("operatore",operatore);		
		el.addAttribute("cod_operatore",cod_operatore);		
		this.addEntry(el);
	}
	
}
