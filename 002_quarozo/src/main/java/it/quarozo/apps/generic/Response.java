/*
 * Builds the XML response for each request of the generic web application: the constructor
 * attaches an optional decorator and refreshes the search state held in the session; exec then
 * reaches _exec, which reads the request parameters, connects to the archive, loads or restores
 * the user's encrypted rights and runs the access checks. The send methods then write the root
 * attributes and the response document. Each public entry point (exec, sendAttributes,
 * sendAttribute, sendContent, openRootElement, closeRootElement, both send) forwards to the
 * decorator, which is this object unless an extension class is configured, so overrides belong in
 * the underscore-prefixed methods. Attribute writing and helpers such as Search, addUORNames and
 * the personal-view lookups read instance fields that _exec fills, so _exec must run first.
 */
package it.quarozo.apps.generic;

import com.tredi.extraway.ir.ArchiveConnection;
import com.tredi.extraway.ir.ArchiveManager;

import it.quarozo.application.Context;
import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.code.CryptoUtils;
import it.quarozo.apps.code.PersonalRights;
import it.quarozo.apps.code.Rights;
import it.quarozo.apps.code.SessionManager;
import it.quarozo.apps.generic.ext.IDecorated;
import it.quarozo.apps.generic.ext.IDecorator;
import it.quarozo.apps.generic.ext.IResponseDecorator;
import it.quarozo.apps.generic.queues.FailedEmailQueue;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.db.Db;
import it.quarozo.db.Doc;
import it.quarozo.db.QueryResult;
import it.quarozo.db.Title;
import it.quarozo.util.Text;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Implements both sides of the decorator contract: as IDecorated it accepts a decorator through
 * setDecorator, and as IResponseDecorator it supplies the underscore-prefixed default behaviour
 * that the forwarding methods end up in when no extension replaces it.
 */
public class Response extends it.quarozo.application.Response implements IResponseDecorator, IDecorated {

	/**
	 * The session key is this prefix plus "_" plus the request's database name, so one HTTP
	 * session keeps a separate search hierarchy for each archive.
	 */
	private static final String SEARCH_HIERARCHY_NAME_PREFIX = "SearchHierarchy";
	protected SearchHierarchy sHierarchy = null;
	/**
	 * Used with the same "_" plus database naming to keep the per-archive display mode ("none" by
	 * default) in the session.
	 */
	protected final static String SEARCH_DISPLAY_NAME_PREFIX = "SearchDisplay";


	protected final static String languageType_ITALIAN = "it";
	protected final static String languageType_ENGLISH = "en";
	protected final static String languageType_SPANISH = "es";

	/**
	 * The "<language>" token is kept literally in this default; it is the fallback for both the
	 * application-specific and the generic error model file properties read in _exec.
	 */
	protected static final String model_ERR_FILE = "error_<language>.xml";
	protected final String defaultAppLanguagePropertyName = "DefaultLang";
	protected String defaultAppLanguage;
	protected final String languageMarkerPropertyName = "LangElement";
	protected String languageMarkerElementName;
	protected String languageMarkerAttributeName;
	protected final String enumerateLanguagesPropertyName = "EnumerateLanguages";
	protected boolean enumerateLanguages;
	/**
	 * Attribute name under which the resolved "element@attribute" language marker is sent back to
	 * the client.
	 */
	protected String languageMarkerTupleName = "languageMarker";
	protected String languageMarkerTupleValue;
	protected final String thMultilangNavPropertyName = "thMultilangNav";
	protected boolean doThMultilangNav;
	public static final String cPathTupleName = "cPath";
	public String cPath;
	public static final String assegnaLinkFasc_tupleName = "bAssegnaLinkFasc";
	public String assegnaLinkFasc;
	protected String strCurrentLanguage = "";
	/**
	 * These paths and file names are static yet rewritten by every _exec call, and the values are
	 * then handed to ErrorMessages.setParameters.
	 */
	protected static String strPathSpecific = "";
	protected static String strPathGeneric = "";
	protected static String strModelFileErrSpecific = "";
	protected static String strModelFileErrGeneric =  "";

	//La property utilizzata per indicare la directory in cui si trovano i xml di model.
	protected static final String appRootPathPropertyName = "applicationRootPath";

	//La property utilizzata per indicare il nome del file error_<lingua>.xml
	//contenente i messaggi di errore del servlet.
	protected static final String appModelErrorFilePropertyName = "applicationModelErrFile";
	protected static final String defaultAppRootPathPropertyValue = "";

	protected static String strFileErrNameNoFormatted = "";
	protected static String strRelativePathFileErr    = "";

	/**
	 * Bit 256 of the query options: Search clears it before calling the broker and strips the
	 * stoplist from the query instead.
	 */
	public final int responseFIND_WITHNULLSTP = 256;

	protected static final String appName = "generic";
	protected static final String appPath = "it.quarozo.apps.";
	/**
	 * Evaluates to "it.quarozo.apps.generic", so propertyFilename below becomes
	 * "it.quarozo.apps.generic.properties".
	 */
	protected static final String className = appPath + appName;
	//the specific app name --> used mostly to retrieve properties
	protected String specificAppName = "";
	//the following member variables contain the applications and databases acls codes
	public String specificAppCode = "";
	public String specificDbCode = "";
	
	//************************ STATICS ************************

	//tupla che contiene il verbo.
	static final String verbTupleName = "verb";
	
	//tupla che contiene il nome del verbo successivo.
	static final String xverbTupleName = "xverb";

	//tupla contenente l'utente che richiede la connessione.
	static final String userTupleName = "user";

	//tupla contenente la password fornita nella connessione.
	static final String pwdTupleName = "pwd";

	//tupla contenente l'host extraway fornito nella connessione.
	static final String hostTupleName = "host";

	//tupla contenente il nome del database.
	static final String dbTupleName = "db";

	//tupla contenente il nome della tabella fornita nella connessione.
	static final String dbTableTupleName = "dbTable";

	//tupla contenente il numero della porta fornita nella connessione.
	static final String portTupleName = "port";

	//contiene l'id dell'ultima ricerca effettuata.
	static final String selidTupleName = "selid";

	//contiene il nome della tabella della ricerca precedente.
	static final String selTableTupleName = "selTable";
	
	protected static final String thBackPageTupleName = "thBackPage"; 
	protected String thBackPage;

	protected static final String thVOptionsTupleName = "thVOptions";
	protected String thVOptions;
	
	//nome della property che indica la root generale.
	protected static final String rootPathPropertyName = "defaultRootPath";

	//nome della property che indica la lingua utilizzata per i messaggi di errore.
	protected static final String languagePropertyName = "language";

	//nome della property che contiene il nome del file di errori.
	protected static final String modelErrorFilePropertyName = "modelErrFile";
	
	/**
	 * Version printed by the static initializer when the class is loaded.
	 */
	protected static final String versionString = "1.3.1";
	
	protected static final String propertyFilename =  className + ".properties";
	
	//nome della property che contiene il path relativo al file che contiene i
	//diritti personali dell'utente.
	protected static final String userRightsPathPropertyName  = "userRightsPath";
	
	//nome della property che contiene il nome dell'eventuale file di keystore ssl, utilizzato per stabilire
	//le connessioni ssl.
	protected static final String sslTrustStorePropertyName = "sslTrustStore";
	
	protected static final String defaultUserRightsPathPropertyValue = "";
	
	//name of the property indicating the name of the acl database.
	protected static final String accessControlListPropertyName = "accessControlList";
	
	//the default acl database
	protected static final String defaultAccessControlListPropertyValue = "acl";
	protected static final String defaultSslTrustStorePropertyValue = "";
	//the acl extraway database (computed at runtime)
	protected String accessControlListPropertyValue = null;

	//path reale in cui si trovano i diritti personali dell'utente.
	protected String realUserRightsPath = null;

	//package name
	private static final String packageName = "apps";

	//the default application name
	private static final String defaultAppName = "generic";
	
	//tells if the persistent fields already contain old data
	private boolean hasPersistentFields = false;

	//the time lag within which persistent data across http sessions are stored (in minutes)
	protected static final String defaultFieldStoreLifeTimePropertyValue = "45";

	//contains the value of the ssl trust store property needed within the static block.
	//NOTE: THIS IS **NOT** THE VALUE ACTUALLY USED AFTER THE STATIC BLOCK!
	//The actual value is computed within the static block from this one (relative
	//paths are resolved against the classpath root).
	protected final static String sslTrustStorePropertyValue = getProperties(packageName, defaultAppName)
																.getProperty(sslTrustStorePropertyName, defaultSslTrustStorePropertyValue);
	
	//determines if we are in administration mode
	private static boolean administrationMode = false;

	//tells if the failedEmailQueue thread has been started
	private static boolean failedEmailQueueThreadChecked = false;
	
	//************************ END OF STATICS ************************

	protected String qextRifintLookup = "";

	//***********************************************************************
	//Variabili per la gestione del repertorio
	//***********************************************************************

	final int optHasFileList = 1;
	final int optHasFullHier = 2;

	//contiene il flag delle opzioni del verbo che creano la query di ricerca
	final String optTupleName = "opt";
	/**
	 * Raw "opt" request value, echoed back unchanged as the "opt" attribute.
	 */
	int optTupleValue = 0;

	//parametri per il controllo della paginazione delle ricerche
	final String docStartTupleName = "docStart";
	final String hierCountTupleName = "hierCount";
	final String hierStatusTupleName = "hierStatus";

	//valori di default della paginazione
	final int docStartDefaultValue = 0;
	/**
	 * Paging defaults: hierCount falls back to the hierCount property or 24, and _exec passes 2
	 * and Integer.MAX_VALUE as its bounds to checkParameterValue.
	 */
	final int hierCountDefaultValue = 24;
	final int hierCountMinValue = 2;
	final int hierCountMaxValue = Integer.MAX_VALUE;
	final String hierStatusDefaultValue = "0" ;

	// attributi utilizzati per il calcolo del peso degli oggetti hier
	final String maxFrequencyTupleName = "maxFreq";
	final String minFrequencyTupleName = "minFreq";
	final String resolutionTupleName = "minRes";

	//campi per l'esportazione di una collezione
	final String cNameTupleName = "cName";
	final String cIdTupleName = "cId";
	final String cCountTupleName = "cCount";

	//tupla per sapere se la collezione in oggetto è application private, database private o public
	public static final String cIsPublicTupleName = "cIsPublic";
	
	//param for extra data
	public static final String customTupleName = "_cd";
	/**
	 * Holds '&'-separated name=value pairs from the "_cd" parameter;
	 * getParameterFromCustomTupleValue and setParameterFromCustomTupleValue read and edit it, and
	 * _sendAttributes echoes it back wrapped in '&'.
	 */
	protected String customTupleValue;

	// header per http che contiene il selid attuale
	final String httpHwSelid = "Hw-Selid";

	//estensioni speciali della query
	protected static final String findExtension = "[{find";
	/**
	 * Query extension markers: the three commands all start with "[{find" and end at "}]", and
	 * queryDescription and matchExtension use them to find and balance nested extensions.
	 */
	protected static final String findHierCommand = findExtension + "Hier ";
	protected static final String findProjCommand = findExtension + "Proj ";
	protected static final String findQueryCommand = findExtension + "Query ";
	protected static final String stopExtCommand = "}]";

	//***********************************************************************
	//Variabili per la ricerca extraway
	//***********************************************************************

	protected String cNameTupleValue;
	protected String cIdTupleValue;
	protected String cCountTupleValue;
	protected String cIsPublicTupleValue;

	/**
	 * Frequency bounds for hier weighting; _exec sets the maximum to the archive's total document
	 * count, the minimum to 1 and the resolution to -1.
	 */
	int maxFrequency;
	int minFrequency;
	int minRes;

	protected String encoding = "iso-8859-1";
	final String userRightsTupleName = "userRights";

	/**
	 * Encrypted user-rights string; it is one of the cached persistent fields, and _exec decrypts
	 * it into plainUserRights on both the cache-hit and cache-miss paths.
	 */
	public String userRightsEnc = "";
	protected String plainUserRights;


	String personalRightsTupleName = "acl";
	
	//the personal rights (encrypted, as loaded from permanent memory)
	public String personalRightsEnc = "";
	
	protected String plainPersonalRights;
	
	//the personal rights raw data
	public PersonalRights personalRights;
	
	//application preferences (varies depending on the application)
	public int appPreferences = 0;
	protected String appPreferencesTupleName = "appPreferences";
	
	//application string preferences (varies depending on the application)
	public String appStringPreferences = "";
	protected String appStringPreferencesTupleName = "appStringPreferences";
	
	//the application and database security codes (encrypted)
	public String specificAppCodeEnc="";
	/**
	 * Encrypted copies of the application and database ACL codes; these, not the plain codes, are
	 * cached, and _exec rebuilds specificAppCode and specificDbCode from them.
	 */
	public String specificDbCodeEnc="";


	final String showdocUORTupleName = "showdocUOR";
	public String showdocUOREnc = "";
	protected String showdocUOR;

	final String showdocUORComplTupleName = "showdocUORCompl";
	public String showdocUORComplEnc = "";
	protected String showdocUORCompl;
	
	final String doceditUORTupleName = "doceditUOR";
	public String doceditUOREnc = "";
	protected String doceditUOR;
	
	final String docInGestioneUORTupleName = "docInGestioneUOR";
	/**
	 * Comma-separated office codes after rights evaluation, then rewritten by addUORNames into
	 * "code|name" entries joined by 'ç'; sent only when non-empty.
	 */
	public String docInGestioneUOR = "";
	
	//this is one of the possible "gestiteUOR" selected by the current user
	public String uorInGestioneSelected = "";


	protected String verb;
	protected String xverb;
	/**
	 * The next verb; _sendAttributes sends this value under the attribute name "xverb".
	 */
	protected String xxverb;
	//contiene il nome della pagina di destinazione.
	protected String destPage;

	public String dbTable;
	protected String oldTable;
	
	//stores all the warnings that occurred during verb evaluation
	public String warnings = "";
	final String warningsTupleName = "warnings";

	//contiene il tipo di vista
	protected String view;
	
	final String viewTupleName = "view";

	//attributo che contiene il tipo di operazione da fare
	public String toDo;	
	final String toDoTupleName = "toDo";

	//attributo che contiene il tipo di Flap
	protected String flap;
	final String flapTupleName = "flap";
	
	protected String qordIdx;
	final String qordIdxTupleName = "qordIdx";

	protected String qordIdx1;
	final String qordIdx1TupleName = "qordIdx1";

	//attributo che contiene la property colsSize utilizzata per la legenda colonne lineari
	protected String colsSize;
	final String colsSizeTupleName = "colsSize";

	//attributo che contiene il parametro stpTitle
	protected String stpTitle;
	final String stpTitleTupleName = "stpTitle";

	//repertori gestiti
	protected Repertori repManager = new Repertori();

	int hierCount;

	int docStart;

	String hierStatus;


	//Informazioni dell'utente (impostate dopo il login)
	protected String decryptedUserName;
	protected String decryptedUserAddr;
	protected String nomeUff;
	protected String codUff;
	protected String nomePersona;
	protected String nomePersonaUff;
	protected String codPersona;
	/**
	 * After _exec this holds " [address]" or an empty string; getMittente strips the two leading
	 * characters and the trailing bracket to get the bare address.
	 */
	protected String email;
	protected String cod_sede;
	/**
	 * Built in _exec as "name (office)" plus the bracketed email and "%qualification%" when those
	 * are non-empty.
	 */
	protected String userInfo;
	final String userInfoTupleName = "userInfo";
	protected String qualifica;
	protected String mansioni;
	protected String multiSocieta;
	final String mansioniTupleName = "mansioni";
	protected String respUORnames;
	final String respUORnamesTupleName = "respUOR";
	protected String groups;
	final String groupsTupleName = "groups";
	
	final String languageTupleName = "language";

	protected String enableIW;
	public final String enableIWTupleName = "enableIW";
	
	protected String currentYear;
	
	//in formato yyyyMMdd
	protected String currentDate;
	
	protected String currentTime;

	public final String physDocTupleName = "physDoc";

	protected String browser;
	public final String browserTupleName = "browser";
	
