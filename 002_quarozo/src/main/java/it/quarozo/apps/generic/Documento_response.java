/*
 * Carries out document actions chosen by a verb and builds the response that reports them. The
 * constructor runs the base exec and then reads the response text and the workflow fields from the
 * request. Each exec overload stores its inputs, sets xxverb and xverb, removes a leading "@" from
 * xverb and hands off to exec(). exec() branches on xverb: it returns this for the check-in page,
 * cancels a document or shows the cancel page, validates and then shows the next document, loads
 * file versions into theDocument, or sends a telematic transmission and returns a Showdoc.
 * sendAttributes and sendContent then write the stored fields and any loaded document.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.generic.interoperability.Interoperabilita;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.apps.workflow.WorkflowManager;
import it.quarozo.apps.workflow.WorkflowUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;

public class Documento_response extends Response
{
/**
 * Holds the text sent back as the doc_responseText attribute. The constructor overwrites it from
 * the request, and a completed cancel sets it to "_CLOSE_".
 */
private String doc_responseText = "";
public static final String doc_responseTextTupleName = "doc_responseText";
private String attach;
public static final String attachTupleName = "attach";
private String fileName;
public static final String fileNameTupleName = "name";
private String loadAttach = "false";
public static final String loadAttachTupleName = "loadAttach";
private String wfId, wfAction, wfDoc, wfText, wfLock, wfSelId;
/**
 * When the request lacks these values, wfPos defaults to -1000 and wfFCount to -1. sendAttributes
 * writes both back as strings.
 */
private int wfPos, wfFCount;
private String convRequested;
	/**
	 * Only the fileversions branch assigns this. sendContent writes an empty string while it is
	 * null.
	 */
	protected XMLDocumento theDocument = null;


    /**
     * Defaults to empty and changes only through the setter, but it is always sent as an
     * attribute.
     */
    private String allowedChkinExtensions = "";

public Documento_response( Request rq, IResponseContext ctx) throws Exception
{
	super( rq, ctx );
	super.exec();

	doc_responseText = rq.readParameterValue("doc_responseText");

	wfId = rq.readParameterValue("wfId");
	wfAction = rq.readParameterValue("wfAction");
	wfDoc = rq.readParameterValue("wfDoc");
	wfText = rq.readParameterValue("wfText");
	wfLock = rq.readParameterValue("wfLock");
	wfSelId = rq.readParameterValue("wfSelId");
	wfPos = rq.readParameterValue( "wfPos", -1000 );
	wfFCount = rq.readParameterValue( "wfFCount", -1 );
}

public IResponse exec4loadAttach( String attach, String fileName ) throws Exception
{
	// The flag is computed from the combined verb before exec rewrites xverb.
	xverbContainsChiocciola = determinaChiocciola( "@openChkinPage@load","@openChkinPage@load");
	return exec( "@openChkinPage@load",attach, fileName );
}

public IResponse exec(String xverb, String attach, String fileName ) throws Exception
{
	verb = "documento_response";
	this.attach = attach;
	this.fileName = fileName;
	xxverb = xverb;
	this.xverb = xverb;
	
	// The combined verb is collapsed to the plain check-in page verb and loadAttach is switched
	// on. For example, "@openChkinPage@load" leaves xxverb as "@openChkinPage" and xverb as
	// "openChkinPage", so exec() returns this at once.
	if ( xverb.equals( "@openChkinPage@load" ) )
	{
		xxverb = "@openChkinPage";
		this.xverb = "@openChkinPage";
		loadAttach = "true";
	}
	
	// Only one leading "@" is removed from xverb, while xxverb keeps it.
	if ( xverb.startsWith( "@" ) )
		this.xverb = this.xverb.substring( 1 );

	return exec();
}

