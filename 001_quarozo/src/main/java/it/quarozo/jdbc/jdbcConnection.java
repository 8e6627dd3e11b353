package it.quarozo.jdbc;

import it.quarozo.broker.Broker;
import it.quarozo.db.QueryResult;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Connection of the jdbc driver to one archive of an eXtraWay server. It holds a Broker
 * connection slot, acquired and connected to the archive by the constructor and given back to the
 * Broker pool by close(). There are no transactions (auto-commit only), no catalogs and no
 * schemas; prepared and callable statements and most JDBC extras throw a "Not yet implemented"
 * SQLException.
 */
public class jdbcConnection implements java.sql.Connection
{
	/** Broker holding the connection slot */
	Broker broker;
	/** Broker connection slot */
	int connId;
	/** archive name */
	String db;
	/** selection of the last query, read again by jdbcStatement.getResultSet (null before any query) */
	QueryResult currentSet = null;
	/**
	 * Set by close(). Only isClosed and isValid read it.
	 */
	private boolean closed = false;

	/**
	 * Acquires a Broker connection and connects it to the archive. -1 (and a null or empty host)
	 * means the Broker's default; the props may carry "user" and "password", which otherwise are
	 * the Broker's default credentials.
	 *
	 * @param	host	eXtraWay server host
	 * @param	port	eXtraWay server port
	 * @param	db	archive name
	 * @param	connId	Broker connection slot held before, or -1
	 * @param	options	connection options (ServerConnection.opt_*)
	 * @param	props	connection properties
	 */
	public jdbcConnection(String host, int port, String db, int connId, int options, Properties props) throws SQLException, InterruptedException
	{
		// Traced only: nothing is thrown from this call.
		jdbcTrace.printStackTrace();
		String user = props.getProperty("user");
		// A missing user stays null, while a missing password becomes an empty string, not null.
		String password = props.getProperty("password", "");
		this.db = db;
		broker = new Broker();
		// The slot returned by the Broker is stored before Connect, so the catch below releases
		// the slot actually held, not the one passed in.
		this.connId = broker.acquireConnection(host, port, db, user, password, connId);
		try {
			broker.Connect(this.connId, host, port, db, options, user, password);
		} catch(SQLException e) {
			// A failed connect gives the slot back before rethrowing.
			broker.releaseConnection(this.connId);
			throw e;
		}
	}