	protected String printTemplate;
	final String printTemplateTupleName = "printTemplate";



	/**
	 * Created fresh at the start of every _exec; addFunctionality, addNostosWorkflow and
	 * subclasses add to it, and _sendContent serialises it.
	 */
	protected XMLDocumento responseDocument = null;

	protected int httpPort;
	protected String httpHost;
	/**
	 * Agent URI of this request; it is attached to LoginException and MultiSocietyException so the
	 * client can be sent back to it.
	 */
	protected String theURI ;

	protected String extrawayHost;
	protected int extrawayPort;
	protected String extrawayArchive;
	protected String extrawayUser;
	protected String extrawayPassword;

	protected String extraQuery;
	protected String unparsedExtraQuery;
	protected String extrawayQOrd;
	protected int extrawayQAdj;
	protected int extrawayQOpt;
	protected String extrawayQExt;

	protected String toplevelElement;

	/**
	 * The "sele" search tree from the request, or an empty root built from the archive counts when
	 * none is given.
	 */
	protected String accumulatedSearchTree;

	protected String selId;
	protected String selTable;
	protected int foundCount;

	public static final String PAGE_COUNT = "pageCount";
	public static final String KEY_COUNT = "keyCount";
	public static final int DEFAULT_PAGE_COUNT = 12;
	public static final String pageCountTupleName = "pageCount";
	public static final String keyCountTupleName = "keyCount";
	/**
	 * Records per page; getPageCount takes it from the request, then the pageCount property, then
	 * 12, capped by pageCountMax.
	 */
	protected int pageCount;
	// keyCount indica il numero di notizie che sono presentate nella return list
	protected int keyCount;

	// indica la posizione nella ricerca del documento attivo
	protected int position;

	protected int physDoc;

	//indica se il workflow è attivo
	protected String wfActive;


	/**
	 * Stays null unless _exec records a login; _sendAttributes sends lastLoginDate, lastLoginTime
	 * and pwdLeftTime only when it is non-null.
	 */
	protected String lastLoginDate = null;
	protected String lastLoginTime = null;
	
	/** remaining validity time of the password */
	protected String pwdLeftTime = null;


	/**
	 * Set only when the remaining password time is "0"; its presence makes _sendAttributes send
	 * pwdLock, pwdPhysdoc and, if set, pwdLogin so the password-change step can unlock the right
	 * document.
	 */
	protected String pwdLock;
	protected int pwdPhysdoc;
	String pwdChangeFailedMsg;
	// Valido solo quando presente pwdLock
	String pwdLogin = null;

	/** target search rac */
	protected String  selRac;

	/** target key-item list rac */
	protected String  klRac;


	//flag that indicates if verb contains the chiocciola charachter (@)
	boolean xverbContainsChiocciola = false;
	
	
	//the current user request
	protected Request rq;	
	/**
	 * Catalogued, total and deleted document counts read from the archive Db in _exec;
	 * getDefaultSearchTree uses total minus deleted.
	 */
	int dbCatDocs=0, dbTotDocs = 0, dbDelDocs = 0;

	//contiene il formato dell'aspetto di classificazione
	protected String ClassifFormat = "";
	static final String ClassifFormatTupleName = "classifFormat";
	static final String ClassifFormatPropertyName = "aspettoClassificazione";
	
	//matricola
	static final String matricolaTupleName = "matricola";

	//dynamic tuples sent back as attributes
	protected Hashtable<String, String> dynamicTuples = new Hashtable<String, String>();
	
	//this is the decorator for this super/base class
	public IResponseDecorator decorator = null;


	/**
	 * Maps a decorated class name to "" once no "ext." property is found for it, so later requests
	 * skip the property lookup; it is built in the static initializer, before any constructor can
	 * call tryDecorate.
	 */
	static Hashtable decoratorBlackList;

	//names of the fields cached across requests
	private static String[] persistentFieldsList;

	/**
	 * As a decorator this class needs no setup from the decorated object, so the hook is left
	 * empty.
	 */
	public void decorate(IDecorated o) {
		//do nothing
	}

	/**
	 * The cast means that any decorator passed in must also implement IResponseDecorator, because
	 * every forwarding method calls its underscore-prefixed methods.
	 */
	public void setDecorator(IDecorator o) {
		decorator = (IResponseDecorator)o;
	}
	
	/**
	 * Tries to locate and build a decorator extension for the given object.
	 * @param what the object to which to find and add the decorator
	 * @param constructorParamDef signature of the constructor of the extension object
	 * @param constructorParam parameters for the constructor of the extension object
	 * @param appName name of the app whose properties are searched for the extension
	 * @param packageName name of app package in which search for ext file
	 */
	public static void tryDecorate(IDecorated what,
								   Class[] constructorParamDef, Object[] constructorParam,
								   String appName, String packageName) {
		//here we get the name of the decorated object class; we use it to find its extension
		String className = what.getClass().getName();
		// The extension class name comes from the property "ext." plus the fully qualified class
		// name of the decorated object, looked up in the properties of the given package and app.
		log.trace("entering tryDecorate() with class ======> "+className+" <======" +
				"\" appName \""+appName+"\" and packageName \""+packageName+"\"");
		// A cached "" means an earlier lookup found nothing; a null means the property has not yet
		// been read for this class.
		String decoratorClassName = (String)decoratorBlackList.get(className);
		if (decoratorClassName == null) {
			decoratorClassName = 
				getProperties(packageName, appName).getProperty("ext." + className, null);
			if (decoratorClassName == null) {
				log.trace(" ======> " + className + " <====== no decorator found");
				decoratorClassName = "";
				decoratorBlackList.put(className, decoratorClassName);
			}
		}

		// An empty name means no extension, and then the object keeps whatever decorator it
		// already has.
		if(decoratorClassName.length() > 0) {
			log.trace(" ======> trying to instantiate "+decoratorClassName);
			try {
				Class c = Class.forName(decoratorClassName);
				Constructor theConstructor = c.getConstructor(constructorParamDef);
				// The constructor is chosen by the given signature; the Response constructor
				// passes (Request, Response) with the request and this object.
				IDecorator decorator = (IDecorator)theConstructor.newInstance(constructorParam);
				decorator.decorate(what);
				what.setDecorator(decorator);
				log.trace(" ======> found decorator " + decoratorClassName);
			} catch (Exception e) {
				// Instantiation or decoration failed: the configured name is recorded with "" and
				// the error is logged, while the decorated object keeps its previous decorator.
				decoratorBlackList.put(decoratorClassName, "");
				log.error(" ======> decorator " + decoratorClassName + " not found or not built");
			}
		}
	}

	/**
	 * Used only by getDummyResponse; there is no request or context, and no decorator is set.
	 */
	private Response () {
		super(null,null);
	}

	public Response(Request request, IResponseContext ctx)  throws IOException, TransformerConfigurationException, SQLException, InterruptedException {
		super(request, ctx);
		// Making this object its own decorator before tryDecorate means that, with no extension or
		// a failed one, exec and the send methods still reach the underscore-prefixed methods
		// here.
		setDecorator(this);
		rq = request;
		// If the request carries no decryptable application code, the userRights parameter is
		// blanked, so a request without that code cannot carry user rights.
		String x = CryptoUtils.decrypt(request.readParameterValue("specificAppCode",""));
		if (x == null || x.length() == 0) request.writeParameterValue("userRights","");
		// The extension, if one is configured, is built with the same request and this response,
		// and it replaces this object as decorator.
		tryDecorate(this,
					new Class[] {Request.class, Response.class}, new Object[] {rq,this},
					rq.appName, rq.packageName);
		
		//computes the path of the real folder containing the personal rights
		//(il token %20 del percorso viene sostituito con spazi prima di risolvere il real path)
		realUserRightsPath = 
			request.realPath(readProperty(userRightsPathPropertyName, defaultUserRightsPathPropertyValue).replaceAll("%20", " "));


		//*****************************************************
		//Gestione search hierarchy e current uas
		//*****************************************************

		try {
			// HIERARCHY SEARCH
			// get hierSearch wanted data
			String hierSearchList = request.readParameterValue("hierSearchList", null);
			// A hierSearchList parameter asks for the hierarchy to be refreshed with that list and
			// saved back to the session under the per-database key.
			if (hierSearchList != null) {
				// hierSearchList not null --> hierSearch wanted
				sHierarchy = getSearchHierarchy(request);
				if (sHierarchy != null) {
					sHierarchy.refresh(hierSearchList);
					setSearchHierarchy(request, sHierarchy);
				}
			}

			// DISPLAY SEARCH
			HttpSession rqSession= rq.getSession();
			if (rqSession != null) {
				String hierSearchShow = (String)rqSession.getAttribute(SEARCH_DISPLAY_NAME_PREFIX + "_" + request.highwayDb);
				// Priority: request parameter, then the value already in the session, then "none";
				// the result is written back so it stays in force across requests.
				hierSearchShow = request.readParameterValue("hierSearchShow", (hierSearchShow == null) ? "none" : hierSearchShow);
				rqSession.setAttribute(SEARCH_DISPLAY_NAME_PREFIX + "_" + request.highwayDb, hierSearchShow);
			}
		} catch (Exception e) {
			// Hierarchy problems are only logged so that building the response can go on without
			// it.
			log.error("", e);
		}
	}
	
