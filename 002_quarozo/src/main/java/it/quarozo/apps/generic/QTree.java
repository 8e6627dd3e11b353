/*
 * Builds a response that outputs the accumulated search tree as XML. The constructor runs the base
 * exec and stores the tree's XML, sendContent writes that XML before the base content, and
 * sendAttributes adds the selection, position and count.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

import javax.xml.transform.TransformerConfigurationException;

/**
 * params:
 * 
 * sele
 * count => p.es. 527
 * pos
 * 
 */

public class QTree extends Response{
	   protected String xmlSearchTree;

	   public QTree( Request request,
	            IResponseContext context )
	         throws IOException, SQLException,
	               NumberFormatException, TransformerConfigurationException, InterruptedException, Exception
	   {
	      super( request, context );
	      // The base exec runs in the constructor, not in exec, so the tree XML is ready before
	      // any output; exec itself only returns this.
	      super.exec();
   	      SearchTree tree       = new SearchTree( accumulatedSearchTree );
	      xmlSearchTree = tree.outputXML();
	   }

	   public IResponse exec()
	   {
		      return this;
	   }

	   public void sendContent( Writer dataOut )
	   throws Exception
	   {
		      dataOut.write(xmlSearchTree);
		      super.sendContent( dataOut );
	   }	   

	   public void sendAttributes( Writer dataOut )
	   throws IOException
	   {
		   super.sendAttributes( dataOut );
		   sendAttribute( dataOut, "sele", accumulatedSearchTree );
		   sendAttribute( dataOut, "pos", Integer.toString(this.position) );
		   sendAttribute( dataOut, "count", Integer.toString(this.foundCount) );
		   // keypath and keylist are always sent empty.
		   sendAttribute( dataOut, "keypath", "" );
		   sendAttribute( dataOut, "keylist", "" );
	   }
	   
}
