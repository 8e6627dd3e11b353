/*
 * Builds the error page response and can mail error reports. The constructor reads the fascicoli
 * hierarchy flag, runs the base exec and, when the verb is sendErrorEmail, sends the report
 * straight away. Callers then use the four-argument exec to attach an errore element and switch
 * the response to the errormsg verb. getErrorDetails packs a stack trace, request parameters and
 * headers into one string that uses |^| as a line separator and #q# for double quotes, and
 * sendErrorEmail turns that format back into plain text for the mail body.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.Context;
import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.generic.mail.EMail;
import it.quarozo.apps.generic.utils.GenericUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Errormsg extends Response {

    /**
     * Set once in the constructor; true only when the fascicoli_MostraGerarchia parameter equals
     * true, ignoring case.
     */
    private boolean bGerarchiaFascicoli = false;

    public Errormsg(Request req, IResponseContext resp) throws Exception {
        super(req, resp);
        bGerarchiaFascicoli =
                req.readParameterValue("fascicoli_MostraGerarchia").equalsIgnoreCase("true");
        super.exec();
        // The report is sent during construction, so any errore element from a failed send is
        // already in the response document when the constructor returns.
        if (xverb.equals("sendErrorEmail")) sendErrorEmail();
    }

    /**
     * Returns itself with no further work; the page content comes from the constructor and from
     * the four-argument exec.
     */
    public IResponse exec() {
        return this;
    }

    /**
     * Appends to the root an errore element with a handType attribute and errtype and extra
     * children, then sets the verb to errormsg and stores newVerbo as destPage.
     */
    public void exec(String errtype, String extra, String newVerbo, String handType) {
        Element el = DocumentHelper.createElement("errore");
        this.responseDocument.getRootElement().add(el);
        el.addAttribute("handType", handType);

        Element el1 = DocumentHelper.createElement("errtype");
        el1.setText(errtype);
        el.add(el1);
        el1 = DocumentHelper.createElement("extra");
        el1.setText(extra);
        el.add(el1);

        // abilita la visualizzazione della gerarchia dei fascicoli
        if (bGerarchiaFascicoli && !this.xverb.equals("fascicolo"))
            responseDocument.addFunctionality("mostraGerarchiaFascicoli", "true");
        this.verb = "errormsg";
        this.destPage = newVerbo;
    }

    /**
     * Returns the report as a single line: timestamp, stack trace, request parameters from the
     * context and the request headers. Every double quote becomes #q#, which sendErrorEmail turns
     * back into a quote.
     */
    public static String getErrorDetails(
            HttpServletRequest richiesta,
            Context context,
            Throwable exception) {
        StringWriter sw = new StringWriter();
        exception.printStackTrace(new PrintWriter(sw));
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
        // CRLF is turned into LF first, so each Windows line ending becomes one separator rather
        // than two.
        String dettagli =
                "|^||^|ERROR TIMESTAMP: "
                        + df.format(new Date())
                        + "|^||^||^|ERROR DETAILS:|^||^|"
                        + sw.toString().replaceAll("\r\n", "\n").replaceAll("\n", "|^|");
        String parametersString =
                "|^||^|HTTP REQUEST PARAMETERS|^||^|"
                        + context.tuplesToString("|^|", true, "|^||^|*** empty parameters ***|^||^|");
        Enumeration headers = richiesta.getHeaderNames();
        String headersString = "|^||^||^|HTTP HEADERS|^|";
        while (headers.hasMoreElements()) {
            String headerName = (String) headers.nextElement();
            // The authorization header, matched ignoring case, is left out of the report.
            if (headerName.equalsIgnoreCase("authorization")) continue;
            String header = richiesta.getHeader(headerName);
            headersString += "|^|" + headerName + "=" + header;
        }
        String result = dettagli + parametersString + headersString;
        result = result.replaceAll("\"", "#q#");
        log.trace("Errormsg.getErrorDetails(): " + result);
        return result;
    }

    /**
     * Mails the report passed in the emailDetail parameter, prefixed with the product name and
     * version. If sending fails, it adds an errore element holding the failure text.
     */
    public void sendErrorEmail() {

        String versioniXMLPath =
                getContext().realPath(".")
                        + File.separator
                        + "application"
                        + File.separator
                        + "xdocway"
                        + File.separator
                        + "formatter"
                        + File.separator
                        + "html"
                        + File.separator
                        + "templates"
                        + File.separator
                        + "xdocwaydoc"
                        + File.separator
                        + "versioni.xml";

        log.debug("Errormsg.sendErrorEmail(): loading file: " + versioniXMLPath);
        String version = "UNKNOWN";
        String productName = "UNKNOWN";

        try {
            // Any failure reading or parsing versioni.xml is only logged; productName and version
            // then stay UNKNOWN.
            byte[] versioniXMLBts = GenericUtils.loadFile(new File(versioniXMLPath));
            Document versioniXML = DocumentHelper.parseText(new String(versioniXMLBts, "iso-8859-1"));
            // element() returns the first version child of the root, so the first entry listed is
            // the one reported, formatted as num [RELEASE DATE: data].
            Element lastVersion = versioniXML.getRootElement().element("version");
            version =
                    lastVersion.attributeValue("num", "UNKNOWN")
                            + " [RELEASE DATE: "
                            + lastVersion.attributeValue("data", "UNKNOWN")
                            + "]";
            productName = versioniXML.getRootElement().attributeValue("app_name", "UNKNOWN");
        } catch (Throwable t) {
            log.error(
                    "Errormsg.sendErrorEmail(): got exception loading file \""
                            + versioniXMLPath
                            + "\": "
                            + t.getMessage());
        }

        // Falls back to the productName property, which may carry the version in brackets: "Name
        // [4.1]" gives product Name and version 4.1, with the last character dropped as the
        // closing bracket.
        if (productName.equals("UNKNOWN")) {
            productName = readProperty("productName", "Docway");
            int pos = productName.indexOf(" [");
            if (pos != -1) {
                version = productName.substring(pos + 2, productName.length() - 1);
                productName = productName.substring(0, pos);
            }
        }

        String emailDetail = rq.readParameterValue("emailDetail", "");
        emailDetail = "|^||^|" + productName.toUpperCase() + " VERSION: " + version + emailDetail;

        EMail email = new EMail(rq.connessione, getSmtpServer(), rq.packageName, rq.appName);

        // The sender comes from sendErrorEmailFrom. Failing that, it is this.email without its
        // first two characters and its last one, or a fixed default when this.email is null or
        // empty.
        String errorEmailFrom =
                readProperty(
                        "sendErrorEmailFrom",
                        this.email != null && this.email.length() > 0
                                ? this.email.substring(2, this.email.length() - 1)
                                : "helpdesk@support.example");
        String errorEmailTo = readProperty("sendErrorEmailTo", "errors@support.example");

        //getting first exception line for EMail Subject
        String exceptionStackStart = "|^||^|ERROR DETAILS:|^||^|";
        // The subject is the first stack-trace line after the ERROR DETAILS marker, for example
        // java.lang.NullPointerException, cut at the next separator. This depends on the layout
        // getErrorDetails produces.
        int firstExceptionLineIndex = emailDetail.indexOf(exceptionStackStart);
        String firstExceptionLine =
                firstExceptionLineIndex != -1
                        ? emailDetail.substring(firstExceptionLineIndex + exceptionStackStart.length())
                        : "";
        if (firstExceptionLine.length() > 0)
            firstExceptionLine = firstExceptionLine.substring(0, firstExceptionLine.indexOf("|^|"));
        String errorEmailSubject =
                readProperty(
                        "sendErrorEmailSubject",
                        firstExceptionLine.length() > 0
                                ? firstExceptionLine
                                : "Invio segnalazione di errore");
        // Separators become newlines and #q# becomes a double quote again, which undoes the
        // encoding done by getErrorDetails.
        String errorEmailBody = emailDetail.replaceAll("\\|\\^\\|", "\n").replaceAll("#q#", "\"");
        log.debug("Errormsg.sendErrorEmail(): sending email with error details...");
        email.sendMail(errorEmailSubject, errorEmailBody, errorEmailFrom, errorEmailTo, errorEmailFrom);
        // A non-empty failure text means the send did not succeed; it is logged and added to the
        // response so the page can show it.
        String warns = email.getSendfFailed();
        if (warns.length() > 0) {
            log.error("Errormsg.sendErrorEmail(): sending email with error details...failed");
            log.error("Errormsg.sendErrorEmail(): " + warns);
            Element el = DocumentHelper.createElement("errore");
            el.setText(warns);
            this.responseDocument.getRootElement().add(el);
        }
        email = null;
        log.info("Errormsg.sendErrorEmail(): sending email with error details...done");
    }

    public void abilitaPulsanteContinua() {
        responseDocument.addFunctionality("abilitaPulsanteContinua", "true");
    }

    public void sendAttributes(Writer w) throws IOException {
        super.sendAttributes(w);
        // Adds a pos attribute carrying position after the base attributes.
        sendAttribute(w, "pos", Integer.toString(position));
    }
}