	public IResponse _exec() throws Exception {
		// A new "response" root for each call, so nothing added by an earlier call on the same
		// object remains.
		responseDocument = new XMLDocumento(DocumentHelper.createElement("response"));

		verb = rq.highwayVerb;
		xverb = rq.highwayXVerb;
		xxverb = rq.highwayXXVerb;
		dbTable = rq.highwayDBTable; // tabella di destinazione (riga vuota = query di root) (Parametro dbTableTupleName)
		httpPort = rq.serverPort();
		httpHost = rq.serverName();
		theURI = agentURI();
		
		// True when either extra verb starts with '@'; verb2key then leaves xverb out of property
		// keys.
		xverbContainsChiocciola = determinaChiocciola(xverb, xxverb);

		log.info("verb=\"" + verb + "\"");
		log.info("xverb=\"" + xverb + "\""+ " [xxverb=\""+xxverb+"\"]");


		//dest page

		destPage = rq.readParameterValue("destPage"); // Nome della pagina di destinazione
		
		//old table

		oldTable = rq.readParameterValue("oldTable");

		// ************************* START GENERIC APPLICATION PARAMETER READING *****************************//
		extrawayArchive = getExtrawayArchive(rq); // Nome del database su cui va effettuata la ricerca (Parametro dbTupleName)
		
		extrawayHost = rq.highwayHost; // Nome del server al quale connettere (Parametro hostTupleName)
		
		extrawayPort = rq.highwayPort; // Porta sulla quale si deve connettere (Parametro portTupleName)
		
		extrawayUser = rq.highwayUser; // Utente che connette (Parametro userTupleName)
		
		extrawayPassword = rq.highwayPwd; // Password utente che connette (Parametro pwdTupleName)
		specificAppName = rq.appName;
		// The ACL database is taken from the archive name (an ACL archive is its own ACL database)
		// and must be set on the connection before the rights are read.
		accessControlListPropertyValue = getAclDb(extrawayArchive);
		rq.connessione.setAclDb(accessControlListPropertyValue);

		// The "dt" parameter defaults to the archive name when absent.
		toplevelElement = getParameter(rq, "dt", extrawayArchive); // Toplevel element dei documenti (Parametro dtTupleName)
		extraQuery = getExtraQuery(rq); // query aggiuntiva (Parametro queryTupleName)
		// Keeps the query exactly as received, separate from the extraQuery field.
		unparsedExtraQuery = new String(extraQuery);
		selId = getSelId(rq); // Id dell'ultima ricerca effettuata (Parametro selidTupleName)
		selTable = getSelTable(rq); // Nome della tabella dell'ultima ricerca effettuata (Parametro selTableTupleName)
		extrawayQOrd = rq.readParameterValue("qord"); // Qord della ricerca (Parametro qordTupleName)
		extrawayQAdj = rq.readParameterValue("qadj", 0); // Adjacency della ricerca (Parametro qadjTupleName)
		extrawayQExt = rq.readParameterValue("qext"); // extension della ricerca (Parametro qextTupleName)
		extrawayQOpt = rq.readParameterValue("qopt", 0); // options della ricerca (Parametro qoptTupleName)
		optTupleValue = rq.readParameterValue("opt", 0); // Opzioni della query (Parametro optTupleName)

		// The default comes from the hierCount property and then 24, and the bounds 2 and
		// Integer.MAX_VALUE are handed to checkParameterValue.
		hierCount = rq.checkParameterValue(hierCountTupleName, readProperty(hierCountTupleName, hierCountDefaultValue), hierCountMinValue, hierCountMaxValue);
		docStart = rq.readParameterValue(docStartTupleName, docStartDefaultValue);
		hierStatus = rq.readParameterValue(hierStatusTupleName,hierStatusDefaultValue);
		cNameTupleValue = rq.readParameterValue(cNameTupleName);
		cIdTupleValue = rq.readParameterValue(cIdTupleName);
		cCountTupleValue = rq.readParameterValue(cCountTupleName);
		cIsPublicTupleValue = rq.readParameterValue(cIsPublicTupleName);
		docInGestioneUOR = rq.readParameterValue(docInGestioneUORTupleName);
		uorInGestioneSelected = rq.readParameterValue("uorInGestioneSelected");
		appPreferences = rq.readParameterValue(appPreferencesTupleName, 0);
		appStringPreferences = rq.readParameterValue(appStringPreferencesTupleName);
		customTupleValue = rq.readParameterValue(customTupleName);
		enableIW = rq.readParameterValue(enableIWTupleName);
		view = rq.readParameterValue(viewTupleName);
		toDo = rq.readParameterValue(toDoTupleName);
		flap = rq.readParameterValue(flapTupleName);
		qordIdx = rq.readParameterValue(qordIdxTupleName);
		qordIdx1 = rq.readParameterValue(qordIdx1TupleName);
		colsSize = rq.readParameterValue(colsSizeTupleName);
		stpTitle = rq.readParameterValue(stpTitleTupleName);
		browser = rq.readParameterValue(browserTupleName);
		userInfo = rq.readParameterValue(userInfoTupleName);
		selRac = rq.readParameterValue("selRac");
		klRac = rq.readParameterValue("klRac");
		thBackPage = rq.readParameterValue(thBackPageTupleName);
		thVOptions = rq.readParameterValue(thVOptionsTupleName);
		printTemplate = rq.readParameterValue(printTemplateTupleName);
		strCurrentLanguage = rq.readParameterValue(languageTupleName);
		// With no language parameter the language property is used, and then "it".
		if (strCurrentLanguage.equals("")) {
			strCurrentLanguage = getSpecificAppProperty(languageTupleName, "it",specificAppName);
		}
		defaultAppLanguage = getSpecificAppProperty(defaultAppLanguagePropertyName, "it",specificAppName);
		log.info("current language = \"" + strCurrentLanguage + "\" [default language = \"" + defaultAppLanguage + "\"]");
		// The marker has the form "element@attribute"; "traduzione@lingua" splits into element
		// "traduzione" and attribute "lingua".
		languageMarkerTupleValue = getSpecificAppProperty(languageMarkerPropertyName, "traduzione@lingua",specificAppName).trim();
		// With no '@' at all the default marker is used.
		if(languageMarkerTupleValue.indexOf("@")==-1) {
			languageMarkerTupleValue = "traduzione@lingua";
		}
		languageMarkerElementName = languageMarkerTupleValue.substring(0,languageMarkerTupleValue.indexOf("@"));
		languageMarkerAttributeName = languageMarkerTupleValue.substring(languageMarkerTupleValue.indexOf("@")+1);
		// A marker such as "voce@" or "@lingua" leaves one side empty, so all three values are
		// reset to the default together.
		if(languageMarkerElementName.length()==0 ||
				languageMarkerAttributeName.length()==0) {
			languageMarkerElementName = "traduzione";
			languageMarkerAttributeName = "lingua";
			languageMarkerTupleValue = "traduzione@lingua";
		}
		log.debug("language marker = <"+languageMarkerElementName+" "+languageMarkerAttributeName+"=\"...\">");
		enumerateLanguages = false;
		// "yes", "si" and "1" count as true in any letter case; any other value is false.
		String propVal = getSpecificAppProperty(enumerateLanguagesPropertyName, "no",specificAppName).toLowerCase();
		if(propVal.equals("yes") || propVal.equals("si") || propVal.equals("1")) {
			enumerateLanguages = true;
		}
		log.debug("enumerateLanguages = \""+enumerateLanguages+"\"");
		String prop = getSpecificAppProperty(thMultilangNavPropertyName, "no",specificAppName).toLowerCase();
		doThMultilangNav = prop.equals("yes") || prop.equals("si") || prop.equals("1");
		//tupla contenente percorso cartella
		cPath = rq.readParameterValue(cPathTupleName);
		//tupla che contiene la lista degli uor dove assegnare il fascicolo passato come collegamento
		assegnaLinkFasc = rq.readParameterValue(assegnaLinkFasc_tupleName);
		// The error-message configuration is read again on each request and passed to
		// ErrorMessages before any message can be produced.
		strModelFileErrSpecific = getSpecificAppProperty(appModelErrorFilePropertyName, model_ERR_FILE,specificAppName);
		strModelFileErrGeneric = getSpecificAppProperty(modelErrorFilePropertyName, model_ERR_FILE,specificAppName);
		strPathSpecific = getSpecificAppProperty(appRootPathPropertyName, defaultAppRootPathPropertyValue,specificAppName);
		strPathGeneric = getSpecificAppProperty(rootPathPropertyName, defaultAppRootPathPropertyValue,specificAppName);
		ErrorMessages.setParameters(rq.serverContext(),
				getCurrentLanguage(),
				getPathSpecific(),
				getModelErrSpecific(),
				getPathGeneric(),
				getModelErrGeneric());
		// A failed connect is only logged; the getDb call below then fails and raises "Errore di
		// accesso all'archivio".
		if (!rq.connessione.isConnected()) {
			try {
				rq.connessione.connect(extrawayArchive);
			} catch (Exception e) {
				log.warn("Connection error: ",e);
			}
		}
		// With checkSocket set to "Si" (any case), a dead socket is dropped, its host is
		// invalidated in the broker and a new connection is opened; errors here propagate.
		if (getSpecificAppProperty("checkSocket","No",specificAppName).equalsIgnoreCase("Si")) {
			if (!rq.connessione.getBroker().checkSocket(rq.connessione.getConnection())) {
				rq.connessione.disconnect();
				rq.connessione.getBroker().invalidateHost(rq.connessione.getHost(), rq.connessione.getPort());
				rq.connessione.connect(extrawayArchive);
			}
		}

		log.info("user=\"" + rq.userName() + "\" addr=" + rq.userAddr() + " login=\"" + rq.loginUser + "\"");

		try {
			log.info("Response._exec(): getting db from connection "+rq.connessione.getConnection()+" using extrawayArchive = "+extrawayArchive);
			// The archive's document counts feed the default search tree and the hier frequency
			// bounds.
			Db db = rq.connessione.getBroker().getDb(rq.connessione.getConnection(), extrawayArchive);
			log.info("Response._exec(): db is "+db);
			dbCatDocs = db.catDocs ;
			dbTotDocs = db.totDocs;
			dbDelDocs = db.delDocs ;
		} catch(Exception e) {
			log.fatal("Response._exec(): got exception getting db from connection "+rq.connessione.getConnection()+" [connected is "+rq.connessione.isConnected()+", registered db in conn. is "+rq.connessione.getDb()+"]",e);
			throw new Exception("Errore di accesso all'archivio", e);
		}

		// Must run after the counts are read, because the default tree uses dbTotDocs minus
		// dbDelDocs.
		accumulatedSearchTree = getAccumulatedSearchTree(rq, extrawayArchive);


		maxFrequency = dbTotDocs ;

		minFrequency = 1 ;

		minRes = -1 ;


		
		// ************************* END GENERIC APPLICATION PARAMETER READING ****************************** //

		log.debug("Response._exec(): selId=\"" + selId + "\"");

		position = getPosition(rq);
		foundCount = getFoundCount(rq);

		// Tuple name and property name are the same string, so "pageCount" is read both from the
		// request and from the properties.
		pageCount = getPageCount(rq, PAGE_COUNT, PAGE_COUNT);
		keyCount = getPageCount(rq, KEY_COUNT, KEY_COUNT);
		physDoc = rq.readParameterValue(physDocTupleName,0);
		log.debug("Response._exec(): foundCount="+foundCount);
		
		//wfActive
		wfActive=rq.readParameterValue("wfActive","true");

		//data e ora correnti
		Date data_obj = new Date();
		// The yyyyMMdd pattern gives eight digits, so the first four characters are the year.
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		currentDate = df.format(data_obj);
		currentYear = currentDate.substring(0,4);
		df = new SimpleDateFormat("HH:mm:ss");
		currentTime = df.format(data_obj);

		//Determinazione formato aspetto classificazione
		ClassifFormat = getSpecificAppProperty(ClassifFormatPropertyName, "", specificAppName);

		//inizializza l'istanza di personalRights. non esegue ancora nessuna operazione.
		//**** CREATE AN ISTANCE TO HANDLE USER RIGHTS AT LOGIN TIME **** //
		
		personalRights = new PersonalRights(rq.connessione, realUserRightsPath, encoding, accessControlListPropertyValue);
		// The login badge number is set before any rights are extracted, since
		// extractAllPersonalRights also receives it.
		personalRights.matricola = rq.loginMatricola;
		
		// Set only when the remaining password time is "0"; it then sends the user to the "@pwd"
		// table.
		boolean gotoPwdChange = false;

		//************************************************
		//**** CHECKING/LOADING FROM CACHE USER RIGHTS ****
		//************************************************

		if(getParameterFromCustomTupleValue("forceLogin")!= null &&
		   getParameterFromCustomTupleValue("forceLogin").equals("true")) {
			// forceLogin=true in "_cd" is removed first so it is not echoed back through
			// _sendAttributes, and then the cached rights for this app, database, login and user
			// are discarded.
			log.info("Response._exec(): parameter 'forceLogin' in tuple _cd is 'true' --> invalidating user's cache...");
			setParameterFromCustomTupleValue("forceLogin", null);
			invalidateFields(rq.appName + "." + rq.connessione.getDb() + "." + rq.loginUser + "." + rq.userName());
		}

		log.info("Response._exec(): looking for user's rights in cache...");
		// The cache key is appName.db.loginUser.userName, so a user's cached rights are never
		// shared across apps or archives; a miss makes this request rebuild them, and
		// _sendAttributes pushes them back.
		hasPersistentFields = setFields(rq.appName + "." + rq.connessione.getDb() + "." + rq.loginUser + "." + rq.userName(), persistentFieldsList);
		if(!hasPersistentFields) {
			log.info("Response._exec(): user's rights not found in cache");
			// *** START: GET THE USER RIGHTS *** //
			log.info("Response._exec(): ************* getting user's rights - START *************");
			try {
				// A LoginException is given this request's URI before it is rethrown, so the
				// caller knows where to send the user.
				personalRightsEnc = personalRights.extractAllPersonalRights(rq.loginUser, rq.loginMatricola);
			} catch(LoginException e) {
				e.setURI(theURI);
				log.debug("LOGIN: Trovati più record. Restituita LoginException");
				throw e;
			}

			// and saves the column dimension code for normal list
			colsSize = personalRights.getStringValue(personalRightsEnc,"colsSize");

			// Each code is kept both plain and encrypted; only the encrypted copies are cached,
			// and the plain ones are decrypted again after this branch.
			specificAppCode = personalRights.getApplicationCode(specificAppName);
			specificAppCodeEnc = CryptoUtils.encrypt(specificAppCode);
			specificDbCode = personalRights.getDbCode(extrawayArchive);
			specificDbCodeEnc = CryptoUtils.encrypt(specificDbCode);

			// START: contatto USERPER
			log.trace("CONNECT USERPER");
			// This string is encrypted with SessionManager and later split on '|' by
			// getDecryptedData into exactly thirteen positional fields.
			String urs = personalRights.extractUserRights(rq.loginUser, rq.userAddr());
			codUff = personalRights.getCodUff();
			codPersona = personalRights.getCodPersona();
			nomeUff = personalRights.getNomeUff();
			nomePersona = personalRights.getNomePersona();
			email = personalRights.getEmail();
			cod_sede = personalRights.getCodSede();
			userRightsEnc = SessionManager.encrypt(urs);
			// se il diritto di accesso è negato non connette l'utente
			Rights rights = new Rights();
			// The app-and-database variant of right ACL-26 decides when it exists; otherwise the
			// app-only variant does. A true value denies access, for example codes "X" and "Y"
			// test "ACL-26-X-Y" first.
			if(rights.testRight(personalRightsEnc, "ACL-26-" + specificAppCode + "-" + specificDbCode)) {
				if(personalRights.getBooleanValue(personalRightsEnc, "ACL-26-" + specificAppCode + "-" + specificDbCode)) {
					throw new Exception("Impossibile entrare nel sistema: non si ha accesso a questo applicativo/archivio");
				}
			} else {
				if(personalRights.getBooleanValue(personalRightsEnc, "ACL-26-" + specificAppCode)) {
					throw new Exception("Impossibile entrare nel sistema: non si ha accesso a questo applicativo");
				}
			}
			// When the account logs in for another user name through the aooadm.jsp page, the
			// other user must exist exactly once in the structure database and belong to the same
			// site (cod_amm plus cod_aoo) as the logged-in user.
			if(!rq.loginUser.equals(rq.userName()) && rq.scriptName().indexOf("aooadm.jsp")!=-1) {
				rq.connessione.connect(rq.connessione.getDbStruttur());
				try {
				Selezione selezione = new Selezione(rq.connessione);
				int count = selezione.Search("[persint_loginname]=\"" + rq.userName() + "\"", null, "", 0, 0);
				if(count==1) {
					Titoli titoli = new Titoli(selezione);
					Vector<Title> titles = titoli.getTitles(0,1,"");
					Title title = titles.get(0);
					XMLDocumento document = Titoli.buildXMLDoc(title.getTitle());
					String tit_cod_sede = document.getAttributeValue("/persona_interna/@cod_amm") +
					document.getAttributeValue("/persona_interna/@cod_aoo");
					if(!tit_cod_sede.equals(cod_sede)) {
						throw new Exception("Impossibile entrare nel sistema: le login '" + rq.userName() + "' e '" + rq.loginUser + "' corrispondo a persone di AOO differenti.");
					}
				} else {
					throw new Exception("Impossibile entrare nel sistema: la login '" + rq.userName() + "' non corrisponde a nessun utente di ACL.");
				}
				} finally {
					// Restores the previous connection whether the check passed or threw.
					rq.connessione.restoreConnect();
				}
				
			}
			// END: contatto USERPER

			// ************************************************************** //
			// *** START - CONTROLLO TEMPO ALLA SCADENZA DELLA PASSWORD *** //
			// ************************************************************** //

			if(xverb.equals("confirmChangePwd")) {
				// The lock token and physical document of the account's password record come back
				// from the previous page, so the change writes to the right record.
				personalRights.loginUserLock = rq.readParameterValue("pwdLock");
				physDoc = personalRights.physDoc = rq.readParameterValue("pwdPhysdoc", 0);
				int pwdMinLength = Integer.parseInt(getSpecificAppProperty("pwdMinLength", "8",specificAppName));
				String pwdChangeInfo = rq.readParameterValue("pwdChangeInfo", "");
				// pwdChangeInfo holds login, old password, new password and repeat, separated by
				// "_ç-"; an old password of "#null#" marks a forced change.
				Vector<String> pwdV = Text.split(pwdChangeInfo,"_ç-");
				String login = pwdV.get(0);
				String oldPwd = pwdV.get(1);
				String pwd1 = pwdV.get(2);
				String pwd2 = pwdV.get(3);
				boolean nextChange = oldPwd.equals("#null#");
				// Checked in order: all fields filled, length at least pwdMinLength (8 by
				// default), new differs from old, new equals repeat, and new is not contained in
				// the person's name plus office name, ignoring case.
				if(login.length()==0 || oldPwd.length()==0 || pwd1.length()==0 || pwd2.length()==0) {
					throw new Exception("Impossibile cambiare la password.\nOccorre compilare tutti i campi");
				}
				if(pwd1.length() < pwdMinLength) {
					throw new Exception("Impossibile cambiare la password.\nDeve essere lunga almeno "+pwdMinLength+" caratteri");
				}
				if(oldPwd.equals(pwd1)) {
					throw new Exception("Impossibile cambiare la password.\nLa nuova password deve essere diversa dalla precedente");
				}
				if(!pwd1.equals(pwd2)) {
					throw new Exception("Impossibile cambiare la password.\nNuova password e ripeti password non coincidono");
				}
				if((nomePersona + nomeUff).toLowerCase().indexOf(pwd1.toLowerCase())!=-1) {
					throw new Exception("Impossibile cambiare la password.\nLa password digitata è banale");
				}
					
				// Only the default authenticator value is handled; any other value refuses the
				// change.
				String authenticator = rq.readParameterValue("authenticator", "Tomcat");
				if(authenticator.equals("Tomcat")) {
					personalRights.tomcatChangePwd(login, oldPwd, pwd1);
				} else {
					throw new Exception("Impossibile cambiare la password.\nTipo di autenticazione sconosciuta");
				}
				// The first two elements are the last login date and time; after a change the full
				// lifetime (180 by default) is reported, and the table becomes "@pwdchanged".
				Vector<String> v = personalRights.saveAccessInfoChanges(currentDate,
																		currentTime,
																		currentDate,
																		specificAppName,
																		nextChange);
				lastLoginDate = v.get(0);
				lastLoginTime = v.get(1);
				pwdLeftTime = getSpecificAppProperty("passwordLifeTime", "180",specificAppName);
				dbTable = "@pwdchanged";
			} else if(getSpecificAppProperty("tracciaUltimoAccesso", "Si",specificAppName).equals("Si") &&
					 !transformJavaTupleValue().equals("ajax")) {
				//verifica il tempo trascorso dall'ultimo cambio password e registra l'ultimo accesso
				Vector<String> v = personalRights.checkPasswordValidityLockDocAndSetLastLogin(rq.loginUser,
						Integer.parseInt(getSpecificAppProperty("passwordLifeTime", "180",specificAppName)),
						Integer.parseInt(getSpecificAppProperty("passwordLockTime", "180",specificAppName)),
						getSpecificAppProperty("cambioPassword", "No",specificAppName).equals("Si"),
						specificAppName);

				// The last login is reported only on the root query, that is verb "query" with an
				// empty table, so it shows once after login.
				if(verb.equals("query") && dbTable.length() == 0) {
					lastLoginDate = v.get(0);
					lastLoginTime = v.get(1);
				}
				pwdLeftTime = v.get(2);
				String newPwd = null;
				// A remaining time of exactly "0" forces a password change; the lock data is saved
				// for the attributes that carry it to the change page.
				if(pwdLeftTime.length() > 0 && pwdLeftTime.equals("0")) {
					gotoPwdChange = true;
					pwdLock = personalRights.loginUserLock;
					pwdPhysdoc = personalRights.physDoc;
					pwdLogin = rq.loginUser;
				}
				// A fourth element is a warning, which is added to the warnings attribute;
				// otherwise, unless a change is forced, the access is recorded with a null
				// password date because newPwd stays null.
				if(v.size() == 4) {
					warnings += v.get(3);
				} else if(!gotoPwdChange) {
					personalRights.saveAccessInfoChanges(currentDate, currentTime, newPwd == null ? null : currentDate, specificAppName, false);
				}
			}
			if(gotoPwdChange) dbTable = "@pwd";
			
			//********* generate and encrypt the UOR lists
			rights = new Rights();
			
			// Each office list is computed plain and encrypted; the encrypted copies go to the
			// cache, while the "Compl" variant is built with the extra true flag.
			showdocUOR = rights.getShowdocUOR(personalRights, personalRightsEnc, specificAppCode, specificDbCode, codPersona, codUff);
			showdocUOREnc = CryptoUtils.encrypt(showdocUOR);
			showdocUORCompl = rights.getShowdocUOR(personalRights, personalRightsEnc, specificAppCode, specificDbCode, codPersona, codUff, true);
			showdocUORComplEnc = CryptoUtils.encrypt(showdocUORCompl);
			doceditUOR = rights.getDoceditUOR(personalRights, personalRightsEnc, specificAppCode, specificDbCode, codPersona, codUff);
			doceditUOREnc = CryptoUtils.encrypt(doceditUOR);
			// Either property set to "Si" makes the managed-office list the complete view list;
			// otherwise it is the complete edit list.
			if (readProperty("vaschetteUORTipoDoc", "No").equals("Si")) {
				docInGestioneUOR = showdocUORCompl;
			} else if(readProperty("vaschetteUORConDirittoVisione", "No").equals("Si")) {
				docInGestioneUOR = showdocUORCompl;
			} else {
				docInGestioneUOR = rights.getDoceditUOR(personalRights, personalRightsEnc, specificAppCode, specificDbCode, codPersona, codUff,true);
			}
			docInGestioneUOR = addUORNames(docInGestioneUOR, rq.connessione);
			uorInGestioneSelected = "";
			// Surrounding the list with 'ç' makes the user's own office code match only at the
			// start of an entry; with "A1|AlphaçB2|Beta" and office "B2", "B2" is chosen, and with
			// office "C3" the first code "A1" is chosen.
			if(("ç" + docInGestioneUOR + "ç").indexOf("ç" + codUff) != -1) {
				uorInGestioneSelected = codUff;
			} else if(docInGestioneUOR.length()>0) {
				uorInGestioneSelected = docInGestioneUOR.substring(0, docInGestioneUOR.indexOf("|"));
			}

			//path dell'applicazione
			String appRootPathPropertyValue = getSpecificAppProperty(appRootPathPropertyName, defaultAppRootPathPropertyValue,specificAppName);
			

			//eseguiamo l'inizializzazione dei repertori 
			repManager = new Repertori(realUserRightsPath, encoding, rq.connessione, accessControlListPropertyValue);
			// The repertory manager is rebuilt from the user's rights on each cache miss.
			repManager.initializeByRights(personalRightsEnc);

			//costruisce il nome su filesystem del repertori.xml.
			String specificRepLocation = repManager.getLocation(specificAppName);

			//se ci sono più path separati da ';' tiene solo il primo
			if(specificRepLocation.indexOf(';')!=-1) {
				// Only the first of several ';'-separated locations is kept.
				String[] Locations = specificRepLocation.split("[;]");
				specificRepLocation = Locations[0];
			}

			//converte i backslash in slash
			specificRepLocation = XmlReplacer.replaceString(specificRepLocation, "\\", "/");

			//se presente elimina il path dell'applicazione
			int probablePathPosition = specificRepLocation.indexOf(appRootPathPropertyValue);
			// With root "C:/app", the location "C:\app\rep\repertori.xml" becomes
			// "/rep/repertori.xml"; an empty root matches at index 0 and leaves the location as it
			// is.
			if (probablePathPosition != -1) {
				specificRepLocation = specificRepLocation.substring(probablePathPosition + appRootPathPropertyValue.length());
			} else if(!specificRepLocation.startsWith("/")) {
				specificRepLocation = "/" + specificRepLocation;
			}

			log.info("Response._exec(): ************* getting user's rights - END *************");
			// *** END : GET THE USER RIGHTS AND PRIVILEGES *** //
		}
		
		// All three cancel verbs first unlock the password record in the ACL database, restoring
		// the connection whether or not the unlock succeeds.
		if(xverb.equals("annulChangePwd") || xverb.equals("annulChangePwdCanEnter") || xverb.equals("aclAnnulChangePwd")) {
			personalRights.loginUserLock = rq.readParameterValue("pwdLock");
			personalRights.physDoc = rq.readParameterValue("pwdPhysdoc", 0);
			rq.connessione.connect(accessControlListPropertyValue);
			try {
				personalRights.unlock();
				rq.connessione.restoreConnect();
			} catch(Exception e) {
				rq.connessione.restoreConnect();
			}
			// A plain cancel refuses entry, the can-enter variant clears table and verbs to return
			// to the root, and the ACL variant continues unchanged.
			if(xverb.equals("annulChangePwd")) {
				throw new Exception("Impossibile entrare nel sistema: la password è scaduta.");
			} else if(xverb.equals("annulChangePwdCanEnter")) {
				dbTable = "";
				xxverb = "";
				xverb = "";
			}
		}

		//************************************************************
		//**** RESETTING VALUES FOR CURRENT APP AND DB ACL CODES ****
		//************************************************************

		//ora decrittografa le porzioni di ACL di pertinenza sia di quest'applicazione
		//che del database
		specificAppCode = CryptoUtils.decrypt(specificAppCodeEnc);
		// Both cache paths end here, so the plain codes always come from the encrypted copies; a
		// null decryption becomes "".
		if(specificAppCode == null) {
			specificAppCode = "";
		}
		specificDbCode = CryptoUtils.decrypt(specificDbCodeEnc);
		if(specificDbCode == null) {
			specificDbCode = "";
		}
		plainUserRights = SessionManager.decrypt(userRightsEnc);
		showdocUOR = CryptoUtils.decrypt(showdocUOREnc);
		showdocUORCompl = CryptoUtils.decrypt(showdocUORComplEnc);
		doceditUOR = CryptoUtils.decrypt(doceditUOREnc);
		
		// Toggling needs the "app-db-RIS32" right; administrationMode is static, so the new state
		// applies to every later request handled by this class, not only to this user.
		if (xverb.equals("changeAdministrationMode")
				&&
				personalRights.getBooleanValue(personalRightsEnc, "" + specificAppCode + "-" + specificDbCode + "-" + "RIS32")) {
			// it allows the user to toggle the administration mode from the gui
			xxverb = "";
			xverb = "";
			administrationMode = !administrationMode;
		}

		//in modalità amministrazione l'accesso è consentito ai soli amministratori
		if(administrationMode) {
			// For an archive with the process prefix (eleven characters), the database code of the
			// matching document archive is used, made by putting the rest of the name after the
			// document prefix.
			String realSpecificDbCode = specificDbCode;
			if (!specificAppCode.equals("ACL") && extrawayArchive.startsWith("xdocwayproc")) {
				realSpecificDbCode = personalRights.getDbCode("xdocwaydoc"+extrawayArchive.substring(11));
			}
			// The ACL application is checked against right "ACL-25"; other applications against
			// "app-db-RIS32".
			String rightCode = specificAppCode.equals("ACL") ? "ACL-25" : "" + specificAppCode + "-" + realSpecificDbCode + "-" + "RIS32";
			if(!personalRights.getBooleanValue(personalRightsEnc, rightCode)) {
				throw new Exception("Impossibile entrare nel sistema: l'accesso è temporaneamente consentito ai soli amministratori");
			}
		}


		//****  PREPARE (FURTHER) USER DATA **** //
		getDecryptedData(plainUserRights);

		// getDecryptedData has just overwritten the office and person fields from the decrypted
		// rights, so these come from the same source on both cache paths.
		log.debug("LOGGING IN ...  "+nomeUff+" "+codUff+" "+nomePersona+" "+codPersona);
		
		
		// In multi-company mode on a compatible archive, a setMultiSoc parameter stores the chosen
		// company in "_cd" as ssInMS; with none chosen, the exception carries the user's company
		// list so the client can ask for one.
		if (readProperty("multiSocieta", "No").equals("Si")) {
			if (isDbCompatibleWithMultisocieta(rq.connessione.getDb())){
				String setMultiSoc = rq.readParameterValue("setMultiSoc", "");
				if(setMultiSoc.length()>0) {
					setParameterFromCustomTupleValue("ssInMS", setMultiSoc);
				}
				String societa = getParameterFromCustomTupleValue("ssInMS");
				if(societa==null || societa.length()==0) {
					MultiSocietyException e = new MultiSocietyException("Selezionare una società", Multisociety.getInstance().getSocietyXMLForUser(multiSocieta,null));
					e.setURI(theURI);
					log.debug("LOGIN: Multisocietà attivo. Restituita MultiSocietyException");
					throw e;
				}
			}
		}
		
		// The email is wrapped as " [address]" for userInfo; getMittente relies on this exact
		// two-character prefix and one-character suffix.
		email = (email.length() > 0) ? " ["+email+"]" : "";
		String tmp_q = (qualifica.length() > 0) ? " %"+qualifica+"%" : "";
		userInfo = nomePersona + " ("+nomeUff+")"+email+tmp_q;
		//Controllo rispondenza tra utente loggato e utente dei diritti decrittati
		if(rq.loginUser.compareTo(decryptedUserName) != 0) {
			log.fatal("decrypted user rights error: expected user \"" + rq.loginUser + "\" - found \"" + decryptedUserName+"\"");
			throw new Exception("it.quarozo.apps.generic.Response.java  - decrypted user rights error");
		}
		
		// The flag is static: when the queue is not enabled with "si" it becomes true at once, so
		// the property is not read again and the thread never starts.
		if (!failedEmailQueueThreadChecked) {
			failedEmailQueueThreadChecked =
				readProperty("failedEmailQueue.enable", "no").equalsIgnoreCase("si")?
						false : true;
		}

		log.debug("Response._exec(): failedEmailQueueThreadChecked: "+failedEmailQueueThreadChecked);
		if (!failedEmailQueueThreadChecked) {
			log.info("Response._exec(): launching failed email queue thread...");

			// A server value "host:25" is split into server "host" and port "25"; without ':' the
			// port stays null.
			String smtpServer = getSmtpServer();
			String smtpPort = null;
			int pos;
			if ((pos = smtpServer.indexOf(":")) != -1) {
				smtpPort = smtpServer.substring(pos + 1);
				smtpServer = smtpServer.substring(0, pos);
			}

			FailedEmailQueue feQueue = FailedEmailQueue.getInstance(
											readProperty("failedEmailQueue.enable", "no"),
											readProperty("failedEmailQueue.workDir", "email_queue"),
											smtpServer,
											smtpPort,
											readProperty("smtpProtocol", "smtp"),
											readProperty("failedEmailQueue.attemptsDuration", "72"),
											readProperty("invioEmailNotifica", "si").equalsIgnoreCase("si"),
											readProperty("failedEmailQueueThread.sleepDelay", "30")
							    		   );
			feQueue.launchSenderThread();
			// Set after launching, so the sender thread is started at most once per class loader
			// while the flag holds.
			failedEmailQueueThreadChecked = true;
		}
		
		String enableRolesManagement = readProperty("attivaGestioneRuoli","no");
		if (enableRolesManagement.equalsIgnoreCase("si")) {
			// The role-management and multi-company switches reach the client as functionalities
			// in the response document, not as attributes.
			responseDocument.addFunctionality("rolesManagement", "true");
		}
		
		String enableMultisocieta = readProperty("multiSocieta","no");
		if (enableMultisocieta.equalsIgnoreCase("si")) {
			responseDocument.addFunctionality("multiSocieta", "true");
		}
		

		log.info("Response._exec(): job done (end of method reached)");
		return this;
	}
	
