/*
 * Looks up an error message by numeric code in language-specific XML files, trying a specific file
 * first and then a generic one, and fills its %n placeholders. The lookup settings live in static
 * fields that setParameters writes and getErrorMessage reads. getErrorMessageNow does both inside
 * one lock on the class. searchFile builds a file name by putting the language in place of the
 * model's "<...>" part, makes sure each path part starts with "/", and opens the file only if its
 * real path exists. When a file or a code is missing, the result is the matching diagnostic texts
 * joined together instead of a message.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.ServerContext;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.File;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class ErrorMessages
{

    
    /**
     * Static settings shared by every caller; only setParameters assigns them, and getErrorMessage
     * reads them.
     */
    protected static ServerContext srvCont = null;
    
    
    
    protected static String strCurrentLanguage = "";
    
    
    protected static String strSpecificPath = "";
    
    
    protected static String strSpecificModelErrFile = "";
    
    
    protected static String strGenericPath = "";
    
    
    protected static String strGenericModelErrFile = "";
    
    private static Log log = LogFactory.getLogger( ErrorMessages.class );
    
    private static final String strErrNoPresentIntoSpecific =
        "---->Errore non presente nei file di error specifico";
    
    private static final String strErrNoPresentIntoGeneric =
        "---->Errore non presente nei file di error generico";
    
    private static final String strErrFileSpecificNoPresent =
        "-->File di error specifico non presente!\n";
    
    private static final String strErrFileGenericNoPresent =
        "-->File di error generico non presente!\n";
    
    public ErrorMessages()
    {
        super();
    }
    
    public static String getErrorMessageNow
    (
        int iErrCode,
        String[] parameters,
        ServerContext SCont,
        String CurrentLanguage,
        String SpecificPath,
        String SpecificModelErrFile,
        String GenericPath,
        String GenericModelErrFile
    )
    {
        String strReturn = "";
        // Setting and reading happen under one lock, so concurrent getErrorMessageNow calls cannot
        // mix each other's settings. Calling setParameters or getErrorMessage directly does not
        // take this lock.
        synchronized (ErrorMessages.class)
        {
            setParameters(
                SCont,
                CurrentLanguage,
                SpecificPath,
                SpecificModelErrFile,
                GenericPath,
                GenericModelErrFile
            );
            strReturn = getErrorMessage(
                iErrCode, parameters
            );
        }
        return strReturn;
    }
    
    public static void setParameters(
        ServerContext SCont,
        String CurrentLanguage,
        String SpecificPath,
        String SpecificModelErrFile,
        String GenericPath,
        String GenericModelErrFile
    )
    {
        srvCont = SCont;
        strCurrentLanguage = CurrentLanguage;
        strSpecificPath = SpecificPath;
        strSpecificModelErrFile = SpecificModelErrFile;
        strGenericPath = GenericPath;
        strGenericModelErrFile = GenericModelErrFile;
        // The values are trimmed after assignment, so a null argument throws NullPointerException
        // here.
        strCurrentLanguage = strCurrentLanguage.trim();
        strSpecificPath = strSpecificPath.trim();
        strSpecificModelErrFile = strSpecificModelErrFile.trim();
        strGenericPath = strGenericPath.trim();
        strGenericModelErrFile = strGenericModelErrFile.trim();
    }
    
    private static String getErrFormatted(String strFileErr, String[] parameters)
    {
        String strReturn = "";
        // Placeholders are 1-based: parameters[0] replaces %1. Replacement is literal and runs
        // from the highest index down, so %10 is handled before %1. A null parameters array throws.
        for (int i = parameters.length - 1;i >= 0; i--)
        {
            // For example, "File %1 in %2" with {"x","y"} becomes "File x in y". A null element
            // throws, because String.replace rejects a null replacement.
            String strParam = parameters[i];
            String strParse =
                new StringBuilder().append("%").
                    append(Integer.toString(i + 1)).toString();
            strFileErr = strFileErr.replace(strParse, strParam);
        }
        strReturn = strFileErr;
        return strReturn;
    }
    
    private static String getErrNoFormatted(
        int errCode,
        InputStream inpStreamFileErr
    )
    {
        String strReturn = "";
        String strXPath = "";
        try
        {
            SAXReader reader = new SAXReader();
            // A parse failure is logged and yields "". When several nodes match, the first is
            // used. The caller treats empty text the same as a missing code.
            Document docXml = reader.read(inpStreamFileErr);
            // Code 42 gives the XPath "//error[@code = 42]".
            strXPath = new StringBuilder().append(
                "//error[@code = ").append(
                    String.valueOf(errCode)).append("]").
                        toString();
            Node myNode = null;
            myNode = docXml.selectSingleNode(strXPath);
            if (myNode != null)
            {
                strReturn = myNode.getText();
            }
        }
        catch (DocumentException docE)
        {
            log.error("", docE);
        }
        return strReturn;
    }
    
    private static InputStream getErrFile(
        ServerContext srvCont,
        String strPathFile
    )
    {
        InputStream isReturn = null;
        // Existence is checked on the file system through realPath. The stream itself comes from
        // containerResource, and a missing file returns null after a trace log.
        File errFile = new File(srvCont.realPath(strPathFile));
        if (errFile.exists())
        {
            isReturn = srvCont.containerResource(strPathFile);
        }
        else
        {
            
            log.trace(new StringBuilder().append(
                "file not found ").append(strPathFile).toString());
        }
        return isReturn;
    }
    
    private static String getPathErrFile(
        String strPath,
        String strNameErrFile
    )
    {
        String strReturn = "";
        // Path "errors" and name "err_it.xml" give "/errors/err_it.xml".
        strReturn = new StringBuilder().append(
            checkStartPath(strPath)).
                append(checkStartPath(strNameErrFile)).
                    toString();
        return strReturn;
    }
    
    private static String checkStartPath(String strPath)
    {
        String strReturn = strPath;
        if ( !strPath.startsWith("/"))
        {
            strReturn = new StringBuilder().append("/").append(strPath).
                toString();
        }
        return strReturn;
    }
    
    private static String getNameErrFileFormatted
    (
        String strModelErrFile,
        String strLanguage
    )
    {
        String strReturn = "";
        String strSubString = "";
        strSubString = getSubString(strModelErrFile, "<", ">");
        // Model "err_<lang>.xml" with language "en" gives "err_en.xml". The extracted part is used
        // as a regular expression by replaceAll.
        strReturn = strModelErrFile.replaceAll(strSubString, strLanguage);
        return strReturn;
    }
    
    private static String getSubString(
        String strSource,
        String strStart,
        String strEnd
    )
    {
        String strReturn = "";
        int iStart = 0;
        int iEnd = 0;
        // The result runs from the first start marker through the first end marker, inclusive. If
        // the start marker is missing, substring receives -1 and throws.
        iStart = strSource.indexOf(strStart);
        iEnd = strSource.indexOf(strEnd) + 1;
        strReturn = strSource.substring(iStart, iEnd);
        return strReturn;
    }
    
    public static String getErrorMessage(
        int iErrCode,
        String[] parameters
    )
    {
        String strReturn = "";
        String strNameErrFile = "";
        String strPathErrFile = "";
        InputStream isErrFile = null;
        String strErrNoFormatted = "";
        String strReturnErr = "";
        
        // The specific file is tried first, and its message wins whenever it holds the code.
        if (
            (
                (
                    isErrFile = searchFile(
                        srvCont,
                        strCurrentLanguage,
                        strSpecificModelErrFile,
                        strSpecificPath
                    )
                ) != null
            )
        )
        {
            strErrNoFormatted = getErrNoFormatted(iErrCode, isErrFile);
            if ( !strErrNoFormatted.equals("")
            )
            {
                strReturn = getErrFormatted(strErrNoFormatted, parameters);
            }
            else
            {
                // This prefix stays only if the generic lookup also fails; a generic message
                // replaces it entirely.
                strReturn =
                    "---->Errore non presente nei file di error specifico";
                if (
                    (
                        (
                            isErrFile = searchFile(
                                srvCont,
                                strCurrentLanguage,
                                strGenericModelErrFile,
                                strGenericPath
                            )
                        )
                        != null
                    )
                )
                {
                    strErrNoFormatted = getErrNoFormatted(
                        iErrCode, isErrFile);
                    if ( !strErrNoFormatted.equals("")
                    )
                    {
                        strReturn = getErrFormatted(
                            strErrNoFormatted, parameters);
                    }
                    else
                    {
                        
                        strReturn = new StringBuilder().append(
                            strReturn).
                                append(
                                    "---->Errore non presente nei file di error generico").
                                        toString();
                    }
                }
                else
                {
                    
                    strReturn = new StringBuilder().append(
                        strReturn).
                            append(
                                "-->File di error generico non presente!\n").
                                    toString();
                    
                    
                }
            }
        }
        else
        {
            // If neither file exists, the result is "-->File di error specifico non
            // presente!\n-->File di error generico non presente!\n".
            strReturn = "-->File di error specifico non presente!\n";
            if (
                (
                    (
                        isErrFile = searchFile(
                            srvCont,
                            strCurrentLanguage,
                            strGenericModelErrFile,
                            strGenericPath
                        )
                    )
                    != null
                )
            )
            {
                strErrNoFormatted = getErrNoFormatted(iErrCode, isErrFile);
                if ( !(strErrNoFormatted.equals(""))
                )
                {
                    strReturn = getErrFormatted(strErrNoFormatted, parameters);
                }
                else
                {
                    
                    strReturn = new StringBuilder().append(
                        strReturn).
                            append("---->Errore non presente nei file di error generico").
                                toString();
                }
            }
            else
            {
                
                strReturn = new StringBuilder().append(
                    strReturn).
                        append("-->File di error generico non presente!\n").
                            toString();
            }
        }
        log.debug(new StringBuilder().append(
            "\n RITORNO FUNZIONE getErrorMessage:= ").
                append(strReturn).
                    append("\n").
                        toString());
        return strReturn;
    }
    
    private static InputStream searchFile(
        ServerContext srvCont,
        String strCurrentLanguage,
        String strSpecificModelErrFile,
        String strSpecificPath
    )
    {
        InputStream isReturn = null;
        String strNameErrFile = "";
        String strPathErrFile = "";
        // An empty language falls back to "it" when the file name is built.
        strNameErrFile =
            getNameErrFileFormatted(
                strSpecificModelErrFile,
                strCurrentLanguage.length() == 0 ?
                    "it" : strCurrentLanguage);
        strPathErrFile = getPathErrFile(strSpecificPath, strNameErrFile);
        isReturn = getErrFile(srvCont, strPathErrFile);
        return isReturn;
    }
}