	/**
	 * Every statement shares this connection, its Broker slot and its current set.
	 */
	public Statement createStatement() throws SQLException { return (Statement)jdbcTrace.printStackTrace(new jdbcStatement(this)); }

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return (Statement)jdbcTrace.printStackTrace(new jdbcStatement(this, resultSetType, resultSetConcurrency));
	}

	/**
	 * A new metadata object is created on every call.
	 */
	public DatabaseMetaData getMetaData() throws SQLException { return (DatabaseMetaData)jdbcTrace.printStackTrace(new jdbcDatabaseMetaData(this)); }

	/**
	 * Gives the Broker connection back to the pool; later calls do nothing.
	 */
	public void close() throws SQLException
	{
		jdbcTrace.printStackTrace();
		// closed is set only after the release returns, so if releaseConnection throws, a later
		// close() tries again.
		if (!closed) broker.releaseConnection(connId);
		closed = true;
	}

	public boolean isClosed() throws SQLException { return jdbcTrace.printStackTrace(closed); }

	/**
	 * timeout is not used and no call reaches the server: the answer comes from the closed flag
	 * alone.
	 */
	public boolean isValid(int timeout) throws SQLException { return jdbcTrace.printStackTrace(!closed); }

	/**
	 * Always true: every command is applied by the server at once, and setAutoCommit is only traced.
	 */
	public boolean getAutoCommit() throws SQLException { return jdbcTrace.printStackTrace(true); }

	/**
	 * Turning auto-commit off has no effect; getAutoCommit stays true.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException { jdbcTrace.printStackTrace(autoCommit); }

	/**
	 * TRANSACTION_NONE matches the lack of transactions; setTransactionIsolation is only traced.
	 */
	public int getTransactionIsolation() throws SQLException { return jdbcTrace.printStackTrace(Connection.TRANSACTION_NONE); }

	public void setTransactionIsolation(int level) throws SQLException { jdbcTrace.printStackTrace(level); }

	/**
	 * Same answer as jdbcDatabaseMetaData.isReadOnly; setReadOnly is only traced.
	 */
	public boolean isReadOnly() throws SQLException { return jdbcTrace.printStackTrace(false); }

	public void setReadOnly(boolean readOnly) throws SQLException { jdbcTrace.printStackTrace(readOnly); }

	/**
	 * Catalogs and schemas are not supported: the setters are only traced and the getters return null.
	 */
	public String getCatalog() throws SQLException { return null; }

	public void setCatalog(String catalog) throws SQLException { jdbcTrace.printStackTrace(catalog); }

	public String getSchema() throws SQLException { return null; }

	public void setSchema(String schema) throws SQLException { jdbcTrace.printStackTrace(schema); }

	/**
	 * No warnings are ever recorded, so clearWarnings has nothing to clear.
	 */
	public SQLWarning getWarnings() throws SQLException { return null; }

	public void clearWarnings() throws SQLException { }

	/**
	 * Client info is not kept; the setters cannot throw the trace exception, so they are only traced.
	 */
	public void setClientInfo(String name, String value) throws SQLClientInfoException { jdbcTrace.printStackTrace(name); }

	public void setClientInfo(Properties properties) throws SQLClientInfoException { jdbcTrace.printStackTrace(properties); }

	/**
	 * This connection wraps nothing: isWrapperFor is always false, and unwrap gives null for every
	 * interface.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return false; }

	public <T> T unwrap(Class<T> iface) throws SQLException { return null; }

	/**
	 * The client info setters keep nothing, so there is nothing to read back.
	 */
	public String getClientInfo(String name) throws SQLException { throw jdbcTrace.printStackTrace(); }

	public Properties getClientInfo() throws SQLException { throw jdbcTrace.printStackTrace(); }

	/**
	 * Only the holdability form throws; the no-argument and two-argument createStatement work.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw jdbcTrace.printStackTrace(); }

	/**
	 * Only plain statements are offered; every prepareStatement and prepareCall form throws.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException { throw jdbcTrace.printStackTrace(); }

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw jdbcTrace.printStackTrace(); }

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw jdbcTrace.printStackTrace(); }

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw jdbcTrace.printStackTrace(); }

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw jdbcTrace.printStackTrace(); }

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw jdbcTrace.printStackTrace(); }

	public CallableStatement prepareCall(String sql) throws SQLException { throw jdbcTrace.printStackTrace(); }

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw jdbcTrace.printStackTrace(); }

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw jdbcTrace.printStackTrace(); }

	public String nativeSQL(String sql) throws SQLException { throw jdbcTrace.printStackTrace(); }

	/**
	 * With auto-commit always on, commit and rollback throw instead of doing nothing.
	 */
	public void commit() throws SQLException { throw jdbcTrace.printStackTrace(); }

	public void rollback() throws SQLException { throw jdbcTrace.printStackTrace(); }

	/**
	 * Savepoints need transactions, so they throw as well.
	 */
	public Savepoint setSavepoint() throws SQLException { throw jdbcTrace.printStackTrace(); }

	public Savepoint setSavepoint(String name) throws SQLException { throw jdbcTrace.printStackTrace(); }

	public void rollback(Savepoint savepoint) throws SQLException { throw jdbcTrace.printStackTrace(); }

	public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw jdbcTrace.printStackTrace(); }

	public Map<String, Class<?>> getTypeMap() throws SQLException { throw jdbcTrace.printStackTrace(); }

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw jdbcTrace.printStackTrace(); }

	public int getHoldability() throws SQLException { throw jdbcTrace.printStackTrace(); }

	public void setHoldability(int holdability) throws SQLException { throw jdbcTrace.printStackTrace(); }

	public Clob createClob() throws SQLException { throw jdbcTrace.printStackTrace(); }

	public Blob createBlob() throws SQLException { throw jdbcTrace.printStackTrace(); }

	public NClob createNClob() throws SQLException { throw jdbcTrace.printStackTrace(); }

	public SQLXML createSQLXML() throws SQLException { throw jdbcTrace.printStackTrace(); }

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw jdbcTrace.printStackTrace(); }

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw jdbcTrace.printStackTrace(); }

	/**
	 * abort and the network timeout calls throw; close() is the only way to give the slot back.
	 */
	public void abort(Executor executor) throws SQLException { throw jdbcTrace.printStackTrace(); }

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw jdbcTrace.printStackTrace(); }

	public int getNetworkTimeout() throws SQLException { throw jdbcTrace.printStackTrace(); }
}