	private void getDecryptedData(String plainUserRights) throws UnsupportedEncodingException {
			// Positions are fixed: user, address, office code, office name, person code, person
			// name, email, site code, qualification, duties, responsible offices, groups,
			// companies; a string with fewer than thirteen fields throws.
			Vector v_rights = Text.split(plainUserRights,"|");
			decryptedUserName = (String)v_rights.get(0);
			decryptedUserAddr = (String)v_rights.get(1);
			codUff = (String)v_rights.get(2);
			nomeUff = (String)v_rights.get(3);
			codPersona = (String)v_rights.get(4);
			nomePersona = (String)v_rights.get(5);
			nomePersonaUff = nomePersona + " ("+nomeUff+")";
			email = (String)v_rights.get(6);
			cod_sede = (String)v_rights.get(7);
			qualifica = (String)v_rights.get(8);
			mansioni = (String)v_rights.get(9);
			respUORnames = (String)v_rights.get(10);
			groups = (String)v_rights.get(11);
			multiSocieta = (String)v_rights.get(12);
			// The company list is kept only when the multiSocieta property is exactly "Si".
			if(!readProperty("multiSocieta","No").equals("Si")) {
				multiSocieta = "";
			}
		}

	protected String getParameter(Request request, String name){
		// Values are read from the rq field set by the constructor; the missing-value defaults are
		// "" for strings and 0 for ints.
		return rq.readParameterValue(name);
	}
	protected String getParameter(Request request, String name, String replacement){
		return rq.readParameterValue(name, replacement);
	}
	protected int getIntParameter(Request request, String name) throws NumberFormatException {
		return rq.readParameterValue(name, 0);
	}

