package it.quarozo.broker;

/**
 * Monitoring snapshot of one pooled ServerConnection, taken when the object is built.
 */
public class ConnectionInfo {
	public String host;
	public int port;
	public boolean closed;
	/** Thread that holds the connection and how many times it is locked. */
	public String threadName;
	public int lockCount;
	/** Time stamps of the last connect and of the last close ("" if none yet). */
	public String startDate;
	public String stopDate;
	/** Commands sent, and I/O failures met while sending. */
	public int sendCounter;
	public int throwCounter;
	public int ownerCommands;
	public int hostIndex;
	/** Last user notified to the server and its address as "a.b.c.d". */
	public String lastUserName;
	public String lastUserAddr;

	/**
	 * Values are read once; later changes to the connection do not show here.
	 */
	public ConnectionInfo(ServerConnection c) {
		host = c.connHost;
		port = c.connPort;
		closed = c.isClosed();
		threadName = c.threadName;
		lockCount = c.lockCount;
		startDate = c.startDate;
		stopDate = c.stopDate;
		sendCounter = c.sendCounter;
		throwCounter = c.throwCounter;
		ownerCommands = c.ownerCommands;
		hostIndex = c.hostIndex;
		lastUserName = c.getLastUserName();
		lastUserAddr = iAddr2String(c.getLastUserAddr());
	}

	/**
	 * An IPv4 address packed as by ServerConnection.ipString2int (first byte in the high bits),
	 * as "a.b.c.d".
	 */
	public static String iAddr2String(int addr) {
		return (addr >>> 24) + "." + ((addr >>> 16) & 0xff) + "." + ((addr >>> 8) & 0xff) + "." + (addr & 0xff);
	}
}