public IResponse exec( String xverb, String doc_responseText )
	throws Exception
{
	verb = "documento_response";
	this.doc_responseText = doc_responseText;
	xxverb = xverb;
	this.xverb = xverb;

	if ( xverb.startsWith( "@" ) )
		this.xverb = this.xverb.substring( 1 );

	return exec();
}

public IResponse exec() throws Exception
{

	// convReq is read again on every exec and defaults to empty, so sendAttributes always has a
	// value to write.
	convRequested = rq.readParameterValue("convReq","");


	/*Destreggiamento di xverb*/
	if (xverb.equals("openChkinPage"))
	{
		return this;
	}
    else // attenzione alla sequenza dentro le graffe!
    if ( (xverb.equals("annulla")) || (xverb.equals("openAnnullaPage")) )
	{
		Date data_obj = new Date();
		String data = GenericUtils.getData(data_obj);
		String ora = GenericUtils.getOra(data_obj);
		XmlDoc xmlDoc = new XmlDoc("", position, physDoc, rq);
		// A non-null result from loadAndLock is returned as it stands and stops the cancel.
		// Fascicolo CCs are added to the loaded document before the Protocollo work and are
		// removed again just before the save.
		if( xverb.equals("annulla") )
		{
			IResponse resp;
			if ( (resp = xmlDoc.loadAndLock()) != null )
				return resp;
				
			log.info( "Documento_response.exec(): adding fasc. CCs to loaded document..." );
			GenericUtils.inserisciCCFascicolo( rq.connessione, xmlDoc.getDocument(), false );
			Protocollo protocollo =
				new Protocollo( xmlDoc.getDocument(), data, ora, rq.packageName, rq.appName );

			repManager.initializeByRights( personalRightsEnc );
			protocollo.setRepertori( repManager );

			int r = protocollo.annullaDoc(
				doc_responseText, realUserRightsPath, cod_sede, codUff, codPersona, doceditUOR,
				personalRights, personalRightsEnc, specificAppCode,
				specificDbCode, nomePersonaUff, groups, mansioni, multiSocieta );

			// Workflows are closed, the check is run and the document is saved only when
			// annullaDoc returns 1; any other result only releases the lock.
			if ( r == 1 )
			{
				log.debug( "Documento_response.exec(): looking for active wf instances to be closed..." );
				WorkflowImpl wi = new WorkflowImpl();
				WorkflowManager wm = new WorkflowManager( rq, this, wi, null, null, -1, null, null, false, null );
				
				WorkflowUtils.closeActiveWorkflows
					( xmlDoc.getDocument(), null, wm, true, wi,
						readProperty( "wfArchiveName", "xdocwayproc" ), rq.connessione );
			
				GenericXMLBuilder xmlBuilder =
					(GenericXMLBuilder) loadClassFromProperty("AnnullaBeforeSaving", null, null);
				// If the specific check throws, the lock taken by loadAndLock is released before
				// the error response goes back.
				try
				{
					specificXmlCheck( xmlBuilder, xmlDoc.getDocument() );
				} 
				catch (Throwable t) 
				{
					xmlDoc.unlock();
					return createErrorResp("", t.getMessage(), "", "", "history");
				}

				log.info( "Documento_response.exec(): removing fasc. CCs from document before saving..." );
				int fascCCsRemoved =
					GenericUtils.rimuoviCCFascicolo( xmlDoc.getDocument() );
				log.info( "Documento_response.exec(): removed " + fascCCsRemoved + " fasc. CCs" );

				if ( (resp = xmlDoc.save()) != null )
					return resp;
			}
			else xmlDoc.unlock();

			// Both the saved path and the unlocked path reach the final return of exec with this
			// text and verb.
			doc_responseText = "_CLOSE_";
			xxverb = "@openAnnullaPage"; // attenzione! no return this;
		}
		else // xverb.equals("openAnnullaPage")
		{
			//TODO - gestire lock?
			xmlDoc.load();
			XMLDocumento documentToAnn = xmlDoc.getDocument();
			responseDocument.insertXPath
			("/doc/oggetto",documentToAnn.getElementText("/doc/oggetto"));
			responseDocument.insertXPath
			("/doc/@num_prot",
			documentToAnn.getAttributeValue("/doc/@num_prot"));
			responseDocument.insertXPath
				("/doc/@data_prot",GenericUtils.dateFormat(documentToAnn.getAttributeValue("/doc/@data_prot")));
			if(documentToAnn.isXPathFound("/doc/autore"))
			{
				responseDocument.insertXPath
				("/doc/mitt_dest",
				documentToAnn.getElementText("/doc/autore"));
			}
			// The external reference's name gets ",address" appended when an address exists. For
			// example, name "A" with address "B" gives "A,B".
			if(documentToAnn.isXPathFound("/doc/rif_esterni/rif/nome"))
			{
				String mitt_dest =
					documentToAnn.getElementText("/doc/rif_esterni/rif/nome");
				mitt_dest += documentToAnn.isXPathFound("/doc/rif_esterni/rif/indirizzo") ?
					"," + documentToAnn.getElementText("/doc/rif_esterni/rif/indirizzo") : "";
				 responseDocument.insertXPath("/doc/mitt_dest", mitt_dest);
			}
		}
	}
    else if (xverb.equals("valida"))
	{
		Date data_obj = new Date();
		String data = GenericUtils.getData(data_obj);
		String ora = GenericUtils.getOra(data_obj);
		XmlDoc xmlDoc = new XmlDoc("", position, physDoc, rq);
		IResponse resp;
		if ( (resp = xmlDoc.loadAndLock()) != null )
			return resp;

		log.info( "Documento_response.exec(): adding fasc. CCs to loaded document..." );
		GenericUtils.inserisciCCFascicolo( rq.connessione, xmlDoc.getDocument(), false );

		Protocollo protocollo =
			new Protocollo( xmlDoc.getDocument(), data, ora, rq.packageName, rq.appName );
		
		int r = protocollo.validaDoc(
			realUserRightsPath, cod_sede, codUff, codPersona, doceditUOR,
			personalRights, personalRightsEnc, specificAppCode,
			specificDbCode, nomePersonaUff, groups );
		
		// As in the cancel branch, CCs are removed and the document is saved only when the result
		// is 1; otherwise the lock is released.
		if ( r == 1 )
		{
			log.info( "Documento_response.exec(): removing fasc. CCs from document before saving..." );
			int fascCCsRemoved =
				GenericUtils.rimuoviCCFascicolo( xmlDoc.getDocument() );
			log.info( "Documento_response.exec(): removed " + fascCCsRemoved + " fasc. CCs" );
			if ( (resp = xmlDoc.save()) != null )
				return resp;
		}
		else
		{
			xmlDoc.unlock();
		}

// with a selection, move on to the next document if there is one
int position_ = selId.length() > 0 ?
	position < foundCount - 1 ? ++position : position : physDoc - 1;
// With a selection, position 3 of 5 found becomes 4, while position 4 of 5 stays 4. The ++ also
// changes the position field. Without a selection the index is physDoc - 1.
Showdoc docResponse = (Showdoc)rq.buildResponse("showdoc");
docResponse.exec( "", selId, foundCount, position_ );
return docResponse;
	}
    else if (xverb.equals("fileversions"))
{
// A positive physDoc loads by physical number; otherwise the document is found through selId and
// position.
XmlDoc xmlDoc = physDoc > 0 ?
	new XmlDoc( "", position, physDoc, rq.connessione ) :
	new XmlDoc( selId, position, -1, rq.connessione );
xmlDoc.load(0);

theDocument = xmlDoc.getDocument();

Files files = new Files( theDocument, "", "", rq, this );
// After the chosen version is selected and the file ids are encrypted, this is returned, so
// sendContent writes theDocument.
files.selectFileVersion( attach );

Documento.encryptFileId( theDocument );

//Modifico la response, invierà un documento che prima non c'era
return this;
}
    else if (xverb.equals("invioTelematico"))
    {
		// postitPos defaults to -1 when absent.
		int rifPosition = rq.readParameterValue("postitPos", -1);
        Interoperabilita.invioSegnatura(rq.connessione, physDoc, rifPosition);
        
        // Unlike valida, this keeps the current position instead of moving on to the next
        // document.
        int position_ = selId.length() > 0 ? position : physDoc - 1;
        //TODO la response deve ritornare i dati protocollemento
		Showdoc docResponse = (Showdoc)rq.buildResponse("showdoc");
		docResponse.warnings += "Invio telematico effettuato con successo";
		docResponse.setReloadPrevent( "", selId, foundCount, position_ );
				
		return docResponse;
    }
    else if (xverb.equals("invioTelematicoWSDestIntMultiplo"))
    {
        // -1 is passed as the position here, in place of a value read from the request.
        Interoperabilita.invioSegnaturaWSDestInt(rq.connessione, physDoc, -1, nomeUff, nomePersona);
        
        int position_ = selId.length() > 0 ? position : physDoc - 1;
        //TODO la response deve ritornare i dati protocollemento
		Showdoc docResponse = (Showdoc)rq.buildResponse("showdoc");
		docResponse.warnings += "Invio telematico effettuato con successo";
		docResponse.setReloadPrevent( "", selId, foundCount, position_ );
				
		return docResponse;
    }
    else if (xverb.equals("invioTelematicoPECMultiplo"))
    {
        Interoperabilita.invioSegnaturaPECMultiplo(rq.connessione, physDoc);
        
        int position_ = selId.length() > 0 ? position : physDoc - 1;
        //TODO la response deve ritornare i dati protocollemento
		Showdoc docResponse = (Showdoc)rq.buildResponse("showdoc");
		docResponse.warnings += "Invio telematico effettuato con successo";
		docResponse.setReloadPrevent( "", selId, foundCount, position_ );
				
		return docResponse;
    }

	return this;
}

