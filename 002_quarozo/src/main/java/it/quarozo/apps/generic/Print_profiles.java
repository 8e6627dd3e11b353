package it.quarozo.apps.generic;

/**
 * Print profiles (fop or jasper templates) of the application, read from the properties
 * "printProfile.&lt;db&gt;.1", "printProfile.&lt;db&gt;.2", ... or, for every archive,
 * "printProfile.1", ...
 */
public class Print_profiles {

	/** Whether at least one print profile is configured for the application and archive of the request. */
	public static boolean thereArePrintProfiles(Request rq) {
		// Each list counts only if its ".1" entry exists, so a list starting at ".2" is not seen.
		return it.quarozo.application.Response.readProperty(rq.packageName, rq.appName, "printProfile." + rq.highwayDb + ".1", null) != null
			|| it.quarozo.application.Response.readProperty(rq.packageName, rq.appName, "printProfile.1", null) != null;
	}
}
