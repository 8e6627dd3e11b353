/*
 * Backs the driver's result sets with rows held in memory and one cursor index into them. A
 * subclass fills columns, types and rows. next() moves the cursor one step. value() checks the
 * cursor and the column index, then fetches the held Object, and every typed getter converts that
 * Object; number() turns text into a BigDecimal first. A getter by label resolves the label
 * through findColumn and calls the getter by index, so both paths share the same checks and the
 * same wasNull state. The object is also its own metadata, reading the same columns and types
 * arrays.
 */
package it.quarozo.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Common base of the driver's result sets. A subclass sets the column names and their
 * java.sql.Types, then fills rows with one Object[] per row (one value per column: String,
 * Integer, Short, Boolean or null). The set is forward-only and read-only: next(), the getters by
 * index and by label (converting the held value) and wasNull/findColumn are implemented here once,
 * and the set is its own ResultSetMetaData (column count, names and types). Every other call
 * throws a "Not yet implemented" SQLException through jdbcTrace.
 */
public abstract class jdbcResultSetBase implements ResultSet, ResultSetMetaData
{
	/** Error codes of the result sets start at 150, apart from jdbcDriver (50) and jdbcDatabaseMetaData (250) */
	private static final int jdbcResultSet_BASEERROR = 150;
	/**
	 * Used by value() both for a bad cursor position and for a bad column index, so the code alone
	 * does not tell the two cases apart.
	 */
	private static final int jdbcResultSet_BADPOSITION = jdbcResultSet_BASEERROR;
	/**
	 * Used by findColumn, so every getter by label fails with this code, not 150, when the label
	 * is unknown.
	 */
	private static final int jdbcResultSet_BADCOLUMNNAME = jdbcResultSet_BASEERROR + 1;

	/**
	 * Connection the set was made from; jdbcResultSet reaches the Broker and the slot through it
	 * (conn.broker, conn.connId) while rows are read.
	 */
	protected jdbcConnection conn;
	/** column names, index 0 is column 1 */
	protected String[] columns;
	/** column java.sql.Types, index 0 is column 1 */
	protected int[] types;
	/**
	 * Rows read so far. A subclass may keep appending while the set is read, as jdbcResultSet.next
	 * does before calling super.next(), so the size is not the final row count until the selection
	 * is exhausted.
	 */
	protected List<Object[]> rows = new ArrayList<Object[]>();
	/** index in rows of the current row: -1 before the first, rows.size() after the last */
	protected int row = -1;
	/**
	 * Written by every value() call, including those made inside number() and getBoolean, and read
	 * by wasNull; false until the first value is read.
	 */
	private boolean lastNull = false;
	/**
	 * Set by close() and reported by isClosed(); no other method here reads it.
	 */
	private boolean closed = false;

	/**
	 * Package-private, so only the driver's own classes create sets. The subclass must set columns
	 * and types before any getter or metadata call, because both arrays start null.
	 */
	jdbcResultSetBase(jdbcConnection connection)
	{
		jdbcTrace.printStackTrace();
		conn = connection;
	}

	/**
	 * The value of a column in the current row; it also records whether it was null.
	 */
	private Object value(int columnIndex) throws SQLException
	{
		// The cursor is checked here, not in next(), so a getter called before the first next()
		// (row -1) or after the last row (row == rows.size()) throws instead of reading. With 2
		// columns, index 0 or 3 throws, while 1 and 2 are read.
		if (row < 0 || row >= rows.size() || columnIndex < 1 || columnIndex > columns.length)
			throw jdbcTrace.printStackTrace("No current row or bad column index " + columnIndex, "Unknown", jdbcResultSet_BADPOSITION);
		// JDBC column indexes are 1-based and the row arrays are 0-based, so column 1 is element
		// 0.
		Object value = rows.get(row)[columnIndex - 1];
		// Recorded before any conversion, so wasNull stays true even when a caller such as getInt
		// turns the null into 0.
		lastNull = value == null;
		return value;
	}

	/**
	 * A null value reads as 0, a String is parsed as a decimal number.
	 */
	private Number number(int columnIndex) throws SQLException
	{
		Object value = value(columnIndex);
		// An Integer or Short is returned as it is. A String such as " 42 " is trimmed and parsed
		// to BigDecimal 42. Text that is not a decimal number, including a Boolean's "true", makes
		// the BigDecimal constructor throw NumberFormatException rather than SQLException. Null
		// becomes an Integer 0 by autoboxing.
		return value == null ? 0 : value instanceof Number ? (Number) value : new BigDecimal(value.toString().trim());
	}

