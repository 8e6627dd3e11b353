/*
 * Starts document exports and delivers their result. exec dispatches on the verb: exportCSV and
 * every verb other than getfile start a background ExportDocs job through a loading bar response.
 * getfile does nothing in exec, and send then streams a zip built from stored files. For range and
 * selection exports, startExport parses the rangeDocs parameter into the fields below. The export
 * type, together with the field lists or the XSL filter URL, selects the constructor arguments,
 * and the range kind selects which ExportDocs method runs. startExport fills the fields that
 * getConstructorArgsForExport reads, so it must run first.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.broker.BinData;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Text;

import java.io.File;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Exportdocs_response extends Response {

    /**
     * Entry name given inside the zip to the attachments file, whatever its stored name.
     */
    private String sExpAttachments = "attachments.simultar.gz";
    protected final String TUPLA_RANGEDOCS = "rangeDocs";
    protected final String TUPLA_EXCLFIELDS = "exclusionFields";
    protected final String TUPLA_INCLFIELDS = "inclusionFields";
    
    /**
     * Raw pipe-separated tuples that startExport reads from the request.
     */
    private String sTuplaRangeDocs = "";
    private String sTuplaExclFields = "";
    private String sTuplaInclFields = "";

    private String sSelId = "";
    private String sTypeRange = "";
    private Boolean boolAttachments = new Boolean(false);
    private Integer intTypeExp = new Integer(0);
    private Integer intRange_From = new Integer(0);
    private Integer intRange_To = new Integer(0);
    private Integer intSelId = new Integer(0);
    
	/**
	 * Field lists passed to ExportDocs; each stays empty unless its parameter contains a pipe.
	 */
	private Vector exclusionList = new Vector();
    private Vector inclusionList = new Vector();
    
	/**
	 * Set only when an XSL filter name is given; it is then passed in place of the field lists.
	 */
	protected String xslExportFilterUrl;


    public Exportdocs_response(Request req, IResponseContext ctx) throws Exception {
        super(req, ctx);
        super.exec();
    }

    /**
    * Metodo per l'aggiunta di file all'interno del pacchetto
    */

    private void addFileToPackage(ZipOutputStream out, String sPathFile, String sRenameFile)
        throws Exception {
        // The entry name is sRenameFile if that is non-empty, otherwise the part of sPathFile
        // after the last separator.
        String sFileName = "";
        if (!sRenameFile.equals("")) sFileName = sRenameFile;
        else sFileName = getFileName(sPathFile);

        //caricamento del file in memoria
        log.debug("Exportdocs_response.addFileToPackage(): getting file \"" + sPathFile + "\"...");
        // The file is read through the broker from rq.highwayDb, not from disk.
        BinData binData =
            rq.connessione.getBroker().getAttachData(
                rq.connessione.getConnection(), rq.highwayDb, sPathFile, false);
        log.debug("Exportdocs_response.addFileToPackage(): " + binData.length + " bytes loaded");
        byte[] arByte = binData.content;
        int dataOffset = 0;
        // i dati iniziano dopo il primo byte nullo
        while (arByte[dataOffset] != (byte) 0x00) {
            dataOffset++;
        }
        log.debug("Exportdocs_response.addFileToPackage(): adding file to package...");
        out.putNextEntry(new ZipEntry(sFileName));
        // Skips the zero byte itself: for content a b c 0 D A T A the loop stops at index 3 and
        // writing starts at index 4.
        dataOffset++;
        out.write(arByte, dataOffset, binData.length);
        out.flush();
        out.closeEntry();
    }

    /**
    * Metodo che prende come parametri due file e li aggiunge in un altro pacchetto compresso
    */

    private void getPackageZip(String sRefFile, String sRefFileAttachments, OutputStream os) {
        // Writes the main file and, when sRefFileAttachments is non-empty, the attachments file
        // under the fixed name into one zip on os. Exceptions are logged and not rethrown, so send
        // still flushes and closes the stream afterwards.
        try {
            // Stream for the ZIP file
            ZipOutputStream out = new ZipOutputStream(os);

            //inserimento del file txt nel pacchetto
            addFileToPackage(out, sRefFile, "");

            if (sRefFileAttachments.length() != 0) {
                //inserimento del file degli allegati nel pacchetto
                addFileToPackage(out, sRefFileAttachments, sExpAttachments);
            }

            // Closing the ZipOutputStream finishes the archive by writing its central directory,
            // and also closes os.
            out.close();
        } catch (Exception e) {
            log.error("Exportdocs_response.getPackageZip(): got exception:", e);
        }
    }

    /**
    * Se viene scelta la modalità di scarico dei file, i file vengono zippati assieme.
    */

    public void send() throws Exception {
        // Only getfile writes the zip directly; every other verb uses the base send.
        if (xverb.equals("getfile")) {
            try {
                String sRefFile = "";
                String sRefAttachFile = "";
                String sFileName = "";
                String sPathFile = "";

                sRefFile = rq.readParameterValue("id");
                sRefAttachFile = rq.readParameterValue("attachments");

                // The download is named package.zip after the folder holding the id file; only
                // that name is used, because the zip is streamed rather than saved at this path.
                String sParentFolder = new File(sRefFile).getParent();
                sPathFile = sParentFolder + File.separator + "package.zip";

                sFileName = getFileName(sPathFile);

                log.debug("Exportdocs_response.send(): setting \"ContentType\" to: application/zip");
                setContentType("application/zip");

                log.debug("Exportdocs_response.send(): clearing \"Pragma\" header");
                setHeader("Pragma", "");

                log.debug("Exportdocs_response.send(): setting \"Cache-Control\" to: private");
                setHeader("Cache-Control", "private");

                log.debug("Exportdocs_response.send(): setting \"Content-Disposition\" to: inline; filename=\""+sFileName+"\"");
                setHeader("Content-Disposition", "inline; filename=\"" + sFileName + "\"");

                OutputStream outputStream = getOutputStream();
                log.debug("Exportdocs_response.send(): sending zip file \""+sFileName+"\"...");
                getPackageZip(sRefFile, sRefAttachFile, outputStream);

                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                log.error("Exportdocs_response.send(): got exception:", e);
                // Any failure is logged and rethrown as an SQLException that carries only the
                // message.
                throw new SQLException(e.getMessage());
            }
        } else {
            super.send();
        }
    }

    /**
    * Ricerca del nome file
    */

    private String getFileName(String sId) {
        // Returns the text after the last File.separator; with no separator lastIndexOf gives -1,
        // so the whole string comes back.
        String sRet = "";
        String sSearch = "";

        sSearch = File.separator;
        sRet = sId.substring(sId.lastIndexOf(sSearch) + 1);

        return sRet;
    }

    /**
    * Start del processo di esportazione
    */

    public IResponse exec() throws Exception {
        // exportCSV and getfile are checked first; any other verb, including an unknown one,
        // starts a range or selection export.
        if (xverb.equals("exportCSV")) {
            return startExportCSV();
        } else if (!xverb.equals("getfile")) { //in getfile non serve istanziare la loadingbar
            return startExport();
        }
        return this;
    }
    
    protected IResponse startExportCSV() throws Exception{
	    // The CSV job receives selRac when it is non-empty, otherwise selId, plus the user's
	    // rights, office, group and special-fascicoli data. loadingbar.exec follows the launch,
	    // and the loading bar becomes the response.
	    Loadingbar loadingbar = (Loadingbar)rq.buildResponse("loadingbar");
	    Object[] constructorArgs = new Object[]{rq.connessione};
		Object[] methodArgs = new Object[]{ (selRac.length()==0 ? selId : selRac), klRac, repManager, personalRightsEnc,
			 cod_sede, codUff, codPersona, showdocUOR, personalRights, specificAppCode, specificDbCode, groups, getSpecificAppPropertyListWithDb("fascicoliSpeciali", specificAppName, rq.connessione.getDb()),
			 mansioni, multiSocieta};
		//Loadingbar	
	    loadingbar.launchObserver("it.quarozo.apps.generic.ExportDocs", "exportCSV",
			"Esportazione in CSV", constructorArgs, methodArgs);
		loadingbar.exec("");
		return loadingbar;    
    }

    protected IResponse startExport() throws Exception {
        sTuplaRangeDocs = rq.readParameterValue(TUPLA_RANGEDOCS, "");
        sTuplaExclFields = rq.readParameterValue(TUPLA_EXCLFIELDS, "");
        sTuplaInclFields = rq.readParameterValue(TUPLA_INCLFIELDS, "");
        log.debug("sTuplaRangeDocs= " + sTuplaRangeDocs);
        log.debug("sTuplaExclFields= " + sTuplaExclFields);
        log.debug("sTuplaInclFields= " + sTuplaInclFields);

        // rangeDocs holds six pipe-separated values read by fixed position: export type, selection
        // id, range start, range end, range kind and attachments flag, for example
        // 1|ab12|1|50|range|true.
        Vector tmpVect = Text.split(sTuplaRangeDocs, "|");

        intTypeExp = Integer.valueOf((String) tmpVect.get(0));
        sSelId = (String) tmpVect.get(1);
        intRange_From = Integer.valueOf((String) tmpVect.get(2));
        intRange_To = Integer.valueOf((String) tmpVect.get(3));
        sTypeRange = (String) tmpVect.get(4);
        // new Boolean(String) is true only for the text true, ignoring case; any other value means
        // no attachments.
        boolAttachments = new Boolean((String) tmpVect.get(5));

        xslExportFilterUrl = rq.readParameterValue("xslExportFilterName", "");
        // An XSL filter name forces export type 3, and the inclusion and exclusion parameters are
        // then not split.
        if (xslExportFilterUrl.length() > 0) {
            // esportazione tramite filtro xsl
            intTypeExp = new Integer(3);
            xslExportFilterUrl = createXslExportFilterUrl(xslExportFilterUrl);
        } else {
            if (sTuplaExclFields.indexOf("|") != -1) {
                exclusionList = Text.split(sTuplaExclFields, "|");
            }
            if (sTuplaInclFields.indexOf("|") != -1) {
                inclusionList = Text.split(sTuplaInclFields, "|");
            }
        }
		Loadingbar lb = (Loadingbar) rq.buildResponse("loadingbar");
		Object[] constructorArgs = this.getConstructorArgsForExport((int)intTypeExp.intValue());
		// range runs doExportRange with the bounds. selection first counts the selected documents
		// through getSearch and runs doExportSelection with that count. Any other range kind
		// launches nothing before lb.exec.
		if(sTypeRange.equals("range")) {
		    Object[] methodArgs = new Object[]{ intRange_From, intRange_To, intTypeExp, boolAttachments };
		    lb.launchObserver("it.quarozo.apps.generic.ExportDocs", "doExportRange", "export from " + extrawayArchive, constructorArgs,
		            methodArgs);
		} else if(sTypeRange.equals("selection")) {
			QueryResult qr = getSearch(rq, extrawayArchive, selId);
			intSelId = new Integer(qr.elements);
		    Object[] methodArgs = new Object[]{ sSelId, intSelId, intTypeExp, boolAttachments };
		    lb.launchObserver("it.quarozo.apps.generic.ExportDocs", "doExportSelection", "export from " + extrawayArchive , constructorArgs,
		            methodArgs);
		}
		lb.exec("");
		return lb;
    }
    
    /**
     * Type 3 passes the XSL filter URL where the other types pass the exclusion and inclusion
     * lists; the remaining user arguments are the same.
     */
    protected Object[] getConstructorArgsForExport(int exportType) {
    	if (exportType == 3) {
			return new Object[] {
			        rq.connessione, this.xslExportFilterUrl, nomePersonaUff, codPersona, specificAppCode, specificDbCode, personalRightsEnc, personalRights   
			};	
    	}
    	
		return new Object[] {
		        rq.connessione, this.exclusionList, this.inclusionList, nomePersonaUff, codPersona, specificAppCode, specificDbCode, personalRightsEnc, personalRights   
		};		
    }
    
    protected String createXslExportFilterUrl(String xslExportFilterName) {
		// Names containing .. or % are refused: .. could reach outside the exportXslFilters
		// folder, and % could clash with the placeholders replaced below.
		if (xslExportFilterName.indexOf("..") != -1 || xslExportFilterName.indexOf('%') != -1) {
			throw new IllegalArgumentException("Invalid xsl export filter name: " + xslExportFilterName);
		}
		String basePath = realPath(".").replaceAll("\\\\", "/");
		
		if (basePath.endsWith(".")) {
			basePath = basePath.substring(0, basePath.length() -1);
		}
		
		String xslExportFilterUrl = 
				"file:///" + basePath + "application/%APP_NAME%/formatter/factory/%ARCH_NAME%/exportXslFilters/" + xslExportFilterName;

		// The placeholders are filled with the application name and with rq.highwayDb as the
		// archive name.
		xslExportFilterUrl = xslExportFilterUrl.replaceAll("%APP_NAME%", this.specificAppName);
		xslExportFilterUrl = xslExportFilterUrl.replaceAll("%ARCH_NAME%", rq.highwayDb);
		
		log.debug("Exportdocs_response.createXslExportFilterUrl(): returning: " + xslExportFilterUrl);
		
		return xslExportFilterUrl;
    }
}