	public void _sendAttributes(Writer w) throws IOException {
		// The base attributes go first, followed by this application's own attributes in a fixed
		// order.
		super.sendAttributes(w);
		//*********************************************************************************************
		// ATTRIBUTI OBBLIGATORI DELL'APPLICAZIONE
		//*********************************************************************************************
		sendAttribute(w, "verbo", verb);
		//successivo/i verbo/i da elaborare.
		sendAttribute(w, "xverb", xxverb);
		// The archive connection data is echoed so the next request from the client reaches the
		// same host, port and database.
		sendAttribute(w, "dbTable", dbTable);
		sendAttribute(w, "oldTable", oldTable);
		sendAttribute(w, "dt", toplevelElement);
		sendAttribute(w, "host", extrawayHost);
		sendAttribute(w, "port", Integer.toString(extrawayPort));
		sendAttribute(w, "db", extrawayArchive);
		sendAttribute(w, "user", extrawayUser);
		sendAttribute(w, "pwd", extrawayPassword);


		//*** writing persistent fields ****/
		if (!hasPersistentFields) {
			// On a cache miss the encrypted fields computed in _exec are pushed under the same
			// appName.db.loginUser.userName key that setFields read; a failure is only logged, and
			// the next request rebuilds them.
			try {
				pushFields(rq.appName + "." + rq.connessione.getDb() + "." + rq.loginUser + "." + rq.userName(), persistentFieldsList);
			} catch(Exception e) {
				log.error("Response._sendAttributes(): troubles with pushFields() writing attributes instead ",e);
			}
		}
		
		sendAttribute(w, appPreferencesTupleName, Integer.toString(appPreferences));
		sendAttribute(w, appStringPreferencesTupleName, appStringPreferences);
		
		// Sent only when non-empty, as is the selected office below.
		if(docInGestioneUOR.length()>0) {
			sendAttribute(w, "docInGestioneUOR", docInGestioneUOR);
		}
		if((uorInGestioneSelected != null) && (uorInGestioneSelected.length() > 0)) {
			sendAttribute(w, "uorInGestioneSelected", uorInGestioneSelected);
		}

		sendAttribute(w, "browser", browser);
		sendAttribute(w, enableIWTupleName, enableIW);
		sendAttribute(w, viewTupleName, view);
		sendAttribute(w, toDoTupleName, toDo);
		sendAttribute(w, flapTupleName, flap);
		sendAttribute(w, qordIdxTupleName, qordIdx);
		sendAttribute(w, qordIdx1TupleName, qordIdx1);
		sendAttribute(w, colsSizeTupleName, colsSize);
		sendAttribute(w, stpTitleTupleName, stpTitle);
		if(warnings.length()>0) {
			sendAttribute(w, warningsTupleName, warnings);
		}
		sendAttribute(w, selidTupleName, selId);
		sendAttribute(w, selTableTupleName, selTable);
		// "riferimento" carries the selection id formatted by Text.qString.
		sendAttribute(w, "riferimento", new String(Text.qString(selId)));

		//*********************************************************************************************
		// ATTRIBUTI RELATIVI ALLA RICERCA
		//*********************************************************************************************
		sendAttribute(w, pageCountTupleName, Integer.toString(pageCount));
		sendAttribute(w, keyCountTupleName, Integer.toString(keyCount));
		sendAttribute(w, "qord", extrawayQOrd);
		sendAttribute(w, "qadj", Integer.toString(extrawayQAdj));
		sendAttribute(w, "qopt", Integer.toString(extrawayQOpt));
		sendAttribute(w, "qext", extrawayQExt);
		
		sendAttribute(w, "login", rq.readParameterValue("login", ""));
		sendAttribute(w, matricolaTupleName, rq.readParameterValue("matricola", ""));

		sendAttribute(w, docStartTupleName, Integer.toString(docStart));
		sendAttribute(w, hierStatusTupleName, hierStatus);
		sendAttribute(w, hierCountTupleName, Integer.toString(hierCount));

		sendAttribute(w, optTupleName, Integer.toString(optTupleValue));
		sendAttribute(w, cNameTupleName, cNameTupleValue);
		sendAttribute(w, cIdTupleName, cIdTupleValue);
		sendAttribute(w, cCountTupleName, cCountTupleValue);
		sendAttribute(w, cIsPublicTupleName, cIsPublicTupleValue);

		if(physDoc>0) {
			sendAttribute(w, physDocTupleName, Integer.toString(physDoc));
		}

		// destPage is sent only when non-empty.
		if(destPage.length()>0) {
			sendAttribute(w, "destPage", destPage);
		}

		sendAttribute(w, "wfActive", wfActive);

		//dati dell'utente corrente
		sendAttribute(w, userInfoTupleName, userInfo);
		//codice della sede corrente
		sendAttribute(w, "cod_sede" , cod_sede);
		//data odierna

		sendAttribute(w, "currYear", currentYear);
		sendAttribute(w, "currDate", currentDate);

		sendAttribute(w, mansioniTupleName, mansioni);
		sendAttribute(w, respUORnamesTupleName, respUORnames);
		
		sendAttribute(w, groupsTupleName, groups);

		// The login attributes are sent only after a login was recorded in _exec.
		if (lastLoginDate != null) {
			sendAttribute(w, "lastLoginDate", lastLoginDate);
			sendAttribute(w, "lastLoginTime", lastLoginTime);
			sendAttribute(w, "pwdLeftTime", pwdLeftTime);
		}

		if (pwdLock != null) {
			sendAttribute(w, "pwdLock", pwdLock);
			sendAttribute(w, "pwdPhysdoc", Integer.toString(pwdPhysdoc));
			if (pwdLogin != null) {sendAttribute(w, "pwdLogin", pwdLogin);}
		}

		sendAttribute(w, languageTupleName, strCurrentLanguage);
		sendAttribute(w, thBackPageTupleName, thBackPage);
		sendAttribute(w, thVOptionsTupleName, thVOptions);
		
		String baseDocUrl = readProperty("baseDocUrl", "");
		// baseDocUrl goes into "_cd" before it is echoed, and an empty property removes any
		// earlier value.
		setParameterFromCustomTupleValue("baseDocUrl", baseDocUrl.length() > 0?baseDocUrl:null);

		// Wrapping in '&' gives every pair a delimiter on both sides.
		sendAttribute(w, customTupleName, "&" + customTupleValue + "&");
		sendAttribute(w, printTemplateTupleName, printTemplate);

		HttpSession hs = rq.getSession();
		if(hs != null) {
			String hierSearchShow = 
				(String)hs.getAttribute(SEARCH_DISPLAY_NAME_PREFIX + "_" + rq.highwayDb);
			if(hierSearchShow != null) {
				sendAttribute(w, "hierSearchShow", hierSearchShow);
			}
		}
		
		sendAttribute(w, languageMarkerTupleName, languageMarkerTupleValue);
		
		sendAttribute(w, cPathTupleName, cPath);
		
		sendAttribute(w, assegnaLinkFasc_tupleName, assegnaLinkFasc);
		
		// PDF output gets the absolute host, script and user data the renderer needs.
		if(requestedContentType().equals("pdf")) {
			sendAttribute(w, "protocolHostAndPort", rq.protocol() +"://"+httpHost+":"+httpPort);
			sendAttribute(w, "localUri", rq.scriptName());
			sendAttribute(w, "userName", rq.loginUser);
			sendAttribute(w, "userAddr", rq.userAddr());			
		}
		sendAttribute(w, "administrationMode", Boolean.toString(administrationMode));
		
		sendAttribute(w, "selRac", selRac);
		sendAttribute(w, "klRac", klRac);
		sendAttribute(w, "aclDb", accessControlListPropertyValue);
		
		//formato classificazione da properties
		sendAttribute(w, ClassifFormatTupleName, ClassifFormat);

		sendAttribute(w, "wfMode",rq.readParameterValue("wfMode",""));

		sendAttribute(w, "selectedWfDocs",rq.readParameterValue("selectedWfDocs",""));
		
		String wfStpFmInMngrClass = 
			rq.readParameterValue("WfFunctionInteractionManagerClass", "");
		sendAttribute(w, "WfFunctionInteractionManagerClass",	wfStpFmInMngrClass);

		// A lookup set by addNostosWorkflow's notes overrides the request value.
		if(this.qextRifintLookup.length() > 0) {
			sendAttribute(w, "qext_rifint_lookup", this.qextRifintLookup);
		} else {
			sendAttribute(w, "qext_rifint_lookup", rq.readParameterValue("qext_rifint_lookup", ""));
		}
		
		// Dynamic tuples are sent in Hashtable key order, which follows no insertion order.
		if(dynamicTuples.size() > 0) {
			Enumeration<String> tupleNames = dynamicTuples.keys();
			while(tupleNames.hasMoreElements()) {
				String tupleName = tupleNames.nextElement();
				sendAttribute(w, tupleName, dynamicTuples.get(tupleName));
			}
		}
		String resourceFileCustomDir = readProperty("resourceFileCustomDir", "");
		if ( resourceFileCustomDir.length()>0  ) {
			sendAttribute(w, "resourceFileCustomDir", resourceFileCustomDir);
		}
	}
	
	// a function suited for overriding
	public void _sendAttribute(Writer w, String name, String value) throws IOException {
		// Every sendAttribute call reaches this method through the decorator; a null name writes
		// nothing and a null value is sent as "".
		if (name != null) super.sendAttribute(w, name, value == null ? ""  :  value );
	}

	/* Begin of DB functionalities */

	// search on the already opened archive
	protected QueryResult getSearch(Request request, String arch, String selId) throws SQLException {
		// Reopens an existing selection by id on the request's connection through the broker.
		return request.connessione.getBroker().getQuery(request.connessione.getConnection(), arch, selId);
	}

	// same as above, but input archive explicit connection
	protected QueryResult getSearch(Connessione conn, String arch, String selId) throws SQLException {
		return conn.getBroker().getQuery(conn.getConnection(), arch, selId);
	}

	// get all the info of a given doc (given in result, position indicates the doc) on the already opened archive
	protected Doc getDoc(Request request, String arch, QueryResult result, int position, String ext) throws SQLException {
		// Fetches the document at a position within a selection result, passing 0 and the
		// extension string to the broker.
		return request.connessione.getBroker().getDoc(request.connessione.getConnection(), arch, result, position, 0, ext);
	}

	// same as above, but input archive explicit connection
	protected Doc getDoc(Connessione conn, String arch, QueryResult result, int position, String ext) throws SQLException {
		return conn.getBroker().getDoc(conn.getConnection(), arch, result, position, 0, ext);
	}
	
	// get all the info of a given doc (given by its physical key) on the already opened archive
	protected Doc getDoc(int numDoc) throws SQLException {
		// Looks up by physical document number in the current archive; any Throwable is logged and
		// turns into null, so callers must check for null.
		try {
			return rq.connessione.getBroker().getDoc(rq.connessione.getConnection(), extrawayArchive, numDoc, 0, "");
		} catch(Throwable t) {
			log.error(t.toString());
			return null;
		}
	}

	protected String xmlContent(StringBuffer data) {
		String
			head = "<?x>",
			tail = "<?/x>";

		int start, stop;
		String xml;

		// Takes the text between the first "<?x>" and the last "<?/x>"; "junk<?x><a/><?/x>" gives
		// "<a/>" and logs the surrounding extra content, and a missing or misordered marker gives
		// "".
		if ( (start = Text.indexOf(data, head)) >= 0 &&
				(stop = Text.lastIndexOf(data, tail)) > start ) {
			xml = data.substring(start + head.length(), stop);
			if(start != 0 || stop != (data.length() - tail.length())) {
				log.info("Found extra content '"+data.substring(0, start + head.length())+" ... "+data.substring(stop)+"'");
			}
		} else {
			xml = "";
			log.info("No XML in \"" + data.toString() + "\"");
		}

		return xml;
	}

	/** same as above, but using a String instead of StringBuffer **/
	protected String xmlContent(String data) {
		String
			head = "<?x>",
			tail = "<?/x>";

		int start, stop;
		String xml;

		// Same extraction as the StringBuffer form, but for a String.
		if ( (start = data.indexOf(head)) >= 0 &&
				(stop = data.lastIndexOf(tail)) > start ) {
			xml = data.substring(start + head.length(), stop);
			if(start != 0 || stop != (data.length() - tail.length())) {
				log.info("Found extra content '"+data.substring(0, start + head.length())+" ... "+data.substring(stop)+"'");
			}
		} else {
			xml = "";
			log.info("No XML in the content");
		}

		return xml;
	}

	/* End of DB functionalities */
	private Vector propertyHeaders=null;

	private static final String dbName_KEY = "dbName";
	private static final String serverPort_KEY = "httpPort";
	private static final String appName_KEY = "specificAppName";
	private static final String responseField_KEY = "responseField(";
	private static final String responseAttribute_KEY = "responseAttribute(";

	static {
		// The field store lifetime is given in minutes and stored in milliseconds: the default 45
		// becomes 45*1000*60 = 2,700,000.
		fieldStoreLifeTime = 
			Integer.parseInt(
					getProperties(packageName, defaultAppName).getProperty("fieldStoreLifeTime", defaultFieldStoreLifeTimePropertyValue)
			) * 1000 * 60;

		//resolves the ssl trust store path: "default" maps to the typical location,
		//relative paths are resolved against the classpath root
		String typicalValue = "../../../../keys/private.keystore";
		// Relative trust store paths are resolved against the URL path of the context class
		// loader's root resource; when that resource is null, no trust store is set.
		ClassLoader corrente = Thread.currentThread().getContextClassLoader();
		String setSslValue = null;
		URL meStesso = corrente.getResource("/");
		if (meStesso != null) {
			String basicSslTrustStorePath = meStesso.getPath();
			if (!basicSslTrustStorePath.endsWith("/")) {
				basicSslTrustStorePath += File.separator;
			}
			// The property value was read in the static field declared earlier, which Java
			// initializes before this block because it comes first in the text.
			if (sslTrustStorePropertyValue.length() > 0) {
				if (sslTrustStorePropertyValue.equalsIgnoreCase("default")) {
					setSslValue = basicSslTrustStorePath + typicalValue;
				} else {
					String customValue = sslTrustStorePropertyValue;
					// A leading backslash is dropped; a value with no ':' and no leading '/' is
					// relative, so "keys/a.jks" becomes root plus "keys/a.jks", while "C:/a.jks"
					// is used as given.
					if (customValue.startsWith("\\")) {
						//convert it to relative path
						customValue = customValue.substring(1);
					}
					if ((customValue.indexOf(":") == -1) && (!customValue.startsWith("/"))) {
						//relative path
						setSslValue = basicSslTrustStorePath + customValue;
					} else {
						//absolute path
						setSslValue = customValue;
					}
				}
			}
		}
		if (setSslValue != null) {
			// The JVM-wide javax.net.ssl.trustStore property is set only when a path was resolved.
			System.setProperty("javax.net.ssl.trustStore", setSslValue);
			log.info("(static code) Property javax.net.ssl.trustStore set to "+setSslValue);
		}
		log.info("(static code) common " + versionString + " initializing with sslTrustStore = '" + 
				  sslTrustStorePropertyValue + "'");
		
		decoratorBlackList = new Hashtable(4);
	
		// These names must match fields of this class; they list the encrypted values cached
		// between requests by setFields and pushFields.
		persistentFieldsList = 
			new String[] {
				"personalRightsEnc","showdocUOREnc","doceditUOREnc",
				"specificAppCodeEnc","specificDbCodeEnc","userRightsEnc","showdocUORComplEnc"
			};
	}
	
	public void transformToPdf(String what, String stylesheet) throws IOException, TransformerException {
		// The headers list is filled in _send before super.send, so a configured
		// "Cache-Control;cache" header entry makes the forced header unnecessary.
		if(propertyHeaders == null || !propertyHeaders.contains("Cache-Control;cache")) {
			log.info("creating pdf output; forcing parameter \"Cache-Control\" to \"cache\"");
			setHeader("Cache-Control","cache");
		}
		log.info("checking xml before printing. Looking for chars '\u0080' and '&'...");
		// Before the PDF transform, ampersands are escaped, the euro character is converted and
		// table columns are counted, in that order.
		String tmpContent = XmlReplacer.escapeAmpersand(what);
		tmpContent = PrepareDocForPdf.transformEuroSymbol(tmpContent);
		
		log.info("checking xml before printing. Counting tables columns...");
		tmpContent = PrepareDocForPdf.tableColumnCounter(tmpContent);
		super.transformToPdf(tmpContent,stylesheet);
	}
	
	public void _send() throws Exception {
		//prende l'elenco degli header dal properties dell'applicazione (httpHeader)
		propertyHeaders = getSpecificAppPropertyList("httpHeader",specificAppName);
		// Entries httpHeader.1, httpHeader.2, ... each read "Name;value" and are split at the
		// first ';', so each entry must contain one.
		if(propertyHeaders!=null && propertyHeaders.size()>0) {
			for (int i=0; i<propertyHeaders.size(); i++) {
				String val = (String) propertyHeaders.get(i);
				int index = val.indexOf(";");
				setHeader(val.substring(0, index), val.substring(index+1));
			}
		}
		// Headers must be set before super.send starts the output.
		super.send();
	}
	
	public void writeXMLandDoctypeDecl(Writer w) throws IOException {
		super.writeXMLandDoctypeDecl(w);
		
	}
	public void _openRootElement(Writer w) throws IOException {
		super.openRootElement(w);
		try {
			// For query verbs the search hierarchy markup is written just after the root element
			// opens; a failure is logged and the response continues without it.
			if(verb.equals("query")) {
				// HIERARCHY SEARCH
				sHierarchy = getSearchHierarchy(rq);
				if (sHierarchy != null) {
					setSearchHierarchy(rq, sHierarchy);
					w.write(sHierarchy.asString());
				}
			}
		} catch(Exception e) {
			log.error("",e);
		}
	}

	public void _closeRootElement(Writer w) throws IOException {
		super.closeRootElement(w);
	}
	public void _send(Writer w) throws Exception {
		super.send(w);
	}
	
	private String verb2key() {
		// Verb "query" with xverb "list" gives "query@list"; an empty xverb, or one starting with
		// '@', gives just "query".
		return verb +(xverb.length()>0 && !xverbContainsChiocciola ? "@" + xverb : "");
	}
	
	public String buildViewPropertyKey() {
		int index = rq.highwayDb.indexOf("-");
		String theDb = index != -1 ? rq.highwayDb.substring(0, index):rq.highwayDb;
		return verb2key() + "." + theDb;
	}
	
	public boolean solvePropertyKey(String key, StringBuffer result) {
		// Handles specificAppName, dbName, httpPort and verb (names compared ignoring case),
		// responseField(name) and responseAttribute(name); any other key goes to the superclass.
		if(key.compareToIgnoreCase(appName_KEY)==0) {
			result.append(specificAppName);
		} else if(key.compareToIgnoreCase(dbName_KEY)==0) {
			result.append(rq.highwayDb);
		} else if(key.compareToIgnoreCase(serverPort_KEY)==0) {
			result.append(rq.serverPort());
		} else if(key.compareToIgnoreCase("verb")==0) {
			result.append(verb2key());
		} else if(key.startsWith(responseField_KEY)) {
			// responseField(name) reads a public field of this object by reflection; if the lookup
			// fails, nothing is appended but the key still counts as solved.
			String fieldName = key.substring(responseField_KEY.length(), key.indexOf(')'));
			try {
				result.append(this.getClass().getField(fieldName).get(this));
			} catch(Exception e) {}
		} else if(key.startsWith(responseAttribute_KEY)) {
			// responseAttribute(name) appends the name of the first root attribute node that
			// matches.
			String attributeName = key.substring(responseAttribute_KEY.length(), key.indexOf(')'));
			List list = responseDocument.selectNodes("/response/@" + attributeName);
			if(list.size() > 0) {
				result.append(((Node)list.get(0)).getName());
			}
		} else {
			return super.solvePropertyKey(key, result);
		}
		return true;
	}

