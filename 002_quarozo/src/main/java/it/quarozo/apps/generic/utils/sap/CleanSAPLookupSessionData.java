/*
 * Handles a request that drops the cached results of one SAP lookup from the HTTP session, taking
 * the lookup id from the request parameter currentSAPLookupId. It removes the
 * "<id>.sapReadingResult" key that SAPLookup fills and a companion "<id>.lookupsMergeSAP-ACL" key,
 * then sets verb and dbTable.
 */
package it.quarozo.apps.generic.utils.sap;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.generic.Request;
import it.quarozo.apps.generic.Response;
import it.quarozo.apps.generic.utils.GenericUtils;

import java.util.Date;

import javax.servlet.http.HttpSession;

public class CleanSAPLookupSessionData extends Response {

	public CleanSAPLookupSessionData(Request request, IResponseContext ctx) throws Exception {
		super(request, ctx);
	}

	/**
	 * Removes the session data of the current sap lookup.
	 * @return The Response built by the superclass.
	 * @throws Exception 
	 */
	@Override
	public IResponse exec() throws Exception {
		IResponse res = super.exec();
		String currentSAPLookupId = rq.readParameterValue("currentSAPLookupId", "");
		if (currentSAPLookupId.length() > 0) {
			HttpSession session = rq.getSession();
			// getMaxInactiveInterval is in seconds, so it is multiplied by 1000 for
			// millisToString.
			log.info("CleanSAPLookupSessionData.exec(): got session \"" + session.getId() +
					"\" [creation time: " + new Date(session.getCreationTime()).toString() +
					", lifetime: " + GenericUtils.millisToString(session.getMaxInactiveInterval() * 1000) +
					"]");
			log.info("CleanSAPLookupSessionData.exec(): cleaning session data of sap lookup \"" + currentSAPLookupId + "\"");
			session.removeAttribute(currentSAPLookupId + ".sapReadingResult");
			session.removeAttribute(currentSAPLookupId + ".lookupsMergeSAP-ACL");
		} else {
			log.info("CleanSAPLookupSessionData.exec(): sap lookup id not found in request's parameter --> nothing to do");
		}
		// These are assigned after super.exec() has built res, and also when no lookup id was
		// given.
		verb = "docEdit";
		dbTable = "@arrivo";
		return res;
	}
	 
}
