/*
 * Removes the selected items from the accumulated search tree while the object is being built,
 * after the base query has run. It also prepares the tree XML and, when a comma-separated database
 * list was requested, filters that list down to the databases whose parent items are still in the
 * tree. exec then returns the already prepared object. sendAttributes and sendContent write out
 * the updated tree state and its XML.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.util.Text;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Vector;

import javax.xml.transform.TransformerConfigurationException;

public class Remove extends Response {

	/**
	 * Tree XML written by sendContent: freshly rendered after a removal, otherwise the accumulated
	 * tree text as it stands.
	 */
	String xmlSearchTree;
	
	public Remove(Request request, IResponseContext ctx) throws IOException, SQLException, NumberFormatException, TransformerConfigurationException, InterruptedException, Exception {
		super(request, ctx);
		// The base exec runs here so that selId, accumulatedSearchTree and the counters are filled
		// before the removal uses them.
		super.exec();
		if (selId.length()>0) {
			Vector idList = Text.split(selId, ",");
			SearchTree tree = new SearchTree(accumulatedSearchTree);
			StringBuffer idBuffer = request.highwayDbList!=null ? new StringBuffer() : null;
			for (int index = 0; index < idList.size(); index++) {
				// The parent is looked up while the item is still in the tree. Without a database
				// list, selId ends up holding the parent of the last id removed.
				selId = tree.getParentId((String)idList.get(index));
				tree.erase((String)idList.get(index));
				if (idBuffer!=null) {
					if (index!=0)
						idBuffer.append(',');
					idBuffer.append(selId);
				}
			}
			accumulatedSearchTree = tree.toString();
			xmlSearchTree = tree.outputXML();
			
			//updating extrawayArchive with TreeTable item(s)...
			if (idBuffer!=null) {
				
				//getting dbList as a Vector
				Vector dbList = Text.split(request.highwayDbList, ",");
				
				//moving parent ids of removed items from 'idBuffer' to 'idList'
				idList = Text.split(idBuffer.toString(), ",");
				// The buffer is reused to collect the parent ids that survive the filter.
				idBuffer.setLength(0);
				
				//filtering ArchivioAzienda list...
				StringBuffer dbBuffer = new StringBuffer();
				// Parents and databases are paired by position. For example, parents "p1,p2" with
				// list "D1,D2", where p2 was itself removed, give extrawayArchive "D1" and selId
				// "p1".
				for (int index = 0; index < idList.size(); index++) {
					
					//keeping only the items still present in the tree
					if (tree.find((String) idList.get(index)) >= 0) {
						if (dbBuffer.length() > 0) {
							dbBuffer.append(',');
							idBuffer.append(',');
						}
						dbBuffer.append((String) dbList.get(index));
						idBuffer.append((String) idList.get(index));
					}
				}

				//updating extrawayArchive list...
				extrawayArchive = dbBuffer.toString();
				selId = idBuffer.toString();
			}
		} else {
			// With nothing selected, the tree is sent unchanged and the full database list, if
			// there is one, becomes the archive list.
			xmlSearchTree = accumulatedSearchTree;
			if (request.highwayDbList!=null)
				extrawayArchive = request.highwayDbList;
		}
	}
	
	/**
	 * Returns without running the query again, because the constructor already called super.exec.
	 */
	public IResponse exec() {
		return this;
	}

	public void sendAttributes(Writer w) throws IOException {
		super.sendAttributes(w);
		sendAttribute(w, "sele", accumulatedSearchTree);
		sendAttribute(w, "pos", Integer.toString(position));
		sendAttribute(w, "count", Integer.toString(foundCount));
		// The key path and key list are always sent empty after a removal.
		sendAttribute(w, "keypath", "");
		sendAttribute(w, "keylist", "");
	}
	
	public void sendContent(Writer w) throws Exception {
		super.sendContent(w);
		w.write(xmlSearchTree);
	}
	
}