	private String getExtrawayArchive(Request request) {
		return request.highwayDb;
	}

	private String getExtraQuery(Request request) {
		return getParameter(request, "query");
	}

	private String getAccumulatedSearchTree(Request request, String archive) throws SQLException {
		String result = getParameter(request, "sele", "");
		if (result.length() == 0) {
			result = getDefaultSearchTree(request, archive);
		}
		return result;
	}

	private String getDefaultSearchTree(Request request, String archive) throws SQLException {
		String result;
		// A multi-database request gets an empty root with count 0; otherwise the root counts live
		// documents, so 100 total with 5 deleted gives 95.
		if(request.highwayDbList != null) {
			result = SearchTree.getEmptyRoot(0, "");
		} else {
			result = SearchTree.getEmptyRoot(dbTotDocs - dbDelDocs, archive);
		}
		return result;
	}

	private String getSelId(Request request) {
		return getParameter(request, "selid", "");
	}

	private String getSelTable(Request request) {
		return getParameter(request, selTableTupleName, "");
	}

	private int getPosition(Request request) throws NumberFormatException {
		return getIntParameter(request, "pos");
	}

	/** Returns the number of records in one page (one response)
	 * this returns the value from request (tupleName) or the value from 
	 * property, limited by the "<propertyName>Max" property
	*/
	public int getPageCount(Request request, String tupleName, String propertyName) throws NumberFormatException {
		// A request value of 0 or less falls back to the property, then to 12, and the result is
		// capped by the "<name>Max" property, which defaults to that same value; for example a
		// request of 50 with no properties gives 12.
		int par = getIntParameter(request, tupleName);
		int def = readProperty(propertyName, DEFAULT_PAGE_COUNT);
		int max = readProperty(propertyName + "Max", def);
		return checkValue(par > 0 ? par : def, def, max);
	}

	/**
	 * Returns the value, or the max value if the value is greater than the max
	*/
	public int checkValue(int value, int defaultValue, int maxValue){
		// Returns the smaller of value and maxValue.
		return (value <= maxValue) ? value : maxValue;
	}

	private int getFoundCount(Request request) throws Exception {
		// A non-zero, non-empty "count" parameter wins, and so does an empty "selId"; otherwise
		// the selection named by "selId" is reopened and its element count returned.
		if(getIntParameter(request, "count") != 0 && !getParameter(request, "count").equals("") || getParameter(request, "selId").equals("")) {
			return getIntParameter(request, "count");
		} else {
			return getSearch(rq.connessione, extrawayArchive, getParameter(request, "selId")).elements;
		}
	}

	private int closeQuotedString(String s, int pos) {
		// Starts just after an opening quote and returns the index after the closing one, skipping
		// each character that follows a backslash; in "\"a\\\"b\" x" from 1 it returns 6, and an
		// unclosed quote returns the length.
		int last = s.length();
		while(pos < last) {
			switch(s.charAt(pos)) {

				case '\\' : {
					pos++;
					break;
				}
				case '\"' : {
					return pos + 1;
				}
			}
			pos++;
		}

		return last;
	}

	int matchExtension(String where, int start) {
		int closePos = start;
		int openPos = start;
		// Scans for the "}]" that closes the extension starting at start: each "[{find" found
		// before the current "}]" moves both past one pair, so nested extensions are skipped, and
		// the first close not matched by an earlier open is returned.
		for (;;) {
			closePos = where.indexOf(stopExtCommand, closePos);
			openPos = where.indexOf(findExtension, openPos);

			if ( openPos < 0 || closePos < 0 ) break;

			if ( openPos <= closePos) {
				closePos += stopExtCommand.length();
				openPos += findExtension.length();
			}
			else break;
		}

		return closePos;
	}

	private int matchBrace(String s, int pos) {
		// Counts parentheses from pos and returns the index of the ')' that brings the depth to
		// zero or below; "(a(b))c" from 0 returns 5. A quote returns the end of that quoted
		// string, and a backslash skips the next character.
		int last = s.length();
		int count = 0;

		while(pos < last) {
			switch(s.charAt(pos)) {
				case '(' : {
					count++; 
					break;
				}
				case ')' : {
					count--; 
					if(count <= 0) return pos ;
					break;
				}
				case '\"' : {
					return closeQuotedString(s, pos+1);
				}
				case '\\' : {
					pos++; 
					break;
				}
			}
			pos++;
		}

		return last;
	}

	private boolean isQuerySeparator(char ch) {
		// Space, tab, carriage return and line feed separate query tokens.
		switch(ch) {
			case ' ' : 
			case '\t' :
			case 13:
			case 10:
				return true;
			default:
				return false;
		}
	}

	/**
	 * pos points at the '?' of a "[?" macro; the return value is where the caller resumes copying
	 * the original query text.
	 */
	private int replaceQueryExtension(StringBuffer result, String query, int pos ,SearchTree tree) {
		// handles the macro [?SEL "sel_id"]
		if(tree != null && (query.substring(pos + 1,pos + 4 ).compareToIgnoreCase("SEL") == 0) ) {
			// For [?SEL "id"], the quoted selection id is replaced by the search tree's friendly
			// id; this needs a non-null tree.
			int start = query.indexOf('\"',pos);
			if ( start > 0 ) {
				int stop = query.indexOf('\"',++start);
				if ( stop > 0 ) {
					result.append(tree.getFriendlyId(query.substring(start,stop)));
				}
			}
		}
		// handles the other macros (field extensions)
		int nextField = query.indexOf('[',pos);
		int valueStart = query.indexOf('=',pos);
		
		// With no later '=' or '[' the end is found by brace matching; if the next '[' comes
		// before the next '=', the macro ends after the next ']'.
		if(valueStart == -1 || nextField == -1) {
			return matchBrace(query, pos);
		}
		else if(valueStart > nextField) {
			return query.indexOf(']',pos)+1;
		}
		else {
			// skip any trailing ignored chars
			pos = valueStart;
			while ((pos++ < query.length()) && isQuerySeparator(query.charAt(pos)));

			// Otherwise the separators after '=' are skipped and the value ends at its closing
			// quote or at the next separator.
			if ( pos < query.length() ) {
				if ( query.charAt(pos) == '\"' ) {
					return closeQuotedString(query, pos+1);
				}

				do
					pos++;
				while ( pos < query.length() && !isQuerySeparator(query.charAt(pos)));

				return pos;
			}
			else
				return pos;
		}
	}

	String queryDescription(String hwQuery, SearchTree tree, int sFrom, int sTo) {
		StringBuffer result = new StringBuffer("");

		int lastpos = sFrom;
		int pos = sFrom;
		int stop;

		// Walks each '[' before sTo: "[?" macros are rewritten, "[{find" extensions are described
		// recursively, and plain fields are copied verbatim by moving lastpos back to their '['.
		do { 
			pos = hwQuery.indexOf('[', pos);
			if ( pos == -1 || pos >= sTo ) break;

			result.append(hwQuery.substring(lastpos, pos));

			if (hwQuery.charAt(pos+1) == '?') {
				lastpos = replaceQueryExtension(result, hwQuery, ++pos,tree);
			}
			else if ( hwQuery.charAt(pos+1) == '{' ) {
				// findHier becomes "contenuto di " followed by the description of its inner query,
				// while findProj and findQuery keep their markers around the described inner part.
				if (hwQuery.substring(pos).startsWith(findHierCommand)) {
					result.append("contenuto di ");
					pos = hwQuery.indexOf(' ', pos + findHierCommand.length());
					stop = matchExtension(hwQuery, pos);
					result.append(queryDescription(hwQuery, tree, pos + 1, stop));
					pos = lastpos = stop + stopExtCommand.length();
				}
				else if (hwQuery.substring(pos).startsWith(findProjCommand)) {
					result.append(findProjCommand);
					pos +=findProjCommand.length();
					stop = matchExtension(hwQuery, pos);
					result.append(queryDescription(hwQuery, tree, pos, stop));
					result.append(stopExtCommand);
					pos = lastpos = stop + stopExtCommand.length();
				}
				else if (hwQuery.substring(pos).startsWith(findQueryCommand)) {
					result.append(findQueryCommand);
					pos +=findQueryCommand.length();
					stop = matchExtension(hwQuery, pos);
					result.append(queryDescription(hwQuery, tree, pos, stop));
					result.append(stopExtCommand);
					pos = lastpos = stop + stopExtCommand.length();
				}
				else {
					// An unknown extension appends the rest of the query as it is and ends the
					// scan.
					result.append("unknown exstension: "+hwQuery.substring(pos));
					pos = lastpos = sTo;
				}
			}
			else 
				pos = hwQuery.indexOf('=', lastpos = pos);
		} while (pos != -1 && pos < sTo);

		// Copies whatever follows the last handled token up to sTo.
		if(lastpos >= 0) result.append(hwQuery.substring(lastpos, sTo));

		return result.toString();
	}

	String queryDescription(String hwQuery, SearchTree tree) {
		return queryDescription(hwQuery, tree, 0, hwQuery.length());
	}


	String getQueryDescription(String hwQuery, SearchTree tree) {
		return queryDescription(hwQuery, tree);
	}

	/**
	 * Returns true only when the macro at index is followed by nothing but separators up to an '='
	 * or the end, and the text from its '[' contains no "|(SrcStp:" and does not start with "[?SE"
	 * or "[?TH" (ignoring case).
	 */
	private boolean checkSyntax(String query, int index) {
		//cerca se c'è posteriormente alla macro un uguale preceduto al massimo da spazi
		for(int j=index+1; j<query.length(); j++) {
			switch(query.charAt(j)) {
				case ' ': break;
				case '\t': break;
				case 13: break;
				case 10 : break;
				case '=': j = query.length(); break;
				default: return false;
			}
		}
		//cerca la parentesi quadra che apre la macro
		int stop = index;
		while(index>0 && query.charAt(index) != '[') index--;
		String test = query.substring(index, index+4);
		if (query.substring(index, stop).indexOf("|(SrcStp:")==-1 && 
			test.compareToIgnoreCase("[?SE")!=0 &&
			test.compareToIgnoreCase("[?TH")!=0) return true;
		
		return false;
	}
	

	/**
	 * Runs the query on the request's archive; the connection overload below is used when the
	 * request is null.
	 */
	public final QueryResult Search(Request r, String query, String sel, String sort, int highwayQueryOptions, int adj) throws SQLException {
		return Search(r, null, query, sel, sort, highwayQueryOptions, adj);
	}

	protected final QueryResult Search(Request r, Connessione conn, String query, String sel, String sort, int highwayQueryOptions, int adj) throws SQLException {
		boolean trying = true;
		// A non-empty sort adds option bit 16.
		highwayQueryOptions |= sort!= null && sort.length() > 0 ? 16 : 0;

		//**** CHECK IF THE STOPLIST MUST BE REMOVED ****/
		if((highwayQueryOptions & responseFIND_WITHNULLSTP)!=0) {
			highwayQueryOptions &= ~responseFIND_WITHNULLSTP;
			query = GenericUtils.nullStoplist(query);
		}

		while(true) {
			try {
				// The U+0080 character is replaced by its numeric character reference before every
				// attempt, the retry included.
				query = query.replaceAll("\u0080","&#x80;");
				log.info("Response.Search(): querying: '"+query+"' (sort='"+sort+"',sel='"+sel+"',opt="+highwayQueryOptions+",adj="+adj+")");
				if (r != null){
					return r.connessione.getBroker().find(r.connessione.getConnection(), extrawayArchive, query, sort, highwayQueryOptions, adj, 0, sel);
				} else {
					return conn.getBroker().find(conn.getConnection(), conn.getDb(), query, sort, highwayQueryOptions, adj, 0, sel);
				}
			} catch(SQLException e) {
				//Se la query non funziona allora prova ad eliminare la stoplist
				if(trying && (e.getErrorCode() == 895 || (e.getErrorCode() == 800 && e.getMessage().indexOf("parola di Stoplist")>0))) {
					trying = false;
					query = GenericUtils.nullStoplist(query);
				} else throw e;
			}
		}
	}
	
	/**
	 * These shortcuts use an empty sort and adjacency -1, and the last one also a null selection
	 * on the current request.
	 */
	protected final QueryResult Search(Request r,String query, String sel, int highwayQueryOptions) throws SQLException {
		return Search(r,query, sel, "", highwayQueryOptions, -1);
	}

	public final QueryResult Search(String query, int highwayQueryOptions) throws SQLException {
		return Search(rq,query, null, "", highwayQueryOptions, -1);
	}

	/* Begin of XML Functions */
	
	public void addNostosWorkflow(String wfId, String actionId, int docId, String selId, int position, int foundCount, String description, String notes) {
		// Appends a coming_from element with the workflow, action and document ids; description
		// and notes become CDATA children only when non-empty.
		Element el = DocumentHelper.createElement("coming_from");
		el.addAttribute("wfId", wfId);
		el.addAttribute("actionId", actionId);
		el.addAttribute("docId", Integer.toString(docId));

		responseDocument.getRootElement().add(el);
		
		if (description.length() > 0) {
			Element el1 = DocumentHelper.createElement("description");
			el1.addCDATA(description);
			el.add(el1);
		}
		if (notes.length() > 0) {
			// Notes also become the qext_rifint_lookup attribute, overriding the request value in
			// _sendAttributes.
			qextRifintLookup = notes;
			Element el1 = DocumentHelper.createElement("notes");
			el1.addCDATA(notes);
			el.add(el1);
		}
	}
	
	public void _sendContent(Writer w) throws IOException, SQLException {
		if(responseDocument!=null) {
			String respDocXML="";
			// export_xml outside the error verb serialises with getStringXMLDocument; every other
			// case uses getStringDocument.
			if(xverb.equals("export_xml") && !"errormsg".equals(verb))
				respDocXML = responseDocument.getStringXMLDocument();
			else
				respDocXML = responseDocument.getStringDocument();
			log.trace("Response._sendContent(): SEND CONTENT by "+this.getClass().getName()+":\r\n"+respDocXML);
			w.write(respDocXML);
		}
	}

	/* End of XML Functions */

	protected static IResponse newResponse(String db, String verb, Request request) throws Exception {
		// Lets the request build the response for the given verb.
		return request.buildResponse(verb);
	}

	//get the current URL
	public String getCurrentURL(Request request) {
		String header_uri = rq.protocolHeader("Hw-Uri");
		if(header_uri == null || header_uri.length() == 0) {
			return rq.getRequestURL();
		} else {
			return "http://" + rq.protocolHeader("Hw-Web-Server") + header_uri;
		}
	}

	public String getRelativeCurrentURL(Request request) {
		String relativeURL = null;
		String header_uri = rq.protocolHeader("Hw-Uri");
		// Same header rule, but returns only the path: the script name or the forwarded URI.
		if(header_uri == null || header_uri.length() == 0) {
			relativeURL = rq.scriptName();
		} else {
			relativeURL = header_uri;
		}
		return relativeURL;
	}
	
	public String getHttpWebServerHost() throws IOException {
		return getSpecificAppProperty("httpWebServer", "",specificAppName);
	}
	
	public String getHttpWebServerForSecondaryURL() throws IOException {
		return getSpecificAppProperty("httpWebServerForSecondaryURL", "",specificAppName);
	}
	
	public String getSmtpServer(){
        return getSpecificAppProperty("smtpServer", "localhost",specificAppName);
    }
	
	public String getInvioEmailNotifica(){
        return getSpecificAppProperty("invioEmailNotifica", "Si",specificAppName);
    }
	
	public int getMaxFileVersions(){
        String maxFileVersions_s = 
        	getSpecificAppProperty("maxFileVersions", "90",specificAppName);
		// A non-numeric property throws NumberFormatException; values above 90 are capped to 90,
		// and the default is 90.
		int maxFileVersions = Integer.parseInt(maxFileVersions_s);
		if (maxFileVersions > 90)
		{
			maxFileVersions = 90;
		}

		return maxFileVersions;
	}
	
	
	public String getInvioEmailNotificaChkin(){
        return getSpecificAppProperty("chkinInvioEmailNotifica", "Si",specificAppName);
    }
	