	/**
	 * With 2 rows, successive calls move row from -1 to 0, 1 and then 2, returning true, true and
	 * false; further calls return false again.
	 */
	public boolean next() throws SQLException
	{
		// The cursor stops at rows.size(), one past the last row, so calls after the end do not
		// push it further.
		if (row < rows.size()) row++;
		// The answer is computed after the step, so true means row now points at a held row.
		return jdbcTrace.printStackTrace(row < rows.size());
	}

	/**
	 * Only marks the set closed; the rows and the connection's current set are kept.
	 */
	public void close() throws SQLException { jdbcTrace.printStackTrace(); closed = true; }

	public boolean isClosed() throws SQLException { return closed; }

	/**
	 * Answers for the last getter called, by index or by label.
	 */
	public boolean wasNull() throws SQLException { return lastNull; }

	/**
	 * Column labels are compared ignoring case.
	 */
	public int findColumn(String columnLabel) throws SQLException
	{
		// Scans in column order, so when two names are equal ignoring case the first one wins. The
		// result is 1-based so it can be passed to the getters by index.
		for (int i = 0; i < columns.length; i++)
			if (columns[i].equalsIgnoreCase(columnLabel)) return i + 1;
		// An unknown label throws instead of returning 0 or -1, so a getter by label never reaches
		// value() with an index it did not find.
		throw jdbcTrace.printStackTrace("Column not found: " + columnLabel, "Unknown", jdbcResultSet_BADCOLUMNNAME);
	}

	public String getString(int columnIndex) throws SQLException
	{
		Object value = value(columnIndex);
		// Any held object gives its toString(): an Integer 7 becomes "7" and a Boolean true
		// becomes "true".
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(int columnIndex) throws SQLException
	{
		// value() runs first only to test for a Boolean; for any other value, number() reads the
		// same cell again.
		Object value = value(columnIndex);
		// A number is true when its int value is not 0. "2" gives true, "0.5" gives false because
		// intValue truncates it to 0, and null gives false.
		return value instanceof Boolean ? (Boolean) value : number(columnIndex).intValue() != 0;
	}

	/**
	 * The narrowing getters keep only the low bits: 300 read as a byte gives 44, and 70000 read as
	 * a short gives 4464.
	 */
	public byte getByte(int columnIndex) throws SQLException { return number(columnIndex).byteValue(); }

	public short getShort(int columnIndex) throws SQLException { return number(columnIndex).shortValue(); }

	public int getInt(int columnIndex) throws SQLException { return number(columnIndex).intValue(); }

	public long getLong(int columnIndex) throws SQLException { return number(columnIndex).longValue(); }

	/**
	 * Decimal text is parsed exactly by BigDecimal and rounded only here, so "0.1" becomes the
	 * nearest float.
	 */
	public float getFloat(int columnIndex) throws SQLException { return number(columnIndex).floatValue(); }

	public double getDouble(int columnIndex) throws SQLException { return number(columnIndex).doubleValue(); }

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException
	{
		// Goes through getString instead of number(), so a null stays null here, where getInt
		// would give 0. An Integer 5 gives BigDecimal 5 through its text.
		String value = getString(columnIndex);
		return value == null ? null : new BigDecimal(value.trim());
	}

	/**
	 * Returns the held object with no conversion to the column's declared type, so its class is
	 * whatever the subclass stored.
	 */
	public Object getObject(int columnIndex) throws SQLException { return value(columnIndex); }

	/**
	 * Each getter by label runs a findColumn scan on every call, then shares the getter by index's
	 * checks and its wasNull update.
	 */
	public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }

	public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }

	public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }

	public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }

	public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }

	public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }

	public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }

	public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }

	public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }

	/**
	 * 1-based number of the current row, 0 when there is none.
	 */
	public int getRow() throws SQLException { return jdbcTrace.printStackTrace(row >= 0 && row < rows.size() ? row + 1 : 0); }

	/**
	 * The same object serves as metadata, so the column methods below read the live columns and
	 * types arrays.
	 */
	public ResultSetMetaData getMetaData() throws SQLException { return this; }

	/**
	 * Only reported: the cursor moves forward one row per next() whatever setFetchDirection or
	 * setFetchSize was given.
	 */
	public int getType() throws SQLException { return jdbcTrace.printStackTrace(ResultSet.TYPE_FORWARD_ONLY); }

	public int getConcurrency() throws SQLException { return jdbcTrace.printStackTrace(ResultSet.CONCUR_READ_ONLY); }

	/**
	 * Traced and ignored; getFetchDirection keeps answering FETCH_FORWARD.
	 */
	public void setFetchDirection(int direction) throws SQLException { jdbcTrace.printStackTrace(direction); }

	public int getFetchDirection() throws SQLException { return ResultSet.FETCH_FORWARD; }

	/**
	 * Traced and ignored; rows arrive as the subclass supplies them, and getFetchSize reports 0.
	 */
	public void setFetchSize(int size) throws SQLException { jdbcTrace.printStackTrace(size); }

	public int getFetchSize() throws SQLException { return jdbcTrace.printStackTrace(0); }

	/**
	 * No warnings are ever collected, so this returns null and clearWarnings has nothing to clear.
	 */
	public SQLWarning getWarnings() throws SQLException { return null; }

	public void clearWarnings() throws SQLException { }

	/**
	 * isWrapperFor answers false for any interface, and unwrap returns null instead of throwing.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return false; }

	public <T> T unwrap(Class<T> iface) throws SQLException { return null; }

	/* ResultSetMetaData */

	public int getColumnCount() throws SQLException { return jdbcTrace.printStackTrace(columns.length); }

	/**
	 * There is no bounds check here: column 0, or one past the count, throws
	 * ArrayIndexOutOfBoundsException, not the SQLException that the getters give.
	 */
	public String getColumnName(int column) throws SQLException { return columns[column - 1]; }

	/**
	 * The label is the same string as the name, which is what findColumn matches against.
	 */
	public String getColumnLabel(int column) throws SQLException { return columns[column - 1]; }

	/**
	 * The java.sql.Types code the subclass stored, INTEGER or VARCHAR in jdbcResultSet.
	 */
	public int getColumnType(int column) throws SQLException { return jdbcTrace.printStackTrace(types[column - 1]); }

	/**
	 * JDBCType.valueOf maps the Types code to its enum, so Types.VARCHAR gives "VARCHAR" and
	 * Types.INTEGER gives "INTEGER". A code with no JDBCType makes valueOf throw
	 * IllegalArgumentException.
	 */
	public String getColumnTypeName(int column) throws SQLException { return JDBCType.valueOf(types[column - 1]).getName(); }

	/* not implemented */

	public boolean isAutoIncrement(int column) throws SQLException { throw jdbcTrace.printStackTrace(); }
	/**
	 * Column properties beyond name and type are not kept, so these metadata queries throw.
	 */
	public boolean isCaseSensitive(int column) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public boolean isSearchable(int column) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public boolean isCurrency(int column) throws SQLException { throw jdbcTrace.printStackTrace(); }
	/**
	 * Throws even though a cell may hold null; callers can test wasNull after reading a value.
	 */
	public int isNullable(int column) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public boolean isSigned(int column) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public int getColumnDisplaySize(int column) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public String getSchemaName(int column) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public int getPrecision(int column) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public int getScale(int column) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public String getTableName(int column) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public String getCatalogName(int column) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public boolean isReadOnly(int column) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public boolean isWritable(int column) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public boolean isDefinitelyWritable(int column) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public String getColumnClassName(int column) throws SQLException { throw jdbcTrace.printStackTrace(); }
	/**
	 * The scale form throws; the form without a scale parses the text at its own scale.
	 */
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public byte[] getBytes(int columnIndex) throws SQLException { throw jdbcTrace.printStackTrace(); }
	/**
	 * Date and time values are not converted; a date held as text can be read with getString.
	 */
	public Date getDate(int columnIndex) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Time getTime(int columnIndex) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Timestamp getTimestamp(int columnIndex) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public InputStream getAsciiStream(int columnIndex) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public InputStream getBinaryStream(int columnIndex) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public byte[] getBytes(String columnLabel) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Date getDate(String columnLabel) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Time getTime(String columnLabel) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Timestamp getTimestamp(String columnLabel) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public InputStream getAsciiStream(String columnLabel) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public InputStream getBinaryStream(String columnLabel) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public String getCursorName() throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Reader getCharacterStream(int columnIndex) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Reader getCharacterStream(String columnLabel) throws SQLException { throw jdbcTrace.printStackTrace(); }
	/**
	 * Cursor tests throw. getRow is the only position query here, and it returns 0 both before the
	 * first row and after the last.
	 */
	public boolean isBeforeFirst() throws SQLException { throw jdbcTrace.printStackTrace(); }
	public boolean isAfterLast() throws SQLException { throw jdbcTrace.printStackTrace(); }
	public boolean isFirst() throws SQLException { throw jdbcTrace.printStackTrace(); }
	public boolean isLast() throws SQLException { throw jdbcTrace.printStackTrace(); }
	/**
	 * The set cannot be rewound; a second pass needs a new set, such as the one jdbcResultSet
	 * builds from the connection's current set.
	 */
	public void beforeFirst() throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void afterLast() throws SQLException { throw jdbcTrace.printStackTrace(); }
	public boolean first() throws SQLException { throw jdbcTrace.printStackTrace(); }
	public boolean last() throws SQLException { throw jdbcTrace.printStackTrace(); }
	public boolean absolute(int columnIndex) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public boolean relative(int columnIndex) throws SQLException { throw jdbcTrace.printStackTrace(); }
	/**
	 * Forward-only: rows already read stay in rows, but the cursor never moves back.
	 */
	public boolean previous() throws SQLException { throw jdbcTrace.printStackTrace(); }
	public boolean rowUpdated() throws SQLException { throw jdbcTrace.printStackTrace(); }
	public boolean rowInserted() throws SQLException { throw jdbcTrace.printStackTrace(); }
	public boolean rowDeleted() throws SQLException { throw jdbcTrace.printStackTrace(); }
	/**
	 * Every update method throws, which matches the CONCUR_READ_ONLY answer of getConcurrency.
	 */
	public void updateNull(int columnIndex) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateByte(int columnIndex, byte x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateShort(int columnIndex, short x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateInt(int columnIndex, int length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateLong(int columnIndex, long length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateFloat(int columnIndex, float x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateDouble(int columnIndex, double x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateString(int columnIndex, String x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateDate(int columnIndex, Date x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateTime(int columnIndex, Time x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateCharacterStream(int columnIndex, Reader reader, int length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateObject(int columnIndex, Object x, int scale) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateObject(int columnIndex, Object x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateNull(String columnLabel) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateByte(String columnLabel, byte x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateShort(String columnLabel, short x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateInt(String columnLabel, int length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateLong(String columnLabel, long length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateFloat(String columnLabel, float x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateDouble(String columnLabel, double x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateString(String columnLabel, String x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateDate(String columnLabel, Date x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateTime(String columnLabel, Time x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateObject(String columnLabel, Object x, int scale) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateObject(String columnLabel, Object x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	/**
	 * Rows cannot be inserted, changed or deleted through the set, so the row operations throw as
	 * well.
	 */
	public void insertRow() throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateRow() throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void deleteRow() throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void refreshRow() throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void cancelRowUpdates() throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void moveToInsertRow() throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void moveToCurrentRow() throws SQLException { throw jdbcTrace.printStackTrace(); }
	/**
	 * No link back to the statement is kept, only conn.
	 */
	public Statement getStatement() throws SQLException { throw jdbcTrace.printStackTrace(); }
	/**
	 * Type maps are not supported; the getObject without a map returns the held object.
	 */
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Ref getRef(int columnIndex) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Blob getBlob(int columnIndex) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Clob getClob(int columnIndex) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Array getArray(int columnIndex) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Ref getRef(String columnLabel) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Blob getBlob(String columnLabel) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Clob getClob(String columnLabel) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Array getArray(String columnLabel) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Date getDate(int columnIndex, Calendar cal) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Date getDate(String columnLabel, Calendar cal) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Time getTime(int columnIndex, Calendar cal) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Time getTime(String columnLabel, Calendar cal) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public URL getURL(int columnIndex) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public URL getURL(String columnLabel) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateRef(int columnIndex, Ref x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateRef(String columnLabel, Ref x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateBlob(int columnIndex, Blob x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateBlob(String columnLabel, Blob x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateClob(int columnIndex, Clob x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateClob(String columnLabel, Clob x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateArray(int columnIndex, Array x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateArray(String columnLabel, Array x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	/**
	 * There are no row ids; jdbcResultSet shows the physical document number as the NUMDOC column.
	 */
	public RowId getRowId(int columnIndex) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public RowId getRowId(String columnLabel) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateRowId(int columnIndex, RowId x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateRowId(String columnLabel, RowId x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	/**
	 * Holdability is not reported; the set keeps its rows in memory until it is dropped.
	 */
	public int getHoldability() throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateNString(int columnIndex, String x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateNString(String columnLabel, String x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateNClob(int columnIndex, NClob x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateNClob(String columnLabel, NClob x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public NClob getNClob(int columnIndex) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public NClob getNClob(String columnLabel) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public SQLXML getSQLXML(int columnIndex) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public SQLXML getSQLXML(String columnLabel) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	/**
	 * The N variants throw even though getString works for the same columns.
	 */
	public String getNString(int columnIndex) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public String getNString(String columnLabel) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Reader getNCharacterStream(int columnIndex) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public Reader getNCharacterStream(String columnLabel) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateClob(int columnIndex, Reader reader) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateClob(String columnLabel, Reader reader) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateNClob(int columnIndex, Reader reader) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public void updateNClob(String columnLabel, Reader reader) throws SQLException { throw jdbcTrace.printStackTrace(); }
	/**
	 * The typed getObject throws; the untyped one returns the held object and leaves the cast to
	 * the caller.
	 */
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw jdbcTrace.printStackTrace(); }
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { throw jdbcTrace.printStackTrace(); }
}
