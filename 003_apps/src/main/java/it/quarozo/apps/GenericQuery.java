package it.quarozo.apps;

import it.quarozo.db.QueryResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;

public abstract class GenericQuery extends Response
    {
    /**
     * Query fields are recognised by a name starting with "[", e.g. "[title]".
     */
    protected final boolean isQueryParameter(String n) { return n.startsWith("["); }

    protected final void compose(Request request,SearchTree tree)
        {
        // Calls composeQueryStart, then composeQueryElement for each bracketed parameter with a
        // non-empty value in parameter order, then composeQueryEnd.
        int n=getParameterCount();
        composeQueryStart(tree);
        for (int i=0; i<n;i++)
            {
            String queried_key=getParameterName(i);
            if (isQueryParameter(queried_key))
                {
                String value=getParameter(i);
                if (value.length()>0) composeQueryElement(queried_key,value);
                }
            }
        composeQueryEnd();
        }
    /**
     Invoked at the beginning of the query tree construction cycle. This method is called when
     one or more parameters of the query are sent via HTML & POST (or GET)
     @see #compose
     */
    protected abstract void composeQueryStart(SearchTree tree);
    /**
     Invoked for each relevant dialog field to add a new element to the selection. This method is called when
     one or more parameters of the query are sent via HTML & POST (or GET)
     @see #compose
     */
    protected abstract void composeQueryElement(String queried_key,String value);
    /**
     Invoked at the end of the query tree construction cycle. This method is called when
     one or more parameters of the query are sent via HTML & POST (or GET)
     @see #compose
     */
    protected abstract void composeQueryEnd();

    QueryResult qr=null;
    void updateTree(SearchTree tree,QueryResult qr,boolean doAdd,String index,int addMode)
        {
        // If the result id is already in the tree, only its count is updated. Otherwise a node is
        // added at position 0 when doAdd is true, or under the node with id selId when it is
        // false.
        int position=tree.find(qr.id);
        if (position>=0)
            tree.updateCount(position,foundCount);
        else{
            int qopt=getIntParameter("qopt");
            if (doAdd)
                tree.add(0,qr.id,foundCount,qopt,index,addMode);
            else
                tree.addByUid(selId,qr.id,foundCount,qopt,index,addMode);
            }
        }
        
    protected void sendAttributes(Writer w) throws IOException
        {
        super.sendAttributes(w);
        }

    public void init(Request request) throws SQLException,UnsupportedEncodingException { super.init(request); }
    }