	public String getInvioEmailNotificaPostit(){
        return getSpecificAppProperty("postitInvioEmailNotifica", "Si",specificAppName);
    }
	
	public boolean attachmentsTxtWanted(){
        return (readProperty("attachmentsTxt", "si")).equalsIgnoreCase("si");
    }
	
	public boolean attachmentsMetaInfoWanted(){
		return getSpecificAppProperty("attachmentsMetaInfo", "Si",specificAppName).equalsIgnoreCase("Si");
	}
	
	public boolean imagesMetaInfoWanted(){
		return getSpecificAppProperty("imagesMetaInfo", "No",specificAppName).equalsIgnoreCase("Si");
	}
	
	public boolean deleteImagesAfterPDFWanted(){
		return getSpecificAppProperty("deleteImagesAfterPDF","Si",specificAppName).equalsIgnoreCase("Si");
	}
		
	protected String getSpecificAppProperty(String propName, String theDefault, String specificAppName) {
		// Reads the key without the application name; subclasses can override this to make lookups
		// depend on it.
		return readProperty(propName, theDefault);
	}
	
	protected Vector getSpecificAppPropertyList(String propName, String specificAppName) {
		String prefixEntry = propName+".";
		String theEntry = prefixEntry + "1";
		int index = 1;
		String val;
		Vector v = new Vector();
		// Reads name.1, name.2, ... and stops at the first missing index, so httpHeader.1, .2 and
		// .4 give only two entries.
		while((val=getSpecificAppProperty(theEntry, null, specificAppName))!=null) {
			v.add(val);
			index ++;
			theEntry = prefixEntry + new Integer(index).toString();
		}
		return v;
	}

	public Vector getSpecificAppPropertyListWithDb(String propName, String specificAppName, String theDb) {
		String prefixEntry = propName+"."+theDb+".";
		String theEntry = prefixEntry + "1";
		int index = 1;
		String val;
		Vector v = new Vector();
		// Prefers the database-specific series name.db.N when name.db.1 exists, and otherwise
		// falls back to name.N.
		if(getSpecificAppProperty(theEntry, null, specificAppName)==null) {
			prefixEntry = propName+".";
			theEntry = prefixEntry + "1";
		}
		while((val=getSpecificAppProperty(theEntry, null, specificAppName))!=null) {
			v.add(val);
			index ++;
			theEntry = prefixEntry + new Integer(index).toString();
		}
		return v;
	}

	//appPreferences è usato per configurazioni peculiari dell'applicazione in corso:
	//la gestione dei singoli bit è a carico delle singole applicazioni.
	protected void setAppPreference(int bits) {
		// Bits are only ever added; nothing here clears a preference bit.
		if (bits != 0) appPreferences |= bits;
	}
	
	protected void setAppStringPreference(int position, String val) {
		// Preferences are '§'-separated: with "a§b", position 1 and "x" give "a§x", position 2 and
		// "c" give "a§b§c", and position 3 changes nothing.
		Vector v = Text.split(appStringPreferences, "§");
		if (position > v.size()) return;
		else if (position == v.size()) v.add(val);
		else v.setElementAt(val, position);
		appStringPreferences = "";
		String appStringPreferences;
		for (int i=0; i<v.size(); i++) {
			appStringPreferences = this.appStringPreferences;
			this.appStringPreferences = appStringPreferences + "§" + (String) v.get(i);
		}
		// Each value was added with a leading '§', so the first character is removed.
		this.appStringPreferences = this.appStringPreferences.substring(1);
	}
	
	protected void setCurrentLanguage(String strLanguage) {
		strCurrentLanguage=strLanguage;
	}
	
	protected boolean determinaChiocciola(String _xverb, String _xxverb) {
		// True when either the extra verb or the next verb starts with '@'.
		if(_xverb.length()==0 && _xxverb.length()==0) {
			return false;
		}else {
			if(_xverb.startsWith("@") || _xxverb.startsWith("@")) {
				return true;
			}
			return false;
		}
	}
	
	public String getCurrentLanguage() {
		return strCurrentLanguage;
	}
	
	public String getModelErrSpecific() {
		return strModelFileErrSpecific;
	}
	public String getModelErrGeneric() {
		return strModelFileErrGeneric;
	}
	public String getPathGeneric() {
		return strPathGeneric;
	}
	public String getPathSpecific() {
		return strPathSpecific;
	}
	
	public void setCollectionParameters(String cName, String cId, String cCount, String cIsPublic) {
		// Each null argument is stored as "" so the collection attributes are never null.
		if (cName != null) cNameTupleValue = cName; else cNameTupleValue = "";
		if (cId != null) cIdTupleValue = cId; else cIdTupleValue = "";
		if (cCount != null) cCountTupleValue = cCount; else cCountTupleValue = ""; 
		if (cIsPublic != null) cIsPublicTupleValue = cIsPublic; else cIsPublicTupleValue = ""; 
	}
	
	protected void addExtrawayOrdOptions(XMLDocumento document, String ordName) {
		// Creates "<ordName>_select" with one option per ordName.N property of the form
		// "label;value", where ";default" marks the selected one.
		Element el = DocumentHelper.createElement(ordName+"_select");
		document.getRootElement().add(el);
		Vector v = getSpecificAppPropertyList(ordName,specificAppName);
		log.debug("Response.addExtrawayOrdOptions(): ordName="+ordName+", specificAppName="+specificAppName);
		log.debug("Response.addExtrawayOrdOptions(): found properties: "+v.toString());
		String entry;
		boolean selected = false; 
		int index ;
		String label;
		String value;
		for(int i=0; i<v.size(); i++) {
			entry = (String)v.get(i);
			if(entry == null || entry.length()==0) continue;
			selected = false;
			// ";default" is removed before the split, so "Date;date;default" gives label "Date",
			// value "date" and selected.
			if(entry.indexOf(";default")!=-1) {
				entry = XmlReplacer.replaceString(entry, ";default", "");
				selected = true;
			}
			index = entry.indexOf(";");
			if(index==-1) {
				label = entry;
				value = "";
			} else {
				label = entry.substring(0, index);
				value = entry.substring(index+1);
			}
			Element el1 = DocumentHelper.createElement("option");
			el.add(el1);
			el1.addAttribute("value", value);
			if(selected) {
				el1.addAttribute("selected", "selected");
			}
			el1.setText(label);
		}
	}


	// HIERARCHY SEARCH
	protected SearchHierarchy getSearchHierarchy(Request request) throws Exception {
		// The disableSearchHierarchy property set to "si" turns the feature off, and callers then
		// get null.
		if(readProperty("disableSearchHierarchy", "no").equalsIgnoreCase("si")) {
			log.info("Response.getSearchHierarchy(): SearchHierarchy is disabled");
			return null;
		}
		SearchHierarchy retValue = null ;
		try {
			HttpSession hs = rq.getSession();
			if(hs!=null) {
				// The hierarchy is reused from the session per database; a new one gets an archive
				// connection with the request's host, port, database and credentials, and is not
				// stored here, since callers store it through setSearchHierarchy.
				retValue = (SearchHierarchy)hs.getAttribute(SEARCH_HIERARCHY_NAME_PREFIX + "_" + request.highwayDb);
				if (retValue == null) {
					ArchiveManager archiveManager = ArchiveManager.getInstance();
					ArchiveConnection aConnection = archiveManager.getArchiveConnection(request.connessione.getHost(),
							request.connessione.getPort(),
							request.connessione.getDb(),
							request.highwayUser,
							request.highwayPwd);
					retValue = new SearchHierarchy(aConnection);
				}
			}
			return retValue;
		} catch(Exception e) {
			throw e;
		}
	}

	protected void setSearchHierarchy(Request request, SearchHierarchy sHierarchy)  {
		// Needs an existing session, because getSession's result is used directly.
		rq.getSession().setAttribute(SEARCH_HIERARCHY_NAME_PREFIX + "_" + request.highwayDb, sHierarchy);
	}

	// ********************************************************************************** //
	// la funz. restituisce il nome della vista personalizzata da utilizzare per il
	// documento, in base alle property personalView (xpath,valore,template,...).

	protected String getPersonalView(XMLDocumento document) throws IOException {
		if (document == null) return "";
		Vector v = getSpecificAppPropertyList("personalView",specificAppName);
		Vector propertyValueVector;
		String xpath;
		String value;
		String templateName;
		int bound = v.size();

		for (int i=0; i < bound; i++) {
			// Entries read "xpath,value,template"; the first entry whose node text or attribute
			// value equals the value (ignoring case) gives its template, and no match gives "".
			propertyValueVector = Text.split((String)v.get(i),",");
			xpath = "/" + ((String)propertyValueVector.get(0));
			value = (String)propertyValueVector.get(1);
			templateName = (String)propertyValueVector.get(2);

			// determina se il filtro va cercato su un elemento o su un attributo
			if (xpath.indexOf("@") == -1) {
				// ELEMENTO
				Element el = (Element) document.selectSingleNode(xpath);
				if (el != null) {
					String docValue = el.getText();
					if (docValue.equalsIgnoreCase(value)) {
						return templateName;
					}
				}
			} else {
				// ATTRIBUTO
				Attribute att = (Attribute) document.selectSingleNode(xpath);
				if (att != null) {
					String docValue = att.getValue();
					if (docValue.equalsIgnoreCase(value)) {
						return templateName;
					}
				}
			}
		}
		return "";
	}
	
	protected XMLDocumento getListOfPersonalViewWithRepInfo(boolean isInserimento) throws Exception {
		// Repertories the user can insert into, or generally view, decide whether repertory-based
		// views qualify.
		Document repXMLDocument = isInserimento ? 
				repManager.getRepertoriWithIns(personalRightsEnc,specificAppCodeEnc) : repManager.getRepertoriWithGenericVis(personalRightsEnc,specificAppCodeEnc);
		XMLDocumento document = new XMLDocumento(DocumentHelper.createElement("listof_personalView"));

		Vector v = getSpecificAppPropertyList("personalView",specificAppName);
		Vector propertyValueVector;
		String xPath;
		String codRep = "";
		String icona = "";
		boolean valid = false;
		boolean isRepertorio = false;

		for (int i=0; i < v.size(); i++) {
			valid = false;
			// Positional fields: 0 xpath, 1 value, 2 template, 3 icon, 4 table letter, 5
			// description, 6 insertable flag, 7 visible flag.
			propertyValueVector = Text.split((String)v.get(i),",");
			xPath = (String) propertyValueVector.get(0);
			if (xPath.endsWith("repertorio/@cod")){
				isRepertorio = true;
				codRep = (String) propertyValueVector.get(1);
			} else {
				isRepertorio = false;
			}

			if (isInserimento && !isRepertorio) {
				//per l'inserimento bisogna controllare i diritti di inserimento
				//nella tabella specificata sull'applicazione in corso per ciascuna personal view.
				if (propertyValueVector.size() >= 7 && ((String) propertyValueVector.get(6)).equals("true")) {
					String tabella = (String)propertyValueVector.get(4);
					String tabella_tmp = "";
					if (tabella.equals("A")) tabella_tmp = "0001";
					else if (tabella.equals("P")) tabella_tmp = "0002";
					else if (tabella.equals("I")) tabella_tmp = "0003";
					else if (tabella.equals("V")) tabella_tmp = "0004";

					if(personalRights.getBooleanValue(personalRightsEnc,specificAppCode + "-" + specificDbCode + "-" + tabella_tmp)) {
						valid = true;
					}
				}
			} else if (isInserimento && isRepertorio) {
				//per il repertorio bisogna controllare che sia tra quelli su cui si hanno i diritti di inserimento
				if (propertyValueVector.size() >= 7 && ((String) propertyValueVector.get(6)).equals("true")) {
					if (repXMLDocument.selectSingleNode("//repertorio[@codice=\""+codRep+"\"]") != null) {
						valid = true;
					}
				}
			} else if (!isInserimento && propertyValueVector.size() >= 8 && ((String) propertyValueVector.get(7)).equals("true")) {
				if (isRepertorio) {
					if (repXMLDocument.selectSingleNode("//repertorio[@codice=\""+codRep+"\"]") != null) {
						valid = true;
					}
				} else {
					//single personal view
					valid = true;
				}
			}

			if (valid) {
				Element pvEl = DocumentHelper.createElement("personalView");
				document.getRootElement().add(pvEl);
				Element tmpEl;
				String descrizione;
				List l = null;

				if (isRepertorio) {
					pvEl.addAttribute("codice",codRep);
					// A repertory view takes its description and table elements from the repertory
					// document; detach moves them into the new element.
					Element el = (Element)repXMLDocument.selectSingleNode("//repertorio[@codice=\""+codRep+"\"]");
					descrizione = el.element("descrizione").getText();
					l = el.elements("tabella");
				} else {
					// A plain view gets the code "personalView_" plus xpath and value, and one
					// table element built from the table letter.
					pvEl.addAttribute("codice","personalView_"+xPath+","+(String) propertyValueVector.get(1));
					descrizione = (String) propertyValueVector.get(5);
					String tabella =  (String) propertyValueVector.get(4);
					Element el2 = DocumentHelper.createElement("tabella");
					el2.addAttribute("tipo", tabella);
					l = new ArrayList();
					l.add(el2);
				}

				tmpEl = DocumentHelper.createElement("descrizione");
				tmpEl.setText(descrizione);

				pvEl.add(tmpEl);
				for(int j=0; j<l.size(); j++) {
					pvEl.add(((Element)l.get(j)).detach());
				}
				tmpEl = DocumentHelper.createElement("template");
				tmpEl.setText((String) propertyValueVector.get(2));
				pvEl.add(tmpEl);

				if(propertyValueVector.size()>= 3) icona =(String)propertyValueVector.get(3);
				if( icona.length()>0 ){
					tmpEl = DocumentHelper.createElement("icona");
					tmpEl.setText(icona);
					pvEl.add(tmpEl);
				}
			}
		}
		return document;
	}
	
	// **************************************************************************************** //
	// la funz. restituisce il template della vista personalizzata corrispondente
	// alla coppia "xpath,valore" indicata, o il default se non trovata

	protected String getPersonalViewByPath(String entry, String theDefault) throws IOException {
		String ret = theDefault;
		Vector v = getSpecificAppPropertyList("personalView",specificAppName);
		Vector propertyValueVector;
		
		int bound = v.size();
		boolean trovato = false;
		String xPath1;
		String value1;
		String xPath;
		String value;
		// The entry "xpath,value" must match the first two fields exactly; an entry without a
		// comma, or no match, returns the default.
		int index = entry.indexOf(",");
		if(index==-1) return theDefault;
		xPath1 = entry.substring(0,index);
		value1 = entry.substring(index+1);
		for(int i=0; i<bound && !trovato; i++) {
			propertyValueVector = Text.split((String)v.get(i),",");
			xPath = (String)propertyValueVector.get(0);
			value = (String)propertyValueVector.get(1);
			if(xPath.equals(xPath1) && value.equals(value1)) {
				trovato = true;
				ret = (String)propertyValueVector.get(2);
			}
		}
		return ret;
	}

	protected String getPersonalViewUORRPABySuffix(String entry, String theDefault) throws IOException {
		String ret = theDefault;
		Vector v = getSpecificAppPropertyList("personalView",specificAppName);
		Vector propertyValueVector;
		int bound = v.size();
		boolean trovato = false;
		String suffix;
		// Stops at the first entry whose template field equals the suffix and returns its ninth
		// field when present, otherwise the default.
		for(int i=0; i<bound && !trovato; i++) {
			propertyValueVector = Text.split((String)v.get(i),",");
			suffix = (String)propertyValueVector.get(2);
			if(entry.equals(suffix)) {
				trovato = true;
				if(propertyValueVector.size()>8) {
					ret = (String)propertyValueVector.get(8);
				}
			}
		}
		return ret;
	}
	
	
	public String getCorrectAttachTupleValue(String theId) {
		// Line feeds after the first '.' become spaces: "a\nb.c\nd" becomes "a\nb.c d".
		int pos=theId.indexOf(".");
		if(pos!=-1) {
			theId = theId.substring(0,pos) +
			theId.substring(pos).replaceAll("\n"," ");
		}
		return theId;
	}