public void sendAttributes( Writer w ) throws IOException
{
	super.sendAttributes( w );
	sendAttribute( w, doc_responseTextTupleName, doc_responseText );
	// attach is only set by exec(xverb, attach, fileName), so the three file attributes are
	// written only after that call.
	if( attach != null )
	{
		sendAttribute( w, attachTupleName, attach );
		sendAttribute( w, fileNameTupleName, fileName );
		sendAttribute( w, loadAttachTupleName, loadAttach );
	}

	sendAttribute( w, "wfId", wfId );
	sendAttribute( w, "wfAction", wfAction );
	sendAttribute( w, "wfDoc", wfDoc );
	sendAttribute( w, "wfText", wfText );
	sendAttribute( w, "wfLock", wfLock );
	sendAttribute( w, "wfSelId", wfSelId );
	sendAttribute( w, "wfPos", String.valueOf( wfPos ) );
	sendAttribute( w, "wfFCount", String.valueOf( wfFCount ) );
	String n;
	// The property "sizeMaxFile(KB)" is sent as the attribute "sizeMaxFile", and only when it is
	// not empty.
	if( (n = readProperty( "sizeMaxFile(KB)", "" )).length() > 0 )
		sendAttribute( w, "sizeMaxFile", n );
	
	sendAttribute( w, "convReq", convRequested );


	sendAttribute( w, "allowedChkinExtensions", allowedChkinExtensions );
}

public void sendContent( Writer w ) throws Exception
	{
super.sendContent( w );

	// Only the fileversions branch fills theDocument, so every other verb adds nothing after the
	// base content.
	w.write( theDocument != null ?
		theDocument.getStringDocument() : "" );
}
public void setAllowedChkinExtensions( String extList )
{
	allowedChkinExtensions = extList;
}
public String getAllowedChkinExtensions()
{
	return allowedChkinExtensions;
}

}
