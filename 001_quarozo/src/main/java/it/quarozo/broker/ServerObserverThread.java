/*
 * Base for threads that run maintenance operations on a database through a broker server
 * connection while reporting progress to a ServerObserver. The constructor fetches the observer
 * for observerId and locks the connection. Each operation wraps its server call between openOp,
 * which stores the label text before the tab and resets the counters, and closeOp, which closes
 * the step and stores the text after the tab with the progress string. Subclasses supply run to
 * choose which operations to call.
 */
package it.quarozo.broker;

public abstract class ServerObserverThread extends Thread
{
	void openOp(String op)
	{
            // Every label passed here needs a tab: without one indexOf returns -1 and substring(0,
            // -1) throws.
            o.storeStatus(op.substring(0,op.indexOf('\t')));
            o.resetCounter();
	}

	void closeOp(String op)
	{
		op = op.substring(op.indexOf('\t') + 1);

		o.closeStep();

                String progress=o.getProgressString();
		o.storeStatus(op + " " + progress + "<br>");

	}

	void makeCatalog(boolean rectMode) throws java.sql.SQLException
	{
		openOp(rectMode ? catalogAndTileString : catalogString);
		broker.getServerConnection(connId).XMLImport(dbName, path, mode, o, rectMode);
		closeOp(rectMode ? catalogAndTileString : catalogString);
	}

	void makeIndices() throws java.sql.SQLException
	{
		openOp(indexString);
		broker.getServerConnection(connId).mkIndex(dbName,o);
		closeOp(indexString);
	}

	void makeIndices(int options) throws java.sql.SQLException
	{
		// Bit 0x2 set selects the plain indexing label, clear selects the one that also mentions
		// index packing; for options=3 the label is "Indexing".
		openOp((options&0x2) == 0x2 ? indexString : indexAndCompactString);
		broker.getServerConnection(connId).mkIndex(dbName, options, o);
		closeOp((options&0x2) == 0x2 ? indexString : indexAndCompactString);
	}

	void makeTitles() throws java.sql.SQLException
	{
		openOp(titleString);
		broker.getServerConnection(connId).reTitle(dbName, o);
		closeOp(titleString);
	}

	void removeTitles() throws java.sql.SQLException
	{
		openOp(rmTitString);
		broker.getServerConnection(connId).removeTitles(dbName,o);
		closeOp(rmTitString);
	}

	void compactIndices() throws java.sql.SQLException
	{
		openOp(compactString);
		broker.getServerConnection(connId).compactIndex(dbName, o);
		closeOp(compactString);
	}

	void compactArch() throws java.sql.SQLException
	{
		openOp(compactDbString);
		broker.getServerConnection(connId).compactDb(dbName, mode, o);
		closeOp(compactDbString);
	}

	void XMLCommand() throws java.sql.SQLException
	{
		openOp(XMLCommandString);
		 String info=broker.getServerConnection(connId).XMLCommand(dbName,XMLCommand,o);
		// The server's returned text goes into the status between the opening and closing labels.
		o.storeStatus(info);
		closeOp(XMLCommandString);
	}
        
        Broker		broker;
	int				connId;
	String			dbName, path, XMLCommand;
	int				mode, observerId;
	/**
	 * Text before the tab opens the step in the status, text after it closes it.
	 */
	String			catalogString = "Mapping \tcomplete.";
	String			catalogAndTileString = "Mapping and Title building \tcomplete.";
	String			indexString =  "Indexing \tcomplete.";
	String			indexAndCompactString =  "Indexing and Index Packing \tcomplete.";
	String			titleString =  "Title Building \tcomplete.";
        String			compactString =  "Index Pack  \tcomplete.";
        String			compactDbString=  "Archive PAck \tcomplete.";
        String			rmTitString=  "Title Removing \tcomplete.";
        String			XMLCommandString= "Execution \tcomplete.";
        boolean                 mkIndex,reTitle,cmpIndex;
	ServerObserver	o;

	protected ServerObserverThread(Broker broker, int connId, String dbName,
		String path, int mode, int observerId)
	{
		this.broker = broker;
		this.connId = connId;
		this.dbName = dbName;
		this.path = path;
		this.mode = mode;
		this.observerId = observerId;

		o = broker.getObserver(observerId);
		broker.lockConnection(connId);
                cmpIndex=false;
                reTitle=false;
                mkIndex=false;
	}

        public abstract void run();
}