	//adds the names to the given UOR/group codes ("codice|nome" separated by 'ç')
	protected String addUORNames(String docInGestioneUOR, Connessione connessione) throws SQLException {
		// Empty, "-1" and "*NHL*" mean there is no office list, so no query is run.
		if(docInGestioneUOR.length() == 0 || docInGestioneUOR.equals("-1") || docInGestioneUOR.equals("*NHL*")) {
			return "";
		} else {
			String ret = "";
			Selezione selezione = new Selezione(connessione);
			connessione.connect(accessControlListPropertyValue);
			// Codes "U1,G2" become the query ([struint_coduff]="U1" OR "G2") OR ([gruppi_id]="U1"
			// OR "G2"), which matches both offices and groups.
			String tmp_s = docInGestioneUOR.replaceAll(",", "\" OR \"");
			String query = "([struint_coduff]=\""+tmp_s+"\") OR ([gruppi_id]=\""+tmp_s+"\")";
			int count = selezione.Search(query, null, "xml(xpart:/struttura_interna/nome)", 0, 0);
			Titoli titoli = new Titoli(selezione);
			Vector<Title> titles = titoli.getTitles(0,count,"");
			Title title;
			XMLDocumento document;
			for(int i=0; i<count; i++) {
				title = titles.get(i);
				String s = title.getTitle();
				document = Titoli.buildXMLDoc(s);
				// Office titles give cod_uff and group titles give id; each match adds
				// "çcode|name", and the leading 'ç' is removed at the end.
				String codice = document.getIUName().equals("struttura_interna") ? document.getAttributeValue("/struttura_interna/@cod_uff")
												 : document.getAttributeValue("/gruppo/@id");
				String nome = document.getRootElement().elementText("nome");
				ret += ("ç" + codice + "|" + nome);
			}
			connessione.restoreConnect();
			if(ret.length()==0) {
				return "";
			} else {
				return ret.substring(1);
			}
		}
	}
	
	protected String getAclDb(String currentDb) {
		// An archive named "acl", or starting with "acl-", is its own ACL database; any other uses
		// the property, which defaults to "acl".
		if(currentDb.equals("acl") || currentDb.startsWith("acl-")) {
			return currentDb;
		}
		return getSpecificAppProperty(accessControlListPropertyName, defaultAccessControlListPropertyValue, specificAppName);
	}
	
	protected void specificXmlCheck(String classPropertyName, XMLDocumento document) throws Exception {
		// With null arguments, loadClass asks for the public no-argument constructor of the class
		// named in the property.
		GenericXMLBuilder xmlBuilder = ((GenericXMLBuilder)loadClassFromProperty(classPropertyName,null,null));
		specificXmlCheck(xmlBuilder,document);
	}
	
	protected void specificXmlCheck(GenericXMLBuilder xmlBuilder, XMLDocumento document) throws Exception {
		String caller = this.getClass().getName();
		log.info("Response.specificXmlCheck(): caller is \"" + caller + "\"");
		// A builder that could not be loaded is skipped with a log entry, and the document is left
		// unchanged.
		if(xmlBuilder != null) {
			log.info("Response.specificXmlCheck(): starting xml elaboration...");
			xmlBuilder.buildXML(rq, this, document);
		} else {
			log.info("Response.specificXmlCheck(): GenericXMLBuilder object is null --> exiting");
		}
	}
	
	protected Object loadClassFromProperty(String propertyName, Class[] constructorParamsClass, Object[] initArgs) {
		log.info("Response.loadClassFromProperty(): caller is \"" + this.getClass().getName() + "\"");
		Object retValue = null;
		//legge dalla property il nome della classe
		String className;
		// An empty or missing property means no class is loaded, and null is returned.
		className = readProperty(propertyName, "");
		if (className.length() > 0) {
			retValue = loadClass(className, constructorParamsClass, initArgs);
		} else {
			log.info("Response.loadClassFromProperty(): property \"" + propertyName + "\" not found or empty...");
		}
		return retValue;
	}
	
	protected Object loadClass(String className, Class[] constructorParamsClass, Object[] initArgs) {
		Object retValue = null;
		if (className != null && className.length() > 0) {
			//istanziazione

			try {
				log.info("Response.loadClass(): loading class \"" + className + "\"...");
				// Any loading, constructor or instantiation error is logged and gives null, so
				// callers must handle null.
				Class specificClass = Class.forName(className);
				log.info("Response.loadClass(): creating an instance of \"" + className + "\"...");
				Constructor theConstructor = specificClass.getConstructor(constructorParamsClass);
				retValue = theConstructor.newInstance(initArgs);
			} catch(Exception ex) {
				retValue = null;
				log.error("Response.loadClass(): error loading class \"" + className + "\" --> exiting",ex);
			}
		} else {
			log.error("Response.loadClass(): parameter \"className\" is null or empty!");
		}
		return retValue;
	}

	protected String prepareDocURL() {
		String docUrl = readProperty("baseDocUrl", "");
		
		// Without baseDocUrl the URL is built from the context protocol, this request's host, port
		// and URI; any query string is then cut off.
		if (docUrl.length() == 0) {
			docUrl =
				((Context)getContext()).protocol() + "://" + httpHost + ":" + String.valueOf(httpPort) + theURI;
		}
		if (docUrl.indexOf("?") != -1) {
			docUrl = docUrl.substring(0,docUrl.indexOf("?"));
		}
		// Separators are written as "&amp;" because the URL is meant to go into XML; "%3d" is the
		// URL-encoded '=' of the embedded query.
		docUrl += "?db=" + rq.highwayDb;
		docUrl += "&amp;transformJava=true&amp;verbo=queryplain";
		
		docUrl += "&amp;language=" + strCurrentLanguage;
		docUrl += "&amp;query=[xml,/%PNE%/@nrecord]%3d%NRECORD%";
	
		// enableIW defaults to "true", so it is added unless the request sends it empty; the view
		// is added only when given.
		String enIw = rq.readParameterValue("enableIW", "true");
		if (enIw.length() > 0) {
			log.debug("Response.prepareDocURL(): adding parameter \"enableIW=" + enIw + "\"...");
			docUrl += "&amp;enableIW="+enIw;
		}
		
		String viewToUse = rq.readParameterValue("view","");
		if (viewToUse.length()>0) {
			log.debug("Response.prepareDocURL(): adding view \"" + viewToUse + "\"...");
			docUrl += ("&amp;view="+viewToUse);
		}
		
		return docUrl;
	}
	
	public static String getParameterFromCustomTupleValue(String paramName, String customTupleData) {
		// Returns the Text.unescape of the value after the first pair starting with "name="; with
		// no such pair it returns null.
		Vector v = Text.split(customTupleData, "&");
		for(int i=0;i<v.size(); i++) {
			String val = (String)v.get(i);
			if(val.indexOf(paramName + "=") == 0) {
				return Text.unescape(val.substring(val.indexOf("=") + 1)).toString();
			}
		}
		return null;
	}
	//get param from customTupleValue
	public String getParameterFromCustomTupleValue(String paramName) {
		String result = getParameterFromCustomTupleValue(paramName,customTupleValue);
		log.trace("getParameterFromCustomTupleValue: " + paramName + "=" + result);
		return result;
	}
	
	public static String setParameterFromCustomTupleValue(String paramName, String paramValue,String paramString) {
		Vector v = Text.split(paramString, "&");
		boolean setted = false;
		// The first matching pair is replaced, or dropped when the value is null; a missing pair
		// is appended only for a non-null value.
		for(int i=0;i<v.size() && !setted; i++) {
			String val = (String)v.get(i);
			if(val.indexOf(paramName + "=") == 0) {
				setted = true;
				if(paramValue ==null){
					v.set(i,null);
				}else{
					v.set(i, paramName + "=" + Text.escape(paramValue));
				}
			}
		}
		if(!setted && paramValue!=null) {
			v.add(paramName + "=" + Text.escape(paramValue));
		}
		paramString = "";
		// Rebuilt from the non-empty pairs: "a=1&b=2" with b set to null becomes "a=1".
		for(int i=0; i<v.size(); i++) {
			String val = (String)v.get(i);
			if(val != null && val.length() != 0)
				paramString += ("&" + val);
		}
		return paramString.length() > 0 ? paramString.substring(1) : paramString;
	}
	
	public void setParameterFromCustomTupleValue(String paramName, String paramValue) {
		customTupleValue = setParameterFromCustomTupleValue(paramName, paramValue, customTupleValue);
	}
	
	public Errormsg createErrorResp(String logMsg, String errorMsg, String details, String newVerbo, String handType) throws Exception {
		// Null or empty inputs get defaults: a generic message, empty details and verb, and
		// handling "history".
		if (logMsg != null && logMsg.length() > 0) {
			log.error(this.getClass().getName() + ".createErrorResp(): " + logMsg);
		}
		if (errorMsg == null || errorMsg.length() == 0) {
			errorMsg = "Si e' verificato un errore. Si vedano i log per maggiori dettagli...";
		}
		if (details == null) {
			details = "";
		}
		if (newVerbo == null) {
			newVerbo = "";
		}
		if (handType == null) {
			handType = "history";
		}
		// The error page is built as a separate "errormsg" response and executed at once; the
		// caller returns it instead of this response.
		Errormsg errResponse = (Errormsg)rq.buildResponse("errormsg");
		errResponse.exec(errorMsg, details, newVerbo, handType);
		return errResponse;
	}
	
	protected Element createErrorXml(String errorMsg, String details, String handType) {
		// Produces <errore handType="..."> with errtype and extra children, each added only when
		// non-empty.
		Element errorEl = DocumentHelper.createElement("errore");
		if(handType !=null && handType.length()>0) {
			errorEl.addAttribute("handType", handType);
		}
		Element errTypeEl;
		if(errorMsg!=null && errorMsg.length()>0) {
			errTypeEl = DocumentHelper.createElement("errtype");
			errTypeEl.setText(errorMsg);
			errorEl.add(errTypeEl);
		}
		Element extraEl = null;
		if(details !=null && details.length()>0) {
			extraEl = DocumentHelper.createElement("extra");
			extraEl.setText(details);
			errorEl.add(extraEl);
		}
		return errorEl;
	}
	
	public String respAsXml(){
		return responseDocument.getStringDocument();
	}

	protected String getDicituraMittenteEmail(String sDefault){
		return readProperty("DicituraMittenteEmail", sDefault);
	}

	public String getMittente(){
		try{
			// Undoes the " [address]" wrapping from _exec; an empty email makes substring throw,
			// which returns "".
			return email.substring(2, email.length()-1);
		}catch(Exception e){
			return "";
		}
	}

	public String getNomeMittente(){
		String nomeMittente="";
		try{
			// The default sender label is the person's name plus the product name property in
			// parentheses, and the DicituraMittenteEmail property overrides it when set.
			nomeMittente = nomePersona + " ("+ readProperty("productName", "Docway") +")";
		}catch(Exception e){

		}
		nomeMittente=getDicituraMittenteEmail(nomeMittente);
		return nomeMittente;
	}

	public String wfActiveTupleValue(){
		return wfActive;
	}

	public int getPhysDoc(){
		return physDoc;
	}

	public String getCodPersona(){
		return codPersona;
	}

	public String getCodUff(){
		return codUff;
	}

	public String getCodSede(){
		return cod_sede;
	}

	public String getNomePersona(){
		return nomePersona;
	}

	public String getNomeUff(){
		return nomeUff;
	}

	public String getQualifica(){
		return qualifica;
	}

	public String getRespUORnames(){
		return respUORnames;
	}

	public String getMansioni(){
		return mansioni;
	}
	
	public String getMultiSocieta(){
		return multiSocieta;
	}

	public String getGroups(){
		return groups;
	}

	public String getEmail(){
		return email;
	}

	public String getSelId(){
		return selId;
	}

	public void setSelId(String val){
		selId = val;
	}

	public int getPosition(){
		return position;
	}

	public int getFoundCount(){
		return foundCount;
	}
	
	public void setFoundCount(int val){
		foundCount = val;
	}
	
	public String getClassifFormat(){
		return ClassifFormat;
	}
	
	public PersonalRights getPersonalRights(){
		return personalRights;
	}

	public String getPersonalRightsEnc(){
		return personalRightsEnc;
	}

	public String getSpecificAppCode(){
		return specificAppCode;
	}
	
	public String getSpecificDbCode(){
		return specificDbCode;
	}
	
	public Repertori getRepManager(){
		return repManager;
	}
	
	public String getDoceditUOR(){
		return doceditUOR;
	}
	
	public XMLDocumento getResponseDocument(){
		return responseDocument;
	}
	
	public String getXXverb(){
		return xxverb;
	}
	
	public void setXXverb(String val){
		xxverb = val;
	}
	
	public String getXverb(){
		return xverb;
	}
	
	public void setXverb(String val){
		xverb = val;
	}
	
	//delegation to the decorator:
	
	public IResponse exec() throws Exception {
		// Each public entry point forwards to the decorator, which is this object unless
		// tryDecorate installed an extension.
		return decorator._exec();
	}
	
	public void sendAttributes(Writer w) throws IOException {
		decorator._sendAttributes(w);
	}

	public void sendAttribute(Writer w, String name, String value) throws IOException {
		decorator._sendAttribute(w, name, value);
	}

	public void sendContent(Writer w) throws Exception {
		decorator._sendContent(w);	
	}

	public void openRootElement(Writer w) throws IOException {
		decorator._openRootElement(w);
	}

	public void closeRootElement(Writer w) throws IOException {
		decorator._closeRootElement(w);
	}

	public void send(Writer w) throws Exception {
		decorator._send(w);	
	}
	
	public void send() throws Exception {
		decorator._send();
	}
	
	public String readPropertyWithDb(String key, String defaultValue, String db) {
		// The key.db property takes precedence over key, which is used with the default when
		// key.db is missing.
		String val = readProperty(key + "." + db);
		if(val == null) {
			val = readProperty(key, defaultValue);
		}
		return val;
	}
	public void hideXPathRight(String specificAppName, String db, XMLDocumento theDocument, XMLDocumento responseDocument, String personalRightsEnc) {
		// Lines read "RIGHT;xpath1,xpath2": holding the right reports the functionality as true,
		// and lacking it removes those paths from the document and reports false.
		Vector v = getSpecificAppPropertyListWithDb("hideXPathRight", specificAppName, rq.connessione.getDb());
		for(int i=0; i<v.size(); i++) {
			String propLine = (String)v.get(i);
			int index = propLine.indexOf(";");
			String rightCod = propLine.substring(0, index);
			if(personalRights.getBooleanValue(personalRightsEnc, rightCod)) {
				responseDocument.addFunctionality(rightCod,"true");
			} else {
				Vector xPathV = Text.split(propLine.substring(index+1), ",");
				if(theDocument != null) {
					for(int j=0; j<xPathV.size(); j++) {
						theDocument.removeXPath((String)xPathV.get(j));
					}
				}
				responseDocument.addFunctionality(rightCod,"false");
			}
		}
	}	
	
	//********************************************* MULTISOCIETÀ ************************************** //
	private boolean isDbCompatibleWithMultisocieta(String db) {
		// Appending '-' lets the test match the document-archive prefix itself or that prefix
		// followed by "-" and a suffix.
		return (db + "-").startsWith("xdocwaydoc-");
	}
	
	public void setPosition(int value){
		position = value;
	}
	
	public void setPageCount(int value){
		pageCount = value;
	}
	
	public static Response getDummyResponse(String specificAppCode, String specificDbCode, PersonalRights personalRights,
			String personalRightsEnc, String doceditUOR, String accessControlListPropertyValue) {
		// Carries only the rights and ACL data for helpers that need a Response without a request;
		// it gets no decorator, so the forwarding methods such as exec need one set first.
		Response retValue = new Response();
		retValue.specificAppCode =  specificAppCode;
		retValue.specificDbCode = specificDbCode;
		retValue.personalRights = personalRights;
		retValue.personalRightsEnc = personalRightsEnc;
		retValue.doceditUOR = doceditUOR;
		retValue.accessControlListPropertyValue = accessControlListPropertyValue;
		return retValue;
	}
}
