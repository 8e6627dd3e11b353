/*
 * Logout response whose exec, run at once by the constructor, invalidates the session and sets
 * verb and table to query and "@logout".
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;

public class Logout extends Response {
    public Logout(Request req, IResponseContext ctx) throws Exception {
        super(req, ctx);
        super.exec();
    }

    public IResponse exec() throws Exception {
        rq.getSession().invalidate();
        verb = "query";
        dbTable = "@logout";
        rq.highwayVerb = "query";
        rq.highwayDBTable = "@logout";
        return this;
    }

}
