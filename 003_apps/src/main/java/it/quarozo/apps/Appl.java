/*
 * Dispatches a request to a Response class chosen by name from the verbo parameter. execute builds
 * the class name, first inside the given package and then in the base package, creates and
 * initialises the instance, and can chain to a second verb by rewriting the request's tuples and
 * recursing. Both constructors run execute and then send on its result, so all the work happens
 * during construction.
 */
package it.quarozo.apps;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import javax.xml.transform.TransformerException;

public class Appl {

	Request request;

	public Appl() {
	}

    /**
     * Returns the initialised Response for the current verb. The loop makes at most two passes,
     * and the second happens only after a package-qualified lookup fails.
     */
    Response execute(Request req, String packageName) throws SQLException,UnsupportedEncodingException,IOException,TransformerException {

        String theVerb = req.readStringParameter("verbo","query");
        String nextVerb = req.readStringParameter("nextVerb","");
        Class c = null;

        while (true) {
                // Example: verb "collect" with package "x" gives "it.quarozo.apps.x.Collect";
                // an empty verb throws on substring.
                String cName =
                        "it.quarozo.apps." +
                        ( packageName != null ? packageName+"." : "" ) +
                        theVerb.substring(0, 1).toUpperCase() + theVerb.substring(1);

                try {

                        c = Class.forName(cName);

                } catch (Throwable t) {

                        // A failed lookup with a package retries once with packageName cleared, so
                        // a verb missing from the package resolves in the base package. Without a
                        // package, the failure becomes an SQLException with code -1.
                        if (packageName != null) {
                                packageName = null;
                                continue;
                        }
                        else {
                                throw new SQLException(
                                        "Exception occurred trying to find class '"+cName+"': "+t.toString() , "" , -1);
                        }

                }

                Response r;

                try {
                        r = (Response)c.newInstance();
                } catch (Throwable t) {
                        throw new SQLException(
                                "Exception occurred trying to instantiate class '"+cName+"': "+t.toString() , "" , -1);
                }

                r.init(req);

                // Chaining needs a nonempty nextVerb that differs from the current verb, and a
                // query chains only if it found documents. For example, verbo=query with
                // nextVerb=collect and foundCount 0 returns the query response itself.
                if (nextVerb.length() > 0
                        && nextVerb.compareTo(theVerb) != 0
                        && ( ! theVerb.equals("query") || r.foundCount > 0 ) ) {
                        req.highwayVerb = nextVerb;
                        req.highwayXXVerb = req.readStringParameter("nextXVerb","");
                        req.highwayXVerb = Request.getXVerb(req.highwayXXVerb);
                        // Copies the verb, selection and collection state into the request tuples
                        // so the chained Response can read them in its own init.
                        req.rq.writeTuple("verbo",req.highwayVerb);
                        req.rq.writeTuple("selid",r.selId);
                        req.rq.writeTuple("sele",r.accumulatedSearchTree);
                        req.rq.writeTuple("cName",r.cNameTupleValue);
                        req.rq.writeTuple("cId",r.cIdTupleValue);
                        req.rq.writeTuple("cCount",r.cCountTupleValue);
                        req.rq.writeTuple("cIsPublic",r.cIsPublicTupleValue);
                        // Recurses with packageName, which the fallback above may already have
                        // cleared.
                        r = execute(req,packageName);
                }

                return r;
        }

    }

	public Appl(Request req) throws SQLException,UnsupportedEncodingException,IOException,TransformerException {
		request = req;
		Response r = execute(req,null);
		r.send();
	}

	public Appl(Request req,String packageName) throws SQLException,UnsupportedEncodingException,IOException,TransformerException {
		request = req;
		Response r = execute(req,packageName);
		r.send();
	}

}
